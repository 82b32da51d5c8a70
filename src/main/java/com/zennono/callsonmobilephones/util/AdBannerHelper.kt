/*
 * Each ad call writes a debug line and then runs its callback at once, on the caller's thread,
 * before returning. lookAd and withPermission go through showRewardAd, and loadBanner goes through
 * showBannerAd, so all reward paths and all banner paths behave the same.
 */
package com.zennono.callsonmobilephones.util

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import logging.Logger

/**
 * Stand-in for the ad SDK, which is not part of this program: an interstitial or a rewarded video
 * shows nothing and reports itself closed or watched at once; a banner is a placeholder view.
 */
object AdBannerHelper {
    fun showInterstitialAd(activity: Activity, onClose: () -> Unit) {
        Logger.debug("interstitial ad")
        onClose()
    }

    fun showRewardAd(activity: Activity, onReward: () -> Unit) {
        Logger.debug("reward ad")
        onReward()
    }

    fun lookAd(activity: Activity, onReward: () -> Unit) = showRewardAd(activity, onReward)

    /** Shows a rewarded video before the action, which runs once it is watched. */
    fun withPermission(activity: Activity, action: () -> Unit) = showRewardAd(activity, action)

    fun showBannerAd(activity: Activity, container: ViewGroup) {
        // Clearing first keeps exactly one child, however often a banner is loaded into the same
        // container.
        container.removeAllViews()
        container.addView(TextView(activity).apply { text = "广告" })
    }

    fun loadBanner(activity: Activity, container: ViewGroup) = showBannerAd(activity, container)
}
