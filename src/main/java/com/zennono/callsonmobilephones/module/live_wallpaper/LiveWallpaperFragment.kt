/*
 * Shows live wallpaper videos one per page in a ViewPager2, backed by a shared view model that
 * holds the item list, the current item and a video view for each page position. onViewCreated
 * wires the adapter and page callback and requests a first batch of "10" items when the list is
 * empty. Binding a page registers its video view and starts a preload. Selecting a page shows
 * loading, may fetch more, posts playback through the preloader's proxy URL and makes the item
 * current while pausing the other pages. Button clicks flow through onItemClick into ad, download
 * and dialog chains, and ShowRingAction finishes the call show chain.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import androidx.core.view.isVisible
import androidx.databinding.ViewDataBinding
import androidx.viewpager2.widget.ViewPager2
import com.ahzy.base.arch.list.ItemCallbackWithData
import com.ahzy.base.arch.list.adapter.BaseViewHolder
import com.ahzy.base.arch.list.adapter.CommonAdapter
import com.zennono.callsonmobilephones.R
import com.zennono.callsonmobilephones.data.bean.LiveWallpaperData
import com.zennono.callsonmobilephones.databinding.DialogAdLaidianBinding
import com.zennono.callsonmobilephones.databinding.DialogHomeBinding
import com.zennono.callsonmobilephones.databinding.DialogNewRingBinding
import com.zennono.callsonmobilephones.databinding.FragmentLiveWallpaperBinding
import com.zennono.callsonmobilephones.databinding.ItemViewpager2LiveWallpaperDetailsBinding
import com.zennono.callsonmobilephones.module.mine.vip.VipFragment
import com.zennono.callsonmobilephones.util.AdBannerHelper
import com.zennono.callsonmobilephones.util.AdLoaderHolder
import com.rainy.dialog.CommonBindDialog
import com.rainy.dialog.bindDialog
import com.rainy.utils.PreferenceStore
import toast.ToastUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import preload.VideoPreloader

class LiveWallpaperFragment : BaseFragment<LiveWallpaperViewModel, FragmentLiveWallpaperBinding>() {

    /**
     * Sets up a full-screen, centred dialog from dialog_home whose content is bound by
     * LaidianRootClick.
     */
    object LaidianDialogConfigurator : (CommonBindDialog<DialogHomeBinding>) -> Unit {
        override fun invoke(bindDialog: CommonBindDialog<DialogHomeBinding>) {
            bindDialog.setLayout(R.layout.dialog_home)
            bindDialog.setGravity(Gravity.CENTER)
            bindDialog.setWidthPercent(1f)
            bindDialog.setHeightPercent(1f)
            bindDialog.onBindView(LaidianRootClick)
        }
    }
    object LaidianRootClick : (DialogHomeBinding, Dialog?) -> Unit {
        override fun invoke(dialogHomeBinding: DialogHomeBinding, dialog: Dialog?) {
            // A tap anywhere on llDialog cancels the dialog; with a null dialog the safe call does
            // nothing.
            dialogHomeBinding.llDialog.setOnClickListener {
                dialog?.cancel()
            }
        }
    }
    override fun getLayoutId(): Int = R.layout.fragment_live_wallpaper

    override val isUseSharedViewModel: Boolean
        get() = true

    private var preloader: VideoPreloader? = null
    /**
     * Creates the preloader on first use and returns the same one on later calls, so the
     * fragment's context must be attached before the first call.
     */
    fun videoPreloader(): VideoPreloader? {
        if (preloader == null) {
            preloader = VideoPreloader.of(requireContext())
        }
        return preloader
    }

    val pageType = "live_wallpaper"
    private val pageChangeCallback = PageChangeCallback(this)
    /**
     * Null until a page has been selected, or when the current item has no url.
     */
    val pageValue get() = viewModel().currentData().value?.url

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pages put their video views into the view model's videoViews() map on bind, not into the
        // empty map passed here.
        binding().viewPager2.adapter = WallpaperPagerAdapter(this, viewModel().itemCallback, emptyMap(), ItemClickHandler(this))
        binding().viewPager2.registerOnPageChangeCallback(pageChangeCallback)
        viewModel().pageLoading.observe(viewLifecycleOwner) { binding().loading.isVisible = it }
        // With a shared view model that already holds items, the existing list is shown and no
        // request is made.
        if (viewModel().items().isEmpty()) viewModel().loadMore("10") {}
    }

    fun currentPosition() = binding().viewPager2.currentItem

    /** ViewPager2 reports no selection for the first page it shows, so its first bind selects it. */
    fun onBindPage() {
        // currentData stays null until the first notifyPageChanged, so only binds before any
        // selection trigger this.
        if (viewModel().currentData().value == null) pageChangeCallback.onPageSelected(currentPosition())
    }

    /** The selected page becomes currentData; the other pages stop playing. */
    fun notifyPageChanged(position: Int) {
        // Throws if position is past the end of items().
        viewModel().currentData().value = viewModel().items()[position]
        // Selecting page 2 with views at 1, 2 and 3 pauses 1 and 3 and leaves 2 as is.
        viewModel().videoViews().filterKeys { it != position }.values.forEach { it.pause() }
    }

    /** Download goes through the ad dialog into the album; wallpaper and call show take the video into the app's files first. */
    fun onItemClick(view: View, position: Int) {
        val item = viewModel().items()[position]
        // The trailing "/" lets dir + name form a full path, which the wallpaper dialog and
        // ShowRingAction rely on.
        val dir = requireContext().filesDir.absolutePath + "/"
        // An item with no url, or whose url gives no file name, ignores the click.
        val name = item.url?.let { viewModel().fileNameFromUrl(it) } ?: return
        when (view.id) {
            // The download goes through an ad dialog of type 1 that hands this item to a
            // permission handler.
            R.id.btnDownload -> bindDialog(LiveWallpaperViewModel.AdDialogConfigurer(1, WallpaperPermissionHandler(this, item))::configureDialog)
                .show(requireActivity())
            // The file is downloaded first, and the set dialog receives the full path of the saved
            // video.
            R.id.btnSetWallpaper -> viewModel().download(item.url, dir, name, true) {
                bindDialog(LiveWallpaperViewModel.WallpaperSetDialogConfigurer(dir + name, requireActivity(), NoOpUnitAction)::configureDialog)
                    .show(requireActivity())
            }
            // The download starts only when the ad dialog reports true for watched.
            R.id.btnCallShow -> bindDialog(LiveWallpaperViewModel.AdDialogConfigurerPlain { watched ->
                if (watched) viewModel().download(item.url, dir, name, true, ShowRingAction(dir, name, this))
            }::configureDialog).show(requireActivity())
        }
    }

    class PageChangeCallback(private val fragment: LiveWallpaperFragment) :
        ViewPager2.OnPageChangeCallback() {

        /**
         * The page that was current when a drag began, compared with scroll positions to find the
         * direction.
         */
        private var dragStartPosition = 0
        private var isScrollingBackward = false

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            // While position equals the drag start, the direction flag keeps its previous value;
            // dragging back from page 4 reports position 3 and sets it to true.
            if (position == dragStartPosition) return
            isScrollingBackward = position < dragStartPosition
        }

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                dragStartPosition = fragment.binding().viewPager2.currentItem
            }
            // Once the pager is idle the preloader is told where scrolling settled; every other
            // state reports ongoing scrolling with the same position and direction.
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                fragment.videoPreloader()?.onScrollSettled(
                    fragment.currentPosition(),
                    isScrollingBackward
                )
            } else {
                fragment.videoPreloader()?.onScrolling(fragment.currentPosition(), isScrollingBackward)
            }
        }

        override fun onPageSelected(position: Int) {
            fragment.viewModel().pageLoading.value = true
            // No extra load is requested while loadTag is true.
            if (fragment.viewModel().loadTag != true) {
                // Load the next page when only three items are left ahead
                if (fragment.viewModel().items().size - position == 3) {
                    fragment.viewModel().loadMore("10") {}
                }
            }
            // Playback is posted to the view's queue, so it runs after notifyPageChanged below and
            // after pending layout work.
            fragment.binding().viewPager2.post { playPage(position) }
            fragment.notifyPageChanged(position)
        }

        private fun playPage(position: Int) {
            val preloader = fragment.videoPreloader()!!
            val proxyUrl =
                preloader.proxyUrl(fragment.viewModel().items()[position].url)
            fragment.viewModel().playVideo(position, proxyUrl)
        }
    }

    class WallpaperPagerAdapter(
        private val fragment: LiveWallpaperFragment, itemCallback: ItemCallbackWithData<LiveWallpaperData>,
        videoViews: Map<Int, LiveWallpaperViewModel>, pageListener: ItemClickHandler
    ) :
        CommonAdapter<LiveWallpaperData>(
            itemCallback,
            31,
            25,
            pageListener = pageListener,
            videoViews = videoViews
        ) {
        var firstLoad: Boolean = true

        override fun getItemLayoutId(viewType: Int): Int = R.layout.item_viewpager2_live_wallpaper_details


        override fun onBindViewHolder(holder: BaseViewHolder<ViewDataBinding>, position: Int) {
            super.onBindViewHolder(holder, position)
            fragment.onBindPage()
            (holder.vdb() as ItemViewpager2LiveWallpaperDetailsBinding).apply {
                // The video view is pinned to all four parent edges so it fills the page.
                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                videoDetail.layoutParams = layoutParams
                // Keyed by adapter position; notifyPageChanged pauses entries by these keys.
                fragment.viewModel().videoViews().put(position, videoDetail)

                if (firstLoad) {
                    firstLoad = false
                }

            }
            val instance = VideoPreloader.of(fragment.requireContext())
            // Each bind starts a preload for that page's url, tagged with its position.
            instance.preload(fragment.viewModel().items()[position].url, position)

        }


        override fun onViewDetachedFromWindow(holder: BaseViewHolder<ViewDataBinding>) {
            super.onViewDetachedFromWindow(holder)
            val instance = VideoPreloader.of(fragment.requireContext())
            // The preload for the page that leaves the window is cancelled, looked up by the
            // holder's layoutPosition.
            instance.cancel(fragment.viewModel().items()[holder.layoutPosition].url)
        }
    }



    /**
     * Wraps onItemClick as a no-argument action bound to one view and position.
     */
    class ItemClickAction(
        private val fragment: LiveWallpaperFragment,
        private val view: View,
        private val position: Int
    ) : () -> Unit {
        override fun invoke() {
            fragment.onItemClick(view, position)
        }
    }

    class LookAdAction(
        private val dialogAdLaidianBinding: DialogAdLaidianBinding
    ) : () -> Unit {
        override fun invoke() {
            // Clicks only while the button is visible, so a countdown that ends after the button
            // is hidden does nothing.
            if (dialogAdLaidianBinding.btnLookAd.isShown) dialogAdLaidianBinding.btnLookAd.callOnClick()
        }
    }

    class CountdownAction(
        private val dialogAdLaidianBinding: DialogAdLaidianBinding
    ) : (Int) -> Unit {
        override fun invoke(second: Int) {
            // Shows the remaining seconds in the button label.
            dialogAdLaidianBinding.btnLookAd.text = "观看视频 (${second}s)"
        }
    }

    class ShowRingAction(
        private val destFileDir: String,
        private val destFileName: String,
        private val fragment: LiveWallpaperFragment
    ) : () -> Unit {
        override fun invoke() {
            // The path is a plain concatenation, so destFileDir must end with a path separator,
            // e.g. "/a/b/" + "x.mp4".
            PreferenceStore("call_show_file").putString("call_show_path", destFileDir + destFileName)
            // Marks and saves whichever item is current when this runs, and throws if currentData
            // is null by then.
            fragment.viewModel().currentData().value!!.ringStatus.set(true)
            fragment.viewModel().saveWallpaper(fragment.viewModel().currentData().value!!)
            ToastUtils.showToast(fragment, "来电秀设置成功")
        }
    }

    class AdDialogBinder(
        private val bindDialog: CommonBindDialog<DialogNewRingBinding>,
        private val fragment: LiveWallpaperFragment
    ) : (DialogNewRingBinding, Dialog?) -> Unit {
        override fun invoke(dialogNewRingBinding: DialogNewRingBinding, dialog: Dialog?) {
            // A shared holder lets the click listeners below cancel the countdown job created
            // here.
            val declaredJobRef = Ref.ObjectRef<Job?>()
            // Four-second countdown that triggers the ad button, if still shown, when it runs out
            declaredJobRef.element =
                AdLoaderHolder.getInstance().startCountdown(4, { if (dialogNewRingBinding.btnLookAd.isShown) dialogNewRingBinding.btnLookAd.callOnClick() }) { second ->
                    dialogNewRingBinding.btnLookAd.text = "观看视频 (${second}s)"
                }
            // Loads a banner into the dialog's ad container alongside the countdown.
            AdBannerHelper.loadBanner(
                bindDialog.requireActivity(),
                dialogNewRingBinding.adContainer
            )


            // Cancelling before dismissing stops the countdown from clicking the ad button once
            // the dialog is gone.
            dialogNewRingBinding.ivClose.setOnClickListener {
                declaredJobRef.element?.cancel()
                dialog?.dismiss()
            }

            dialogNewRingBinding.btnVip.setOnClickListener {
                declaredJobRef.element?.cancel()
                dialog?.dismiss()
                // Opens the VIP screen after the dialog and countdown are closed.
                VipFragment.start(bindDialog, false, false)
            }

            dialogNewRingBinding.btnLookAd.setOnClickListener {
                // Stops the countdown first, so a manual tap and the countdown's automatic tap do
                // not both start an ad.
                declaredJobRef.element?.cancel()
                AdBannerHelper.lookAd(
                    fragment.requireActivity(),
                    LookAdCallback(declaredJobRef, dialog, fragment)
                )
            }

        }
    }

}
