/*
 * Routes a Boolean result toward a download. True hands RequestStoragePermissionAction to
 * AdBannerHelper.withPermission. False runs autoLoginAndAutoVip with the fragment's page type and
 * page value, and passes that Boolean result on to StoragePermissionResultHandler. Each branch
 * therefore reaches a storage-permission request only through another helper first.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

import com.zennono.callsonmobilephones.data.adapter.autoLoginAndAutoVip
import com.zennono.callsonmobilephones.data.bean.LiveWallpaperData
import com.zennono.callsonmobilephones.util.AdBannerHelper

// true：经 AdBannerHelper 后申请读写权限；false：先走自动登录/会员流程
class PermissionGateHandler(
    private val fragment: LiveWallpaperFragment,
    private val item: LiveWallpaperData,
) : Function1<Boolean, Unit> {
    override fun invoke(isVip: Boolean) {
        if (isVip) {
            AdBannerHelper.withPermission(fragment.requireActivity(), RequestStoragePermissionAction(fragment, item))
        } else {
            autoLoginAndAutoVip(
                fragment.requireActivity(), fragment.pageType, fragment.pageValue
            ) { StoragePermissionResultHandler(fragment, item)(it) }
        }
    }
}
