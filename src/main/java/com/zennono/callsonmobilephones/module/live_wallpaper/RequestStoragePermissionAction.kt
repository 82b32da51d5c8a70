/*
 * Requests read and write external storage through PermissionHelper, with a rationale text and a
 * denial text. NoOpUnitAction and ReturnFalseLambda fill the two middle callback slots, and
 * DownloadWallpaperAction is passed as the last callback.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

import com.ahzy.permission.PermissionHelper
import com.zennono.callsonmobilephones.data.bean.LiveWallpaperData

// 申请读写权限，获得后下载壁纸
class RequestStoragePermissionAction(
    private val fragment: LiveWallpaperFragment,
    private val item: LiveWallpaperData,
) : Function0<Unit> {
    override fun invoke() {
        PermissionHelper.requestPermissions(fragment, listOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), "读写权限:用于将动态壁纸下载至手机相册中,无权限则无法正常使用此功能", "未获得权限无法下载动态壁纸",
            NoOpUnitAction, ReturnFalseLambda, DownloadWallpaperAction(item, fragment))
    }
}
