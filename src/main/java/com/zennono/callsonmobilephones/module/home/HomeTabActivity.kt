/*
 * Runs the app's bottom-tab home screen on a FragmentTabManager over the tabhost, and adds ad and
 * VIP prompts on top of tab changes. initView styles the screen, links the view model listener,
 * builds the tabs, and opens VipFragment when the launch extras carry type 1. Each tab change
 * retints the tab icons. Depending on the persisted LocalStore flags "1", "2" and "3" and on
 * showAds, a change then shows either a one-time promo dialog or an interstitial. The promo dialog
 * leads into a ring dialog with a reward ad, and closing it starts a repeating interstitial loop.
 * Two coroutine loops share the countdownSeconds counter and are cancelled in onDestroy.
 */
package com.zennono.callsonmobilephones.module.home

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import com.ahzy.base.util.IntentStarter
import com.ahzy.base.widget.tab.SimpleMenuItem
import com.ahzy.common.module.main.AhzyMainActivity
import com.ahzy.common.util.AdStatus
import com.zennono.callsonmobilephones.R
import com.zennono.callsonmobilephones.data.event.ChangeTabEvent
import com.zennono.callsonmobilephones.data.event.TabDoubleClickEvent
import com.zennono.callsonmobilephones.databinding.DialogHomeBinding
import com.zennono.callsonmobilephones.databinding.DialogNewAdBinding
import com.zennono.callsonmobilephones.databinding.DialogNewRingBinding
import com.zennono.callsonmobilephones.databinding.DialogVipBinding
import com.zennono.callsonmobilephones.databinding.DialogYouthLayoutBinding
import com.zennono.callsonmobilephones.databinding.FragmentTabHomeBinding
import com.zennono.callsonmobilephones.module.mine.vip.VipFragment
import com.zennono.callsonmobilephones.util.AdBannerHelper
import com.zennono.callsonmobilephones.util.AdLoaderHolder
import com.hg.auto_permission.server.AccessibilityServiceMonitor
import com.rainy.dialog.bindDialog
import com.rainy.utils.PreferenceFile
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import logging.Logger
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel
import screen.ScreenStyler
import storage.LocalStore
import tab.TabManager
import tabs.FragmentTabManager

class HomeTabActivity : AhzyMainActivity<FragmentTabHomeBinding, HomeTabViewModel>(),
    HomeTabViewModel.PageListener {

    companion object {
        /**
         * Starts this activity through IntentStarter with CLEAR_TOP and SINGLE_TOP, so an existing
         * instance in the task is brought forward and the activities above it are closed instead
         * of a new copy being stacked.
         */
        fun report(any: Any) {
            IntentStarter.from(any)
                .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .startActivity(HomeTabActivity::class.java)
        }
    }

    override fun usesDefaultTitleBar(): Boolean {
        return false
    }

    /**
     * Read once from AdStatus when the activity is built. It gates the VIP loop in initTabs, the
     * promo dialogs and the interstitials. Changing it later through setShowAds does not stop a
     * loop that is already running.
     */
    private var showAds: Boolean = !AdStatus.isAdFree()
    /**
     * Holds the index selected before the latest change, so onTabChanged can clear that tab's
     * tint. It starts at 0, the tab shown first.
     */
    private var currentTab = 0
    private var adShown: Boolean = false
    private val homeViewModel by viewModel<HomeTabViewModel>()
    private var tabAdapter: FragmentTabManager? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Bundle.getInt gives 0 when the key is absent, so this is null only when the intent has no
     * extras at all.
     */
    private val type: Int? by lazy {
        intent.extras?.getInt("type")
    }
    override fun initView(savedInstanceState: Bundle?) {
        ScreenStyler.applyTo(this)
        viewBinding.lifecycleOwner = this
        homeViewModel.pageListener = this
        initTabs()
        // Written on every creation of the activity, not only the first one.
        PreferenceFile("discounts_file").put(
            "discounts_status",
            true
        )
        if (type == 1) {
            VipFragment.start(this, false, false)
        }
    }

    private fun onTabChanged(tabId: String?) {
        Logger.debug("onTabChanged() called with: tabId = [$tabId]")
        // The new index comes from the tabhost and the old one from currentTab. Going from tab 0
        // to tab 2 tints 2, clears 0, and then sets currentTab to 2.
        onTabSwitched(viewBinding.tabhost.currentTab, currentTab)
        currentTab = viewBinding.tabhost.currentTab
        when (tabId) {
            "0" -> {
                // The interstitial on tab "0" appears only after promo dialog 1 has set flag "1"
                // and while ads are on.
                if (LocalStore.getBoolean(this, "1", false) && showAds) {
                    AdBannerHelper.showInterstitialAd(this) {}
                }
            }

            "1" -> {
                // The first visit to this tab with ads on shows promo dialog 2, which sets flag
                // "2"; later visits with ads on show an interstitial.
                if (!LocalStore.getBoolean(this, "2", false) && showAds) {
                    showNewAdDialog(2)
                } else if (showAds) {
                    AdBannerHelper.showInterstitialAd(this) {}
                }

            }

            "2" -> {
                // Tab "2" follows the same pattern as tab "1", using flag "3" and promo dialog 3.
                if (!LocalStore.getBoolean(this, "3", false) && showAds) {
                    showNewAdDialog(3)
                } else if (showAds) {
                    AdBannerHelper.showInterstitialAd(this) {}
                }
            }

            "3" -> {
            }
        }
    }

    /**
     * The jobs are kept so that onDestroy can cancel them and startCountdown can replace an older
     * loop.
     */
    private var mainCountdownJob: Job? = null
    private var vipCountdownJob: Job? = null
    /**
     * Ticks once per second and decrements the shared counter; at zero it shows an interstitial
     * and resets the counter to 5. Starting from 5, the counter reaches 0 on tick 5, and the ad
     * comes on tick 6, about six seconds in. While the VIP loop also runs, both loops decrement
     * the same counter, and whichever one sees zero resets it to its own value.
     */
    private fun startCountdown() {
        mainCountdownJob?.cancel()
        mainCountdownJob = lifecycleScope.launch {
            while (isActive) {
                delay(1000) // 延迟1秒
                if (countdownSeconds > 0) {
                    countdownSeconds--
                } else {
                    // Suspends this loop until the activity is at least STARTED, so no ad opens
                    // while the screen is in the background.
                    whenStarted {
                        AdBannerHelper.showInterstitialAd(this@HomeTabActivity) {
                            mainCountdownJob?.start()
                        }
                    }
                    countdownSeconds = 5
                }
                println("onTabChanged() called with${countdownSeconds}")
            }
        }
    }

    /**
     * Unlike startCountdown, this does not cancel an earlier job. With the counter at its initial
     * 5, the first VIP dialog comes after about six seconds, and later ones about every eleven
     * seconds, since the counter resets to 10.
     */
    fun startVipCountdown() {
        vipCountdownJob = lifecycleScope.launch {
            while (isActive) {
                delay(1000) // 延迟1秒
                if (countdownSeconds > 0) {
                    countdownSeconds--
                } else {
                    whenStarted {
                        showVipDialog()
                    }
                    countdownSeconds = 10
                }
                println("onTabChanged() called with" + "Vip${countdownSeconds}")
            }
        }
    }

    /**
     * Type 1, 2 or 3 picks the background and the flag to persist; any other type changes neither.
     * The flag is written as soon as the view binds, so each promo dialog appears once even if the
     * user closes it without tapping.
     */
    fun showNewAdDialog(type: Int) {
        bindDialog<DialogNewAdBinding> {
            setLayout(R.layout.dialog_new_ad)
            onBindView { dialogNewAdBinding, dialog ->
                AdBannerHelper.showBannerAd(this@HomeTabActivity, dialogNewAdBinding.adContainer)
                when (type) {
                    1 -> {
                        dialogNewAdBinding.flBg.setBackgroundResource(R.drawable.dialog_new_bg)
                        LocalStore.put(this, "1", true)
                    }

                    2 -> {
                        dialogNewAdBinding.flBg.setBackgroundResource(R.drawable.dialog_new_bg_2)
                        LocalStore.put(this, "2", true)
                    }

                    3 -> {
                        dialogNewAdBinding.flBg.setBackgroundResource(R.drawable.dialog_new_bg_3)
                        LocalStore.put(this, "3", true)
                    }
                }

                dialogNewAdBinding.btnClose.setOnClickListener { view ->
                    startCountdown()
                    dialog?.dismiss()
                }
                dialogNewAdBinding.btnAd.setOnClickListener { view ->
                    dialog?.dismiss()
                    // Promo types 1 and 2 open ring dialog 1, and type 3 opens ring dialog 2.
                    when (type) {
                        1, 2 -> {
                            showNewRingDialog(1)
                        }

                        3 -> {
                            showNewRingDialog(2)
                        }
                    }
                }
            }
        }.show(this)
    }

    /**
     * Shared by both countdown loops; its initial value sets the delay before the first prompt.
     */
    private var countdownSeconds = 5

    fun setCountDownTimer(countDownTimer: CountDownTimer?) {
        this.countDownTimer = countDownTimer
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the accessibility service state each time the activity returns to the
        // foreground.
        AccessibilityServiceMonitor.refreshState()
    }

    fun getCountDownTimer(): CountDownTimer? {
        return countDownTimer
    }

    fun setShowAds(showAds: Boolean) {
        this.showAds = showAds
    }

    fun isShowAds(): Boolean {
        return showAds
    }

    /**
     * Returns the fixed banner ad unit id that the base activity uses.
     */
    override fun getBannerAdId(): String {
        return "103665642"
    }

    override fun getInterstitialAdId(): String? {
        return "103667071"
    }

    override fun getViewModel(): HomeTabViewModel {
        return homeViewModel
    }

    /**
     * Called by the view model through PageListener. Only position 1 changes the tab selection;
     * other positions are ignored.
     */
    override fun onPageSelected(position: Int) {
        if (position == 1) {
            tabAdapter?.selectTab(1)
        }
    }

    /**
     * The null check makes tab setup happen once. The VIP loop start sits outside that check, so
     * each call launches another loop.
     */
    fun initTabs() {
        if (showAds) {
            startVipCountdown()
        }
        if (tabAdapter == null) {
            tabAdapter = FragmentTabManager(
                viewBinding.tabhost, supportFragmentManager, this
            ).apply {
                setup()
                // On first launch with ads on, promo dialog 1 opens right after the tabs are set
                // up.
                if (!LocalStore.getBoolean(this@HomeTabActivity, "1", false) && showAds) {
                    showNewAdDialog(1)
                }
                setOnTabChangedListener { tabId ->
                    onTabChanged(tabId)
                }

                // A second tap on the tab that is already selected is posted as a double click
                setOnTabClickListener(object : TabManager.OnTabClickListener {
                    override fun onTabClick(view: View?, index: Int) {
                        if (viewBinding.tabhost.currentTab == index) {
                            EventBus.getDefault().post(TabDoubleClickEvent(index))
                        }
                    }
                })
            }
        }
    }

    /**
     * Starts a 4-second countdown through AdLoaderHolder. Each tick writes the remaining seconds
     * into the button label, and at the end the dialog clicks the look-ad button itself if it is
     * still shown. Every exit path cancels the job, so no automatic click fires after the user has
     * made a choice.
     */
    fun showNewRingDialog(type: Int) {
        bindDialog<DialogNewRingBinding> {
            setLayout(R.layout.dialog_new_ring)
            onBindView { dialogNewRingBinding, dialog ->
                val job = AdLoaderHolder.getInstance().startCountdown(4, {
                    if (dialogNewRingBinding.btnLookAd.isShown) dialogNewRingBinding.btnLookAd.callOnClick()
                }) {
                    dialogNewRingBinding.btnLookAd.text = "观看视频 (${it}s)"
                }
                // Type 1 uses the ring background, type 2 the wallpaper background; other values
                // keep the layout's default image.
                when (type) {
                    1 -> {
                        dialogNewRingBinding.imageView2.setImageResource(R.drawable.dialog_new_ring_bg)
                    }

                    2 -> {
                        dialogNewRingBinding.imageView2.setImageResource(R.drawable.dialog_new_bizhi_bg)
                    }
                }
                AdBannerHelper.showBannerAd(this@bindDialog.requireActivity(), dialogNewRingBinding.adContainer)
                dialogNewRingBinding.ivClose.setOnClickListener {
                    job.cancel()
                    dialog?.dismiss()
                }
                dialogNewRingBinding.btnVip.setOnClickListener {
                    job.cancel()
                    dialog?.dismiss()
                    VipFragment.start(this@bindDialog, false, false)
                }
                dialogNewRingBinding.btnLookAd.setOnClickListener {
                    job.cancel()
                    // After the reward ad's callback, the dialog closes, and 10 ms later a
                    // ChangeTabEvent for tab 1 is posted for any subscriber to handle.
                    AdBannerHelper.showRewardAd(this@HomeTabActivity) {
                        dialog?.dismiss()
                        this@HomeTabActivity.launch {
                            delay(10)
                            EventBus.getDefault().post(ChangeTabEvent(1))
                        }
                    }

                }
            }
        }.show(this)

    }


    /**
     * A centred prompt. Its button opens VipFragment without dismissing the dialog, so the dialog
     * is still there when the user comes back.
     */
    fun showVipDialog() {
        bindDialog<DialogVipBinding> {
            setLayout(R.layout.dialog_vip)
            setGravity(Gravity.CENTER)
            onBindView { dialogVipBinding, dialog ->
                dialogVipBinding.ivClose.setOnClickListener {
                    dialog!!.dismiss()
                }
                dialogVipBinding.ivBtn.setOnClickListener {
                    VipFragment.start(this@bindDialog, false, false)
                }
            }
        }.show(this)
    }

    /**
     * Back presses and outside taps are disabled, so only its two buttons close it; the open
     * button also selects tab 3.
     */
    fun showYouthDialog() {
        bindDialog<DialogYouthLayoutBinding> {
            setLayout(R.layout.dialog_youth_layout)
            setDimAmount(0.6f)
            setBackCancelable(false)
            setOutsideCancelable(false)
            applyWindowStyle()
            onBindView { binding, dialog ->
                binding.setOnClickCloseListener {
                    dialog?.dismiss()
                }
                binding.setOnClickOpenYouthListener {
                    dialog?.dismiss()
                    tabAdapter?.selectTab(3)
                }
            }
        }.show(this@HomeTabActivity)

    }

    /**
     * Fills the whole window; a tap on the layout area cancels it.
     */
    fun showHomeDialog() {
        bindDialog<DialogHomeBinding> {
            setLayout(R.layout.dialog_home)
            setGravity(Gravity.CENTER)
            setDimAmount(0.4f)
            setWidthPercent(1.0f)
            setHeightPercent(1.0f)
            onBindView { dialogHomeBinding, dialog ->
                dialogHomeBinding.llDialog.setOnClickListener {
                    dialog?.cancel()
                }
            }
        }.show(this)
    }


    override fun onDestroy() {
        super.onDestroy()
        // 在 Activity 销毁时取消协程任务
        mainCountdownJob?.cancel()
        vipCountdownJob?.cancel()
    }

    /**
     * Reselecting the same tab skips the clear step, so its tint stays on.
     */
    fun onTabSwitched(tabIndex: Int, preIndex: Int) {
        updateTabIcon(tabIndex, true)
        if (preIndex != tabIndex) updateTabIcon(preIndex, false)
    }

    /**
     * Tints the first compound drawable of the tab's menu item when selected. Clearing the tint
     * list returns that drawable to its untinted look.
     */
    fun updateTabIcon(index: Int, select: Boolean) {
        val view = viewBinding.tabhost.tabWidget.getChildTabViewAt(index)
        val drawable = view.findViewById<SimpleMenuItem>(R.id.ivTabIcon).compoundDrawables[0]
        if (select) {
            DrawableCompat.setTint(drawable, resources.getColor(R.color.permissionx_text_color))
        } else {
            DrawableCompat.setTintList(drawable, null)
        }
    }

}
