/*
 * Hosts the Unity player and, on creation, checks storage and overlay permissions before starting
 * FloatingViewService. If overlay permission is missing, the system settings screen opens, and
 * onActivityResult starts the service once the user comes back with the permission granted. The
 * back key is consumed and sends the task to the background instead of closing the activity, while
 * an unload of Unity finishes it.
 */
package com.torvanor.slock3

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import com.unity3d.player.UnityPlayerActivity

class MainActivity : UnityPlayerActivity() {

    private val STORAGE_PERMISSION_CODE = 1001
    /**
     * Must match the check in onActivityResult, or the result from the overlay settings screen is
     * ignored and the service is not started.
     */
    private val OVERLAY_PERMISSION_REQ_CODE = 1234
    private val TAG = "MainActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
            // 화면 켜짐 유지
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        checkPermissionAndStartService()

    }

    override fun onDestroy() {
        super.onDestroy()
    }


    /**
     * Unity가 언로드되었을 때 호출되는 곳
     */
    override fun onUnityPlayerUnloaded() {
        super.onUnityPlayerUnloaded()
        finish()
    }


    /**
     * 하드웨어 이벤트 가로채기
     * 눌린 키가 백버튼(KEYCODE_BACK)인지 확인합니다.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // 백버튼이 아니면 -> 그냥 일반적인 동작 수행
        if (event.keyCode != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event)
        }
        // 백버튼인데 'ACTION_DOWN(누르기)' 상태가 아니면 -> 일반 동작 수행
        if (event.action != KeyEvent.ACTION_DOWN) {
            // Only ACTION_DOWN moves the task, so one press acts once rather than on both the down
            // and the up event.
            return super.dispatchKeyEvent(event)
        }
        // 이 아래는 "백버튼을 누른 순간" 실행됩니다.
        Log.d(TAG, "[최상위 레이어] 백버튼 강제 인터셉트 완료 -> 백그라운드로 이동")
        try {
            // 현재 액티비티(Unity)를 백그라운드로 이동
            moveTaskToBack(true)
        } catch (e: Exception) {
            Log.e(TAG, "백그라운드 이동 실패", e)
        }
        // event consume
        return true
    }

    // 권한 체크 및 플로팅 서비스 시작
    fun checkPermissionAndStartService() {
        Log.d(TAG, "checkPermissionAndStartService")

        // The storage request does not wait for an answer: the overlay check below runs straight
        // away, whatever the user decides.
        if (!StoragePermissionHelper.hasStoragePermission(this)) {
            StoragePermissionHelper.requestStoragePermission(this, STORAGE_PERMISSION_CODE)
        }

        if (Settings.canDrawOverlays(this)) {
            // The service is started with plain startService here, unlike BootReceiver, which uses
            // startForegroundService on Android 8.0 and above.
            startService(Intent(this, FloatingViewService::class.java))
        } else {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Settings.canDrawOverlays(this)) {
                startService(Intent(this, FloatingViewService::class.java))
            } else {
                Toast.makeText(this, "권한이 거부되어 플로팅 뷰를 띄울 수 없습니다.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
