/*
 * Branches on a Boolean to begin a wallpaper download. True requests read and write storage
 * permissions at once, with DownloadWallpaperAction as the last callback. False defers to the view
 * model's ensureLoginAndVip, whose Boolean result goes to PermissionGateHandler for a further
 * split.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

import com.ahzy.permission.PermissionHelper
import com.zennono.callsonmobilephones.data.bean.LiveWallpaperData

// 为 true 时直接申请读写权限，否则先经 ViewModel 校验后再处理
class WallpaperPermissionHandler(
    private val fragment: LiveWallpaperFragment,
    private val item: LiveWallpaperData,
) : Function1<Boolean, Unit> {
    override fun invoke(watched: Boolean) {
        if (watched) {
            PermissionHelper.requestPermissions(fragment, listOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), "读写权限:用于将动态壁纸下载至手机相册中,无权限则无法正常使用此功能", "未获得权限无法下载动态壁纸",
                NoOpUnitAction, ReturnFalseSupplier, DownloadWallpaperAction(item, fragment))
        } else {
            // On this path the download starts only after two more Boolean checks, in
            // ensureLoginAndVip and then in PermissionGateHandler.
            fragment.viewModel().ensureLoginAndVip(0, fragment.requireActivity(), PermissionGateHandler(fragment, item))
        }
    }
}
