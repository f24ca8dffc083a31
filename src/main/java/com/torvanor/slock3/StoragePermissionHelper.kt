/*
 * Checks and requests external storage write permission, treating it as granted on Android 10 and
 * above, where neither function calls the permission APIs.
 */
package com.torvanor.slock3

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object StoragePermissionHelper {

    /**
     * 현재 앱이 외부 저장소 쓰기 권한을 가지고 있는지 확인
     */
    fun hasStoragePermission(context: Context): Boolean {
        // SDK 29(Android 10) 이상에서는 항상 true 반환.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { return true }
        
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun requestStoragePermission(activity: Activity, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { return }
        // 권한 요청
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            requestCode
        )
    }
}
