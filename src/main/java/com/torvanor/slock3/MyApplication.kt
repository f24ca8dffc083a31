/*
 * Sets up process-wide state at app start: a crash handler that appends stack traces to a file,
 * LockSingleton loaded from private shared preferences, logcat capture to a file in debug mode,
 * and the application context for static access. It also owns one serial port, opened lazily by
 * connect and released by closeSerialPort, so all callers share the same instance until it is
 * closed.
 */
package com.torvanor.slock3

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android_serialport_api.SerialPort
import android_serialport_api.SerialPortFinder
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.security.InvalidParameterException

class MyApplication : Application() {
    companion object {
        @JvmStatic
        fun getContext(): Context? {
            return context
        }
        /**
         * Set only at the end of onCreate, so getContext returns null before that point.
         */
        private var context: Context? = null
    }

    // 디버그 모드에서 logcat 출력을 파일로 저장
    private fun startLogcatSaving() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            val downloadDir = android.os.Environment.getExternalStorageDirectory()
            val logFile = File(downloadDir, "Download/app_log.txt")

            // Deleting the old file and clearing the logcat buffer first leaves only output from
            // this run in the file.
            if (logFile.exists()) {
                logFile.delete()
            }

            try {
                Runtime.getRuntime().exec("logcat -c").waitFor()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // *** 로그 저장을 위한 Logcat 명령어 실행 (별도 스레드에서 실행) ***
            Thread {
                try {
                    Log.d(TAG, "[Logcat] 파일 기록 시작 -> ${logFile.absolutePath}")
                    val command = "logcat -v time -f ${logFile.absolutePath}"
                    // Starts logcat as a separate process that writes straight to the file; the
                    // returned process is not kept, so nothing in this class stops it.
                    Runtime.getRuntime().exec(command)
                } catch (e: IOException) {
                    Log.e(TAG, "[Logcat] 명령어 실행 실패", e)
                }
            }.start()
        } else {
            // 저장 기능 없이 앱 동작은 계속 처리됩니다.
            Log.e(TAG, "[Logcat] 저장소 쓰기 권한이 없어 로그 저장을 시작하지 못했습니다. (수동 허용 필요)")
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Installed before LockSingleton loads, so an exception during loading is also written to
        // the crash file.
        initCrashHandler()
        LockSingleton.getInstance().load(getSharedPreferences(packageName, Context.MODE_PRIVATE))

        // 로그 저장 로직 호출
        if(LockSingleton.getInstance().isDebug) {
            startLogcatSaving()
        }

        context = applicationContext
    }

    // 크래시 내용을 파일에 기록한 뒤 기존 핸들러로 넘김
    fun initCrashHandler() {
        // Kept so that the finally block passes each crash on to the previous handler after the
        // file write, even when the write fails.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                val sStackTrace: String = sw.toString()

                val downloadDir = android.os.Environment.getExternalStorageDirectory()
                val logFile = File(downloadDir, "Download/crash_log.txt")

                // use 함수로 자동 close, 기존 파일에 이어 쓰기
                FileWriter(logFile, true).use { fw ->
                    fw.append("\n=== CRASH DETECTED ===\n")
                    fw.append("Time: ${System.currentTimeMillis()}\n")
                    fw.append("Thread: ${t.name}\n")
                    fw.append(sStackTrace)
                    fw.append("\n======================\n")
                }

            } catch (writeError: Exception) {
                writeError.printStackTrace()
            } finally {
                // 기존 핸들러 호출
                defaultHandler?.uncaughtException(t, e)
            }
        }
    }

    /**
     * Null means not connected; the private setter leaves connect and closeSerialPort as the only
     * writers.
     */
    var serialPort: SerialPort? = null
        private set

    val TAG = "MyApplication"
    val mSerialPortFinder = SerialPortFinder()
    @Throws(SecurityException::class, IOException::class, InvalidParameterException::class)
    fun connect():Boolean{
        // An open port is reused, and repeated calls return true without reopening it.
        if(null == serialPort){
            try{
                val device = File("/dev/ttyS3")
                // 권한 확인
                if (!device.canRead() || !device.canWrite()) {
                    try {// 소유자 권한 변경가능해야 함
                        val su = Runtime.getRuntime().exec("/system/xbin/su")
                        val cmd = "chmod 666 " + device.getAbsolutePath() + "\n" +
                            "exit\n"
                        su.getOutputStream().use { it.write(cmd.toByteArray()) }
                        su.waitFor()
                        Log.d(TAG,"루팅 권한 획득")
                    } catch (e: Exception) {
                        Log.e(TAG,"루팅 권한 획득 실패")
                    }
                }
                // 바우드레이트
                serialPort = SerialPort(device, 19200, 0 )
                Log.d(TAG,"시리얼포트 연결")
            }catch (e:Exception){
                Log.e(TAG,"SerialPort: Connect failed ${e.message}")
                serialPort = null
            }
        }
        return serialPort != null
    }

    fun closeSerialPort(){
        if(null != serialPort){
            serialPort!!.close()
            // Clearing the field lets a later connect open the port again.
            serialPort = null
        }
    }
}
