/*
 * Checks AdStatus.isAdFree() twice: once to decide whether the VIP page opens, and once for the
 * answer handed to the callback.
 */
package com.zennono.callsonmobilephones.data.adapter

import androidx.fragment.app.FragmentActivity
import com.ahzy.common.util.AdStatus
import com.zennono.callsonmobilephones.module.mine.vip.VipFragment

/**
 * Lets a member-only action go on for a VIP; anyone else is shown the VIP page, and the action
 * gets false.
 */
fun autoLoginAndAutoVip(activity: FragmentActivity, pageType: String, pageValue: String?, callback: (Boolean) -> Unit) {
    if (!AdStatus.isAdFree()) VipFragment.start(activity, false, false)
    // The callback runs at once in both cases, right after the VIP page is added and not after the
    // user leaves it.
    callback(AdStatus.isAdFree())
}
