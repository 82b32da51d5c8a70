/*
 * These Robolectric tests drive HomeTabActivity through launch() and idle() and check its tabs,
 * its dialogs and its timed prompts. Dialogs are found by their binding type through
 * activity.dialog<...>(). Ads shown are counted from the "interstitial ad" lines logged under the
 * tag "App". Several tests set AdStatus.adFree before launch, which keeps away the promo and VIP
 * prompts and the tab interstitials.
 */
package com.zennono.callsonmobilephones

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import org.robolectric.RuntimeEnvironment
import com.ahzy.common.util.AdStatus
import com.hg.auto_permission.server.AccessibilityServiceMonitor
import com.zennono.callsonmobilephones.data.event.TabDoubleClickEvent
import com.zennono.callsonmobilephones.databinding.DialogHomeBinding
import com.zennono.callsonmobilephones.databinding.DialogNewAdBinding
import com.zennono.callsonmobilephones.databinding.DialogNewRingBinding
import com.zennono.callsonmobilephones.databinding.DialogVipBinding
import com.zennono.callsonmobilephones.databinding.DialogYouthLayoutBinding
import com.zennono.callsonmobilephones.module.home.HomeTabActivity
import com.zennono.callsonmobilephones.module.live_wallpaper.LiveWallpaperFragment
import com.zennono.callsonmobilephones.module.mine.vip.VipFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HomeTabActivityTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the tab view at an index; performClick on it selects the tab just as a user tap
     * would.
     */
    private fun HomeTabActivity.tab(index: Int) = viewBinding.tabhost.tabWidget.getChildTabViewAt(index)
    /**
     * The VIP page counts as open when a VipFragment sits under the "vip" tag, the tag
     * VipFragment.start adds it with.
     */
    private fun HomeTabActivity.vipOpen() = supportFragmentManager.findFragmentByTag("vip") is VipFragment
    /**
     * Filled by onTabDoubleClick, and only while this test object is registered with EventBus.
     */
    private val doubleTaps = mutableListOf<Int>()

    /**
     * No thread mode is given, so EventBus calls this on the posting thread; taps made on the test
     * thread are recorded before performClick returns.
     */
    @Subscribe
    fun onTabDoubleClick(event: TabDoubleClickEvent) {
        doubleTaps += event.index
    }

    /**
     * Reads a boolean from "local_store" with a default of false, so true proves the activity
     * wrote it.
     */
    private fun flag(key: String) = app.getSharedPreferences("local_store", Context.MODE_PRIVATE).getBoolean(key, false)
    /**
     * Counts one entry per showInterstitialAd call. Tests compare the count before and after an
     * action, because earlier steps may already have logged some.
     */
    private fun interstitials() = ShadowLog.getLogsForTag("App").count { it.msg == "interstitial ad" }

    @Test
    fun startBuildsFourTabsAndOpensVipPageForType1() {
        // A plain launch, with no extras, must not open the VIP page.
        val plain = launch()
        assertEquals(4, plain.viewBinding.tabhost.tabWidget.tabCount)
        assertEquals("动态壁纸", plain.tab(1).findViewById<TextView>(R.id.ivTabIcon).text)
        // Launching stores discounts_status as true in the "discounts_file" preferences.
        assertTrue(app.getSharedPreferences("discounts_file", Context.MODE_PRIVATE).getBoolean("discounts_status", false))
        assertFalse(plain.vipOpen())
        plain.tab(1).performClick()
        // The fragment for tab index 1 is looked up under the tag "tab1".
        assertTrue(plain.supportFragmentManager.findFragmentByTag("tab1") is LiveWallpaperFragment)

        // With the intent extra type set to 1, the activity opens the VIP page at launch.
        assertTrue(launch(Intent(app, HomeTabActivity::class.java).putExtra("type", 1)).vipOpen())
    }

    @Test
    fun reportStartsTheActivityOnTop() {
        val activity = launch()
        // The started intent must carry exactly CLEAR_TOP together with SINGLE_TOP, so an instance
        // already on the stack is reused rather than duplicated.
        HomeTabActivity.report(activity)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(HomeTabActivity::class.java.name, started.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, started.flags)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tabsShowPromoOnceTintTheSelectedIconAndPostDoubleTaps() {
        val activity = launch()
        // Closes the launch promo so that the later check for a DialogNewAdBinding sees a new
        // dialog, not this one.
        activity.dialog<DialogNewAdBinding>()!!.btnClose.performClick()
        // Draws the label's left compound drawable into a 4x4 bitmap and samples the centre pixel
        // (2, 2) to read its tint.
        fun iconColor(index: Int): Int {
            val icon = activity.tab(index).findViewById<TextView>(R.id.ivTabIcon).compoundDrawables[0]
            val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
            icon.setBounds(0, 0, 4, 4)
            icon.draw(Canvas(bitmap))
            return bitmap.getPixel(2, 2)
        }
        // The colour of an unselected icon, reused later to check that tab 1 lost its tint.
        val plain = iconColor(0)
        activity.tab(1).performClick()
        idle()
        // Selecting tab 1 stores flag "2" and shows a promo dialog; moving on to tab 2 stores flag
        // "3".
        assertTrue(flag("2"))
        assertNotNull(activity.dialog<DialogNewAdBinding>())
        // The selected tab's icon takes the permissionx_text_color tint.
        assertEquals(app.getColor(R.color.permissionx_text_color), iconColor(1))
        activity.tab(2).performClick()
        idle()
        assertTrue(flag("3"))
        assertEquals(plain, iconColor(1))

        val before = interstitials()
        activity.tab(1).performClick()
        activity.tab(0).performClick()
        // Switching to tab 1 and then to tab 0 shows one interstitial per switch, so the count
        // rises by exactly 2. No idle is needed because the interstitial logs and returns
        // synchronously.
        assertEquals(before + 2, interstitials())

        // Tapping tab 0 while it is already selected posts TabDoubleClickEvent(0), and switching
        // to tab 2 posts nothing, so the list ends up as [0].
        EventBus.getDefault().register(this)
        activity.tab(0).performClick()
        activity.tab(2).performClick()
        // Unregisters before asserting, so later posts can't reach this test object.
        EventBus.getDefault().unregister(this)
        assertEquals(listOf(0), doubleTaps)
    }

    @Test
    fun promoDialogCloseStartsRepeatingInterstitialsAndItsAdButtonOpensRingDialog() {
        val activity = launch()
        // A promo is up right after launch, flag "1" records it, and its ad container holds
        // exactly one child, the banner view.
        val promo = activity.dialog<DialogNewAdBinding>()!!
        assertTrue(flag("1"))
        assertEquals(1, promo.adContainer.childCount)
        promo.btnClose.performClick()
        idle()
        assertNull(activity.dialog<DialogNewAdBinding>())
        val before = interstitials()
        // After the promo closes, interstitials repeat on a timer: some appear within 6 s, and
        // more appear within the next 12 s.
        idle(6_000)
        val once = interstitials()
        assertTrue(once > before)
        idle(12_000)
        assertTrue(interstitials() > once)

        // Reopens the promo on demand; its ad button replaces it with the ring dialog, whose image
        // resource is checked.
        activity.showNewAdDialog(3)
        idle()
        activity.dialog<DialogNewAdBinding>()!!.btnAd.performClick()
        idle()
        val ring = activity.dialog<DialogNewRingBinding>()!!
        assertEquals(R.drawable.dialog_new_bizhi_bg, shadowOf(ring.imageView2.drawable).createdFromResId)
    }

    @Test
    fun ringDialogCountsDownPressesItselfAndTheRewardSwitchesToTab1() {
        // Being ad-free keeps the launch prompts away, so the ring dialog is the only one on
        // screen.
        AdStatus.adFree = true
        val activity = launch()
        activity.showNewRingDialog(1)
        idle()
        val ring = activity.dialog<DialogNewRingBinding>()!!
        // The label reads 4s at once and 3s one second later. After 3.1 s more, about 4.1 s in
        // total, the countdown has ended, the dialog has pressed its own watch button, the reward
        // has run and the home tabs have switched to index 1.
        assertEquals("观看视频 (4s)", ring.btnLookAd.text)
        idle(1_000)
        assertEquals("观看视频 (3s)", ring.btnLookAd.text)
        idle(3_100)
        assertNull(activity.dialog<DialogNewRingBinding>())
        assertEquals(1, activity.viewBinding.tabhost.currentTab)

        activity.tab(0).performClick()
        activity.showNewRingDialog(1)
        idle()
        // Closing with ivClose cancels the countdown, so 5 s later the tab is still 0.
        activity.dialog<DialogNewRingBinding>()!!.ivClose.performClick()
        idle(5_000)
        assertEquals(0, activity.viewBinding.tabhost.currentTab)
        activity.showNewRingDialog(1)
        idle()
        (activity.supportFragmentManager.fragments.last() as DialogFragment).dialog!!.onBackPressed()
        idle(5_000)
        assertEquals(0, activity.viewBinding.tabhost.currentTab)

        activity.showNewRingDialog(2)
        idle()
        // With type 2, the VIP button on the ring dialog opens the VIP page.
        activity.dialog<DialogNewRingBinding>()!!.btnVip.performClick()
        idle()
        assertTrue(activity.vipOpen())
    }

    @Test
    fun vipDialogComesOnTheSixthSecondThenEveryEleventh() {
        val activity = launch()
        // Dismisses every dialog fragment shown at launch, so only the VIP timer can put a dialog
        // up.
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismiss() }
        // Timing trace: nothing at 5 s and a VIP dialog at 6 s; after closing it, nothing 10 s
        // later and another dialog at 11 s.
        idle(5_000)
        assertNull(activity.dialog<DialogVipBinding>())
        idle(1_000)
        activity.dialog<DialogVipBinding>()!!.ivClose.performClick()
        idle(10_000)
        assertNull(activity.dialog<DialogVipBinding>())
        idle(1_000)
        // ivBtn on the VIP dialog opens the VIP page.
        activity.dialog<DialogVipBinding>()!!.ivBtn.performClick()
        idle()
        assertTrue(activity.vipOpen())
    }

    @Test
    fun closingPromosAgainKeepsOneInterstitialCountdown() {
        AdStatus.adFree = true // no VIP countdown, so the interstitial countdown runs alone
        val activity = launch()
        // Closing the promo a second time must not start a second interstitial countdown: after 6
        // s exactly one new interstitial has shown.
        for (type in 2..3) {
            activity.showNewAdDialog(type)
            idle()
            activity.dialog<DialogNewAdBinding>()!!.btnClose.performClick()
            idle()
        }
        val before = interstitials()
        idle(6_000)
        assertEquals(before + 1, interstitials())
    }

    @Test
    fun countdownsWaitWhileTheAppIsInTheBackground() {
        val activity = launch()
        activity.dialog<DialogNewAdBinding>()!!.btnClose.performClick()
        val before = interstitials()
        // A paused and stopped activity must freeze both countdowns, so 30 s of clock time later
        // nothing has appeared.
        launched.last().pause().stop()
        idle(30_000)
        assertEquals(before, interstitials())
        assertNull(activity.dialog<DialogVipBinding>())
        launched.last().start().resume()
        idle(6_000)
        // After start and resume the countdowns go on; either outcome passes, since the test does
        // not pin down which timer fires first.
        assertTrue(interstitials() > before || activity.dialog<DialogVipBinding>() != null)
    }

    @Test
    fun youthAndHomeDialogsCloseOnlyAsTheySay() {
        AdStatus.adFree = true
        val activity = launch()
        activity.showYouthDialog()
        idle()
        val youth = activity.supportFragmentManager.fragments.last() as DialogFragment
        // The youth dialog is not cancelable, so only its tvClose and tvOpen buttons close it.
        assertFalse(youth.isCancelable)
        activity.dialog<DialogYouthLayoutBinding>()!!.root.findViewById<android.view.View>(R.id.tvClose).performClick()
        idle()
        assertNull(activity.dialog<DialogYouthLayoutBinding>())
        activity.showYouthDialog()
        idle()
        // tvOpen closes the dialog and switches to tab 3.
        activity.dialog<DialogYouthLayoutBinding>()!!.root.findViewById<android.view.View>(R.id.tvOpen).performClick()
        idle()
        assertNull(activity.dialog<DialogYouthLayoutBinding>())
        assertEquals(3, activity.viewBinding.tabhost.currentTab)

        activity.showHomeDialog()
        idle()
        val home = activity.dialog<DialogHomeBinding>()!!
        // The home dialog's window root is stretched to the full screen width.
        assertEquals(app.resources.displayMetrics.widthPixels, home.root.rootView.layoutParams.width)
        // Tapping llDialog closes the dialog.
        home.llDialog.performClick()
        idle()
        assertNull(activity.dialog<DialogHomeBinding>())
    }

    @Test
    fun resumeReadsAccessibilityStateAndAdFreeUsersGetNoPromoOrVip() {
        // Lists a service of this package in the secure setting, so reading it on resume reports
        // the accessibility service as enabled.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${app.packageName}/.Service")
        AdStatus.adFree = true
        val activity = launch()
        assertTrue(AccessibilityServiceMonitor.isEnabled)
        // For an ad-free user, 30 s of clock time bring no promo or VIP dialog, and tab switches
        // show neither promos nor interstitials.
        idle(30_000)
        assertNull(activity.dialog<DialogNewAdBinding>())
        assertNull(activity.dialog<DialogVipBinding>())
        val before = interstitials()
        activity.tab(1).performClick()
        activity.tab(2).performClick()
        assertNull(activity.dialog<DialogNewAdBinding>())
        assertEquals(before, interstitials())
    }
}
