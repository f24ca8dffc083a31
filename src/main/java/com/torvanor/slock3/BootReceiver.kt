/*
 * Starts FloatingViewService after the device reports boot completion, so the floating view comes
 * back without the user opening the app; other broadcast actions do nothing.
 */
package com.torvanor.slock3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    private val TAG = "BootReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED || 
            intent.action == "android.intent.action.QUICKBOOT_POWERON") {
            Log.d(TAG, "안드로이드 부팅 완료 감지됨! FloatingViewService를 자동 실행합니다.")
            
            val serviceIntent = Intent(context, FloatingViewService::class.java)

            try {
                // SDK 버전 호환성 처리
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android 8.0 (Oreo) 이상: ForegroundService 사용
                    context.startForegroundService(serviceIntent)
                } else {
                    // Android 7.x 이하: 일반 Service 사용
                    context.startService(serviceIntent)
                }
            } catch (e: Exception) {
                // Any exception from either start call is only logged; the receiver returns
                // normally and makes no second attempt.
                Log.e(TAG, "부팅 후 서비스 시작 실패", e)
            }
        }
    }
}
