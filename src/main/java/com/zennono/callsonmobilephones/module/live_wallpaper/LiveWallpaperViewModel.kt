package com.zennono.callsonmobilephones.module.live_wallpaper

import android.app.Dialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.Gravity
import android.view.View
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.zennono.callsonmobilephones.R
import com.zennono.callsonmobilephones.databinding.DialogAdLaidianBinding
import com.zennono.callsonmobilephones.databinding.DialogLiveWallpaperSetLayoutBinding
import com.zennono.callsonmobilephones.module.mine.vip.VipFragment
import com.zennono.callsonmobilephones.service.VideoWallpaper
import com.zennono.callsonmobilephones.util.AdLoaderHolder
import com.rainy.dialog.CommonBindDialog
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/**
 * Groups the helper classes that build the live-wallpaper chooser dialog and the ad prompt
 * dialogs. Each configurer sets up a CommonBindDialog, and its paired binder wires the inflated
 * views.
 */
class LiveWallpaperViewModel {

    class WallpaperSetDialogConfigurer(
        private val filePath: String,
        private val fragmentActivity: FragmentActivity,
        private val action:()->Unit
    ) {
        fun configureDialog(bindDialog: CommonBindDialog<DialogLiveWallpaperSetLayoutBinding>) {
            bindDialog.run {
                R(R.layout.dialog_live_wallpaper_set_layout)
                L(0.8f)
                F(0.8f)
                Q(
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
                dialogLiveWallpaperSetSonicIc.setOnClickListener { view ->
                    VideoWallpaper.isSilent = false
                    // The intent below carries only the service component, not the file or mute
                    // choice. So VideoWallpaper's shared fields must be set before startActivity
                    // for the service to read them.
                    VideoWallpaper.videoPath = filePath
                    val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    intent.putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(fragmentActivity, VideoWallpaper::class.java)
                    )
                    fragmentActivity.startActivity(intent)
                    // The dialog is dismissed before action() runs. The "other" button only
                    // dismisses and never calls action.
                    dialog?.cancel()
                    action()
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                }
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
                dialogWallpaperSetOther.setOnClickListener { view ->
                    dialog?.cancel()
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                }
            }
        }
    }

    class AdDialogConfigurerPlain(private val action: (Boolean)->Unit) {
        fun configureDialog(bindDialog: CommonBindDialog<DialogAdLaidianBinding>){
        bindDialog.R(R.layout.dialog_ad_laidian)
        bindDialog.D(Gravity.CENTER)
        bindDialog.v(1f)
        bindDialog.C(0.2f)
        bindDialog.Q(AdDialogBinder(bindDialog,action)::bindView)
    }
}

    class AdDialogBinder(private val bindDialog: CommonBindDialog<DialogAdLaidianBinding>, private val action: (Boolean)->Unit) {
        fun bindView(dialogAdLaidianBinding: DialogAdLaidianBinding, dialog: Dialog?) {

            // The job sits in a Ref holder so that all three click handlers can cancel the same
            // countdown. The countdown is started with 4 and with a trigger that clicks btnLookAd.
            val job = Ref.ObjectRef<Job>().apply {
                element = AdLoaderHolder.Companion.getInstance().startCountdown(4,
                    LookAdClickTrigger(dialogAdLaidianBinding),
                    LookAdCountdownText(dialogAdLaidianBinding)
                )
            }

            val preferences = bindDialog.requireActivity().getSharedPreferences("user", Context.MODE_PRIVATE)

            // Counts ad views for this dialog, stored under "show" in the "user" preferences file.
            // TypedAdDialogBinder keeps its own count under "bizhi" in the same file.
            val show = preferences.getInt("show",0)

            // After 3 recorded views the watch-ad button is hidden, leaving only close and VIP.
            if (show>=3){
                dialogAdLaidianBinding.btnLookAd.visibility = View.GONE
            }

            // Shows the views left, e.g. show = 1 displays "2".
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

        /**
         * Every handler cancels the dialog and the countdown job, and each ends by reporting the
         * click to analytics. action gets true on the watch-ad path and false on the VIP path, and
         * close never calls it.
         */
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
                action(true)
                dialog?.cancel()
                job.element.cancel()
                preferences.edit {
                    // Writes the count read when the view was bound, plus one, rather than reading
                    // the stored value again.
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
                action(false)
                job.element.cancel()
                // The VIP screen opens from bindDialog after the dialog is cancelled.
                VipFragment.Companion.open(bindDialog, false, false)
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }

        /**
         * Performs a click on btnLookAd, so it runs the same listener as a user tap, including the
         * count increment.
         */
        class LookAdClickTrigger(private val dialogAdLaidianBinding: DialogAdLaidianBinding): () -> Unit {
            override fun invoke() {
                dialogAdLaidianBinding.btnLookAd.callOnClick()
            }
        }

        /**
         * Receives the remaining seconds and shows them on the watch-ad button.
         */
        class LookAdCountdownText(private val dialogAdLaidianBinding: DialogAdLaidianBinding): (Int)->Unit {
            override fun invoke(p1: Int) {
                showCountdown(p1)
            }

            fun showCountdown(p1: Int) {
                dialogAdLaidianBinding.btnLookAd.text = "观看视频 (${p1}s)"
            }
        }
    }

    /**
     * Same layout and setup as AdDialogConfigurerPlain, but type selects the background image and
     * the binder uses the "bizhi" counter.
     */
    class AdDialogConfigurer(private val type:Int,
                             private val action: (Boolean) -> Unit){
        fun configureDialog(bindDialog: CommonBindDialog<DialogAdLaidianBinding>){
            bindDialog.R(R.layout.dialog_ad_laidian)
            bindDialog.D(Gravity.CENTER)
            bindDialog.v(1f)
            bindDialog.C(0.2f)
            bindDialog.Q(TypedAdDialogBinder(type, bindDialog, action)::bindView)
        }
    }

    class TypedAdDialogBinder(private val type: Int,
                              private val bindDialog: CommonBindDialog<DialogAdLaidianBinding>,
                              private val action: (Boolean) -> Unit) {
        fun bindView(dialogAdLaidianBinding: DialogAdLaidianBinding, dialog: Dialog?) {

            val job = Ref.ObjectRef<Job>().apply {
                element = AdLoaderHolder.Companion.getInstance().startCountdown(4,
                    TypedLookAdClickTrigger(dialogAdLaidianBinding),
                    TypedLookAdCountdownText(dialogAdLaidianBinding)
                )
            }
            // Only 1 and 2 change the image. Any other type keeps the layout's default background.
            when(type){
                1 -> dialogAdLaidianBinding.imageView2.setImageResource(R.drawable.dialog_ad_bizhi_bg)
                2 -> dialogAdLaidianBinding.imageView2.setImageResource(R.drawable.dialog_ad_show_bg)
            }

            val preferences = bindDialog.requireActivity().getSharedPreferences("user", Context.MODE_PRIVATE)
            val show = preferences.getInt("bizhi",0)
            // After 3 recorded views under "bizhi", the watch-ad button is hidden.
            if (show>=3){
                dialogAdLaidianBinding.btnLookAd.visibility = View.GONE
            }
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
                action(true)
                dialog?.cancel()
                job.element.cancel()
                preferences.edit {
                    // Stores the count read at bind time plus one, e.g. 2 becomes 3, which hides
                    // the button the next time the dialog is bound.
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
                action(false)
                job.element.cancel()
                VipFragment.Companion.open(bindDialog, false, false)
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }

        /**
         * Clicks btnLookAd through its listener, so a triggered click counts as a view just like a
         * tap.
         */
        class TypedLookAdClickTrigger(private val dialogAdLaidianBinding: DialogAdLaidianBinding): () -> Unit {
            override fun invoke() {
                dialogAdLaidianBinding.btnLookAd.callOnClick()
            }
        }

        class TypedLookAdCountdownText(private val dialogAdLaidianBinding: DialogAdLaidianBinding): (Int)->Unit {
            override fun invoke(p1: Int) {
                showCountdown(p1)
            }

            fun showCountdown(p1: Int) {
                dialogAdLaidianBinding.btnLookAd.text = "观看视频 (${p1}s)"
            }
        }
    }
}
