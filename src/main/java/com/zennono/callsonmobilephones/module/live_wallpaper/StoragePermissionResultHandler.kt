/*
 * Receives the Boolean that autoLoginAndAutoVip reports through PermissionGateHandler. On true, it
 * requests read and write storage permissions and passes DownloadWallpaperActionAlt as the last
 * callback. On false, nothing runs, so the flow ends silently.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

import com.ahzy.permission.PermissionHelper
import com.zennono.callsonmobilephones.data.bean.LiveWallpaperData

// 结果为 true 时申请读写权限，获得后下载壁纸
class StoragePermissionResultHandler(
    private val fragment: LiveWallpaperFragment,
    private val item: LiveWallpaperData,
) : Function1<Boolean, Unit> {

    override fun invoke(isVip: Boolean) {
        if (isVip) {
            PermissionHelper.requestPermissions(fragment, listOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), "读写权限:用于将动态壁纸下载至手机相册中,无权限则无法正常使用此功能", "未获得权限无法下载动态壁纸",
                NoOpUnitAction, ReturnFalseSupplier, DownloadWallpaperActionAlt(item, fragment))
        }
    }
}
