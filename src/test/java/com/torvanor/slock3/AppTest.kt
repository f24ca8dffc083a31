package com.torvanor.slock3

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** Jobs 1 to 7: the app as Robolectric starts it from the manifest. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app: MyApplication = RuntimeEnvironment.getApplication() as MyApplication

    private fun nextStartedService(): String? = shadowOf(app).nextStartedService?.component?.className

    /** The locker's device file, made for the test when the machine has none. */
    private fun <T> withLockerDevice(block: () -> T): T {
        val device = File("/dev/ttyS3")
        val made = !device.exists() && device.createNewFile()
        try {
            return block()
        } finally {
            if (made) device.delete()
        }
    }

    @Test
    fun launchWithOverlayPermissionKeepsScreenOnAndStartsService() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(FloatingViewService::class.java.name, nextStartedService())
    }

    @Test
    fun launchWithoutOverlayPermissionAsksThenStartsOrToasts() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals("package:com.torvanor.slock3", request.intent.dataString)
        assertNull(nextStartedService())

        shadowOf(activity).receiveResult(request.intent, 0, null)
        assertEquals("권한이 거부되어 플로팅 뷰를 띄울 수 없습니다.", ShadowToast.getTextOfLatestToast())
        assertNull(nextStartedService())

        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(request.intent, 0, null)
        assertEquals(FloatingViewService::class.java.name, nextStartedService())
    }

    @Test
    fun backDownGoesToBackgroundOtherKeysPassOn() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun unloadedGameFinishesActivity() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onUnityPlayerUnloaded()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bootStartsServiceOtherActionsDoNothing() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")) {
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(FloatingViewService::class.java.name, nextStartedService())
        }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(nextStartedService())
    }

    @Test
    fun floatingViewServiceShowsOverlayAndOpensPortUntilDestroyed() = withLockerDevice {
        val controller = Robolectric.buildService(FloatingViewService::class.java).create()
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertNotNull(windowManager.views.single().findViewById(R.id.floating_icon))
        assertNotNull(app.serialPort)

        controller.destroy()
        assertTrue(windowManager.views.isEmpty())
        assertNull(app.serialPort)
    }

    @Test
    fun crashIsAppendedToLogAndHandedOn() {
        val log = File(Environment.getExternalStorageDirectory(), "Download/crash_log.txt")
        log.parentFile!!.mkdirs()
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        try {
            app.initCrashHandler()
            val crash = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

            assertEquals(listOf<Throwable>(crash, crash), handedOn)
            val text = log.readText()
            assertEquals(2, text.split("=== CRASH DETECTED ===").size - 1)
            assertTrue(text.contains("IllegalStateException: boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    @Test
    fun lockerPortOpensOnceReopensAfterCloseAndFailsWithoutDevice() {
        withLockerDevice {
            assertTrue(app.connect())
            val port = app.serialPort
            assertTrue(app.connect())
            assertSame(port, app.serialPort)

            app.closeSerialPort()
            assertNull(app.serialPort)
            assertTrue(app.connect())
            assertNotSame(port, app.serialPort)
            app.closeSerialPort()
        }
        assertFalse(app.connect())
        assertNull(app.serialPort)
    }
}
