/*
 * Loads paged wallpaper lists as JSON from a server address kept in the "settings" preferences,
 * and restores each item's downloaded and ring flags from the "wallpapers" preferences. It plays
 * previews in VideoViews that callers register by list position, and it downloads files while
 * toggling pageLoading. The nested configurer and binder pairs build two kinds of dialog. One
 * opens the system live-wallpaper picker preset to VideoWallpaper, with or without sound. The
 * other is an ad prompt whose countdown job is cancelled by each of its three buttons, and whose
 * watch-ad button hides after three stored uses.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

import android.app.Application
import android.app.Dialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.Gravity
import android.view.View
import android.widget.VideoView
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ahzy.base.arch.list.ItemCallbackWithData
import com.ahzy.common.util.AdStatus
import com.zennono.callsonmobilephones.data.bean.LiveWallpaperData
import com.zennono.callsonmobilephones.R
import com.zennono.callsonmobilephones.databinding.DialogAdLaidianBinding
import com.zennono.callsonmobilephones.databinding.DialogLiveWallpaperSetLayoutBinding
import com.zennono.callsonmobilephones.module.mine.vip.VipFragment
import com.zennono.callsonmobilephones.service.VideoWallpaper
import com.zennono.callsonmobilephones.util.AdLoaderHolder
import com.rainy.dialog.CommonBindDialog
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import logging.Logger
import org.json.JSONArray
import java.io.File
import java.net.URL

/**
 * The wallpaper pages, loaded from the wallpaper server, and their downloads. Also groups the
 * helper classes that build the live-wallpaper chooser dialog and the ad prompt dialogs. Each
 * configurer sets up a CommonBindDialog, and its paired binder wires the inflated views.
 */
class LiveWallpaperViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the list data that items() exposes, and loadMore appends each fetched page to it.
     */
    val itemCallback = ItemCallbackWithData<LiveWallpaperData>()
    /**
     * Starts true so the page shows loading until the first playVideo call clears it; download
     * sets and clears it only when asked to.
     */
    val pageLoading = MutableLiveData(true)
    /** True once the server has sent an empty page: there are no more wallpapers. */
    var loadTag: Boolean? = null
    /**
     * Number of the next page to request; it advances only after a non-empty page arrives.
     */
    private var page = 1
    /**
     * Keyed by list position; callers fill it through videoViews(), and playVideo looks views up
     * by the same position.
     */
    private val videoViews = mutableMapOf<Int, VideoView>()
    private val currentData = MutableLiveData<LiveWallpaperData>()
    /**
     * Flags are stored per wallpaper under the keys "downloaded:<url>" and "ring:<url>", written
     * by saveWallpaper and read back in loadMore.
     */
    private val saved = application.getSharedPreferences("wallpapers", Context.MODE_PRIVATE)

    fun items() = itemCallback.data

    fun videoViews() = videoViews

    fun currentData() = currentData

    /** Appends the next page of [size] wallpapers from the server, each with its kept state. */
    fun loadMore(size: String, onLoaded: () -> Unit) {
        val app = getApplication<Application>()
        // The base address can be overridden in the "settings" preferences and otherwise falls
        // back to the string resource.
        val server = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("wallpaper_server", app.getString(R.string.wallpaper_server))
        viewModelScope.launch {
            // On a network or parse failure the error is logged and the coroutine returns, so
            // onLoaded is not called and page is unchanged; the next call asks for the same page
            // again.
            val json = runCatching {
                withContext(Dispatchers.IO) { JSONArray(URL("$server/wallpapers?page=$page&size=$size").readText()) }
            }.onFailure { Logger.debug("wallpapers not loaded: $it") }.getOrNull() ?: return@launch
            // Each array element must be an object with a "url" string, which becomes the item's
            // url.
            val loaded = (0 until json.length()).map { index ->
                LiveWallpaperData(json.getJSONObject(index).getString("url")).apply {
                    // A wallpaper that was never saved reads false for both flags.
                    downloadStatus.set(saved.getBoolean("downloaded:$url", false))
                    ringStatus.set(saved.getBoolean("ring:$url", false))
                }
            }
            // Example: with page 1, ten items move page to 2, while an empty reply sets loadTag
            // and leaves page at 1.
            if (loaded.isEmpty()) loadTag = true else page++
            itemCallback.add(loaded)
            // Runs on the main thread after the items are added, including when the page was
            // empty.
            onLoaded()
        }
    }

    fun playVideo(position: Int, url: String?) {
        // If no view is registered at this position, nothing plays, but pageLoading is still
        // cleared below.
        videoViews[position]?.run {
            setVideoPath(url)
            start()
        }
        pageLoading.value = false
    }

    /**
     * Drops any query, then keeps the last path segment. A path ending in /b.mp4?x=1 gives b.mp4,
     * and a path ending in a slash gives null.
     */
    fun fileNameFromUrl(url: String) = url.substringBefore('?').substringAfterLast('/').ifEmpty { null }

    /** Fetches [url] into [dir] + [name], then runs [onDone]; the page shows loading meanwhile when [showLoading]. */
    fun download(url: String?, dir: String, name: String, showLoading: Boolean, onDone: () -> Unit) {
        // Set on the main thread before the coroutine starts, so loading shows at once.
        if (showLoading) pageLoading.value = true
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // Creates missing parent directories before the output file is opened.
                    File(dir).mkdirs()
                    // Streams the body straight into the file; use closes both the input and the
                    // output stream whether the copy succeeds or throws.
                    URL(url).openStream().use { input -> File(dir, name).outputStream().use { input.copyTo(it) } }
                }
            }.onSuccess { onDone() }.onFailure { Logger.debug("download failed: $it") }
            // Cleared after either outcome, so a failed download does not leave the page stuck on
            // loading.
            if (showLoading) pageLoading.value = false
        }
    }

    /**
     * Writes whatever both flags hold at call time, so callers set them on the item first;
     * loadMore restores them by the same url keys.
     */
    fun saveWallpaper(data: LiveWallpaperData) = saved.edit {
        putBoolean("downloaded:${data.url}", data.downloadStatus.get())
        putBoolean("ring:${data.url}", data.ringStatus.get())
    }

    /**
     * Performs the same write as saveWallpaper, storing the ring flag as well as the downloaded
     * flag.
     */
    fun markDownloaded(item: LiveWallpaperData) = saveWallpaper(item)

    /** Gives [callback] whether the user is a VIP, whom member-only actions are open to. */
    fun ensureLoginAndVip(type: Int, activity: FragmentActivity, callback: (Boolean) -> Unit) = callback(AdStatus.isAdFree())

    /**
     * Holds the file path and the follow-up action until the dialog is built, then hands them to a
     * WallpaperSetDialogBinder.
     */
    class WallpaperSetDialogConfigurer(
        private val filePath: String,
        private val fragmentActivity: FragmentActivity,
        private val action:()->Unit
    ) {
        fun configureDialog(bindDialog: CommonBindDialog<DialogLiveWallpaperSetLayoutBinding>) {
            bindDialog.run {
                setLayout(R.layout.dialog_live_wallpaper_set_layout)
                // The dialog takes 80% of the screen in both directions.
                setWidthPercent(0.8f)
                setHeightPercent(0.8f)
                onBindView(
                    WallpaperSetDialogBinder(filePath, fragmentActivity, action)::bindView
                )
            }
        }
    }

    class WallpaperSetDialogBinder(
        private val filePath: String,
        private val fragmentActivity: FragmentActivity,
        private val action:()->Unit
    ) {
        fun bindView(
            dialogWallpaperSetLayoutBinding: DialogLiveWallpaperSetLayoutBinding,
            dialog: Dialog?
        ) {
            dialogWallpaperSetLayoutBinding.run {
                // With sound: sets isSilent to false on VideoWallpaper before the picker opens.
                dialogLiveWallpaperSetSonicIc.setOnClickListener { view ->
                    VideoWallpaper.isSilent = false
                    // The intent names only the service component, so the path and sound mode are
                    // set on the VideoWallpaper class before the picker starts.
                    VideoWallpaper.videoPath = filePath
                    // This system action opens the live-wallpaper preview preset to the component
                    // in EXTRA_LIVE_WALLPAPER_COMPONENT.
                    val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    intent.putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(fragmentActivity, VideoWallpaper::class.java)
                    )
                    fragmentActivity.startActivity(intent)
                    // The dialog is cancelled, then action runs, after the picker activity has
                    // been started.
                    dialog?.cancel()
                    action()
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                }
                // Identical to the listener above except that isSilent is set to true.
                dialogLiveWallpaperSetSilentIc.setOnClickListener { view ->
                    VideoWallpaper.isSilent = true
                    VideoWallpaper.videoPath = filePath
                    val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    intent.putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(fragmentActivity, VideoWallpaper::class.java)
                    )
                    fragmentActivity.startActivity(intent)
                    dialog?.cancel()
                    action()
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                }
                // Closes the dialog without touching VideoWallpaper and without running action.
                dialogWallpaperSetOther.setOnClickListener { view ->
                    dialog?.cancel()
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                }
            }
        }
    }

    /**
     * Ad prompt whose watch limit is counted under the "show" key; action receives true for
     * watching an ad and false for the VIP route.
     */
    class AdDialogConfigurerPlain(private val action: (Boolean)->Unit) {
        fun configureDialog(bindDialog: CommonBindDialog<DialogAdLaidianBinding>){
        bindDialog.setLayout(R.layout.dialog_ad_laidian)
        bindDialog.setGravity(Gravity.CENTER)
        bindDialog.setWidthPercent(1f)
        bindDialog.setDimAmount(0.2f)
        // The binder keeps bindDialog to reach its activity's preferences and to start VipFragment
        // from it.
        bindDialog.onBindView(AdDialogBinder(bindDialog,action)::bindView)
    }
}

    class AdDialogBinder(private val bindDialog: CommonBindDialog<DialogAdLaidianBinding>, private val action: (Boolean)->Unit) {
        fun bindView(dialogAdLaidianBinding: DialogAdLaidianBinding, dialog: Dialog?) {

            // The countdown job sits in a shared holder that the three click handlers take. It is
            // assigned here, before any listener is attached, so they always find it set.
            val job = Ref.ObjectRef<Job>().apply {
                element = AdLoaderHolder.getInstance().startCountdown(4,
                    LookAdClickTrigger(dialogAdLaidianBinding),
                    LookAdCountdownText(dialogAdLaidianBinding)
                )
            }

            // The "user" preferences hold both ad counters: this binder uses "show" and
            // TypedAdDialogBinder uses "bizhi".
            val preferences = bindDialog.requireActivity().getSharedPreferences("user", Context.MODE_PRIVATE)

            val show = preferences.getInt("show",0)

            // Example: a stored count of 1 shows 2 and keeps the button, while a count of 3 shows
            // 0 and hides it.
            if (show>=3){
                dialogAdLaidianBinding.btnLookAd.visibility = View.GONE
            }

            // Shows how many ad views are left out of three.
            dialogAdLaidianBinding.textView6.setText((3-show).toString())

            dialogAdLaidianBinding.ivClose.setOnClickListener { view ->
                onCloseClick(dialog, job, view)
            }
            dialogAdLaidianBinding.btnLookAd.setOnClickListener { view ->
                onWatchAdClick(action, dialog, job, preferences, show, view)
            }
            dialogAdLaidianBinding.btnVip.setOnClickListener { view ->
                onVipClick(dialog, action, job, bindDialog, view)
            }
        }

        companion object {
            @SensorsDataInstrumented
            fun onCloseClick(
                dialog: Dialog?,
                job: Ref.ObjectRef<Job>,
                view: View
            ) {
                dialog?.cancel()
                job.element.cancel()
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }

            @SensorsDataInstrumented
            fun onWatchAdClick(
                action: (Boolean) -> Unit,
                dialog: Dialog?,
                job: Ref.ObjectRef<Job>,
                preferences: SharedPreferences,
                show: Int,
                view: View
            ) {
                // The caller is told of the ad choice before the dialog closes and the countdown
                // stops.
                action(true)
                dialog?.cancel()
                job.element.cancel()
                // Saves the count read when the dialog was bound, plus one, so each dialog adds at
                // most one per click.
                preferences.edit {
                    putInt("show", show + 1)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }

            @SensorsDataInstrumented
            fun onVipClick(
                dialog: Dialog?,
                action: (Boolean) -> Unit,
                job: Ref.ObjectRef<Job>,
                bindDialog: CommonBindDialog<DialogAdLaidianBinding>,
                view: View
            ) {
                dialog?.cancel()
                // Reports false so the caller does not treat this as an ad view, then the VIP page
                // opens from the dialog.
                action(false)
                job.element.cancel()
                VipFragment.start(bindDialog, false, false)
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }

        /**
         * Performs a click on btnLookAd while it is shown, so it runs the same listener as a user
         * tap, including the count increment.
         */
        class LookAdClickTrigger(private val dialogAdLaidianBinding: DialogAdLaidianBinding): () -> Unit {
            override fun invoke() {
                // Once the button is hidden after three uses, the countdown end clicks nothing and
                // the count stops growing.
                if (dialogAdLaidianBinding.btnLookAd.isShown) dialogAdLaidianBinding.btnLookAd.callOnClick()
            }
        }

        /**
         * Receives each remaining-seconds value from the countdown and writes it into the watch-ad
         * button label.
         */
        class LookAdCountdownText(private val dialogAdLaidianBinding: DialogAdLaidianBinding): (Int)->Unit {
            override fun invoke(second: Int) {
                showCountdown(second)
            }

            fun showCountdown(second: Int) {
                dialogAdLaidianBinding.btnLookAd.text = "观看视频 (${second}s)"
            }
        }
    }

    /**
     * Same dialog as AdDialogConfigurerPlain, but with a type that picks the header image and a
     * separate watch counter.
     */
    class AdDialogConfigurer(private val type:Int,
                             private val action: (Boolean) -> Unit){
        fun configureDialog(bindDialog: CommonBindDialog<DialogAdLaidianBinding>){
            bindDialog.setLayout(R.layout.dialog_ad_laidian)
            bindDialog.setGravity(Gravity.CENTER)
            bindDialog.setWidthPercent(1f)
            bindDialog.setDimAmount(0.2f)
            bindDialog.onBindView(TypedAdDialogBinder(type, bindDialog, action)::bindView)
        }
    }

    class TypedAdDialogBinder(private val type: Int,
                              private val bindDialog: CommonBindDialog<DialogAdLaidianBinding>,
                              private val action: (Boolean) -> Unit) {
        fun bindView(dialogAdLaidianBinding: DialogAdLaidianBinding, dialog: Dialog?) {

            val job = Ref.ObjectRef<Job>().apply {
                element = AdLoaderHolder.getInstance().startCountdown(4,
                    TypedLookAdClickTrigger(dialogAdLaidianBinding),
                    TypedLookAdCountdownText(dialogAdLaidianBinding)
                )
            }
            // Type 1 and type 2 each swap in their own background; any other type keeps the image
            // from the layout.
            when(type){
                1 -> dialogAdLaidianBinding.imageView2.setImageResource(R.drawable.dialog_ad_bizhi_bg)
                2 -> dialogAdLaidianBinding.imageView2.setImageResource(R.drawable.dialog_ad_show_bg)
            }

            val preferences = bindDialog.requireActivity().getSharedPreferences("user", Context.MODE_PRIVATE)
            // Counted apart from the "show" key, so the three-view limit applies to this dialog on
            // its own.
            val show = preferences.getInt("bizhi",0)
            if (show>=3){
                dialogAdLaidianBinding.btnLookAd.visibility = View.GONE
            }
            // Example: a stored count of 2 shows 1 and keeps the button visible.
            dialogAdLaidianBinding.textView6.setText((3-show).toString())

            dialogAdLaidianBinding.ivClose.setOnClickListener { view ->
                onCloseClick(dialog, job, view)
            }
            // The listener takes the count read above, so a click saves that value plus one under
            // "bizhi".
            dialogAdLaidianBinding.btnLookAd.setOnClickListener { view ->
                onWatchAdClick(action, dialog, job, preferences, show, view)
            }
            dialogAdLaidianBinding.btnVip.setOnClickListener { view ->
                onVipClick(dialog, action, job, bindDialog, view)
            }
        }

        companion object {
            @SensorsDataInstrumented
            fun onCloseClick(
                dialog: Dialog?,
                job: Ref.ObjectRef<Job>,
                view: View
            ) {
                dialog?.cancel()
                job.element.cancel()
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }

            @SensorsDataInstrumented
            fun onWatchAdClick(
                action: (Boolean) -> Unit,
                dialog: Dialog?,
                job: Ref.ObjectRef<Job>,
                preferences: SharedPreferences,
                show: Int,
                view: View
            ) {
                // The caller learns of the ad choice before the dialog closes and the countdown
                // job is cancelled.
                action(true)
                dialog?.cancel()
                job.element.cancel()
                preferences.edit {
                    // Writes the bind-time count plus one, only to the "bizhi" key.
                    putInt("bizhi", show + 1)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }

            @SensorsDataInstrumented
            fun onVipClick(
                dialog: Dialog?,
                action: (Boolean) -> Unit,
                job: Ref.ObjectRef<Job>,
                bindDialog: CommonBindDialog<DialogAdLaidianBinding>,
                view: View
            ) {
                dialog?.cancel()
                // Reports false before cancelling the countdown and opening the VIP page from the
                // dialog.
                action(false)
                job.element.cancel()
                VipFragment.start(bindDialog, false, false)
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }

        /**
         * Clicks btnLookAd through its listener while it is shown, so a triggered click counts as a
         * view just like a tap.
         */
        class TypedLookAdClickTrigger(private val dialogAdLaidianBinding: DialogAdLaidianBinding): () -> Unit {
            override fun invoke() {
                // Does nothing once the button has been hidden after three uses.
                if (dialogAdLaidianBinding.btnLookAd.isShown) dialogAdLaidianBinding.btnLookAd.callOnClick()
            }
        }

        class TypedLookAdCountdownText(private val dialogAdLaidianBinding: DialogAdLaidianBinding): (Int)->Unit {
            override fun invoke(second: Int) {
                showCountdown(second)
            }

            fun showCountdown(second: Int) {
                // Called with each remaining-seconds value from the countdown, so the label counts
                // down until the trigger fires.
                dialogAdLaidianBinding.btnLookAd.text = "观看视频 (${second}s)"
            }
        }
    }
}
