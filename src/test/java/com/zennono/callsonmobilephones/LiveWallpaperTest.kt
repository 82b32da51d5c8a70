/*
 * These Robolectric tests cover the wallpaper tab, backed by a local WallpaperServer that serves
 * files from stubs/data. Setup points the app at the server through the "settings" preferences and
 * launches ad-free so that no launch prompts appear. It then turns ad-free off, so wallpaper
 * actions go through the ad dialogs, opens tab 1 and waits until the view model has a current
 * item. page() clicks a button on the pager page currently on screen, so the page's own click
 * listener handles it.
 */
package com.zennono.callsonmobilephones

import android.Manifest
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.SurfaceView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ahzy.common.util.AdStatus
import com.rainy.dialog.bindDialog
import com.zennono.callsonmobilephones.databinding.DialogAdLaidianBinding
import com.zennono.callsonmobilephones.databinding.DialogHomeBinding
import com.zennono.callsonmobilephones.databinding.DialogLiveWallpaperSetLayoutBinding
import com.zennono.callsonmobilephones.databinding.DialogNewRingBinding
import com.zennono.callsonmobilephones.module.home.HomeTabActivity
import com.zennono.callsonmobilephones.module.live_wallpaper.LiveWallpaperFragment
import com.zennono.callsonmobilephones.module.live_wallpaper.LiveWallpaperViewModel
import com.zennono.callsonmobilephones.service.VideoWallpaper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import preload.VideoPreloader
import server.WallpaperServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LiveWallpaperTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Serves the stub wallpaper list and its video files; it is started before each test and
     * stopped after it.
     */
    private val server = WallpaperServer(File("stubs/data"))
    private lateinit var activity: HomeTabActivity
    private lateinit var fragment: LiveWallpaperFragment
    /**
     * Where a download is expected to land: wallpaper01.mp4 in the public DCIM folder.
     */
    private val album get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "wallpaper01.mp4")

    @Before
    fun openWallpaperTab() {
        server.start()
        // commit writes synchronously, so the server URL is stored before the activity starts.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("wallpaper_server", server.url).commit()
        // Ad-free only during launch keeps the launch promo and VIP prompts away; once it is off,
        // the normal ad flows apply to the wallpaper buttons.
        AdStatus.adFree = true
        activity = launch()
        AdStatus.adFree = false
        activity.viewBinding.tabhost.tabWidget.getChildTabViewAt(1).performClick()
        fragment = activity.supportFragmentManager.findFragmentByTag("tab1") as LiveWallpaperFragment
        // Blocks until the first page is loaded and selected.
        until { fragment.viewModel().currentData().value != null }
    }

    @After
    fun stopServer() = server.stop()

    /**
     * ViewPager2's first child is its RecyclerView. The holder at currentPosition() is the page on
     * screen, and the given button on that page is clicked.
     */
    private fun page(button: Int) = (fragment.binding().viewPager2.getChildAt(0) as RecyclerView)
        .findViewHolderForAdapterPosition(fragment.currentPosition())!!.itemView.findViewById<View>(button).performClick()

    /**
     * Grants both storage permissions up front, so a download does not stop at a permission
     * request.
     */
    private fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun pagerPlaysTheSelectedPageAndLoadsMoreUntilTheServerHasNoMore() {
        val model = fragment.viewModel()
        // The first load yields 10 items and selects the first one.
        assertEquals(10, model.items().size)
        assertEquals(model.items()[0], model.currentData().value)
        val preloader = VideoPreloader.of(app)
        // Waits until the preloader has cached the first video, which shows as its proxy URL
        // pointing into the cache dir.
        until { preloader.proxyUrl(model.items()[0].url)!!.startsWith(app.cacheDir.path) }
        fragment.binding().viewPager2.setCurrentItem(1, false)
        until { model.currentData().value == model.items()[1] }
        idle()
        val video = shadowOf(model.videoViews()[1])
        // Page 1's VideoView plays the preloader's proxy URL rather than the raw server URL.
        assertEquals(preloader.proxyUrl(model.items()[1].url), video.videoPath)
        // Trace: reaching index 7 of 10 loads 2 more items, making 12, with loadTag still null.
        // Reaching index 9 of 12 loads again, gets nothing, sets loadTag to true and leaves 12
        // items.
        fragment.binding().viewPager2.setCurrentItem(7, false)
        until { model.items().size == 12 }
        assertNull(model.loadTag)
        fragment.binding().viewPager2.setCurrentItem(9, false)
        until { model.loadTag == true }
        assertEquals(12, model.items().size)
    }

    @Test
    fun watchedAdDownloadsIntoTheAlbumAndKeepsTheState() {
        grantStorage()
        page(R.id.btnDownload)
        idle()
        // Downloading first shows the ad prompt with the dialog_ad_bizhi_bg image.
        val dialog = activity.dialog<DialogAdLaidianBinding>()!!
        assertEquals(R.drawable.dialog_ad_bizhi_bg, shadowOf(dialog.imageView2.drawable).createdFromResId)
        // Watching the ad downloads the video. The item is marked downloaded, the album copy
        // matches the stub file's length, a media scan broadcast is sent, and the "bizhi" count in
        // "user" becomes 1.
        dialog.btnLookAd.performClick()
        until { fragment.viewModel().items()[0].downloadStatus.get() }
        assertEquals(File("stubs/data/wallpaper01.mp4").length(), album.length())
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).broadcastIntents.last().action)
        assertEquals(1, app.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("bizhi", 0))

        // A fresh view model loading the first page still marks item 0 as downloaded, so the state
        // outlives the view model instance.
        val reloaded = LiveWallpaperViewModel(app)
        reloaded.loadMore("10") {}
        until { reloaded.items().isNotEmpty() }
        assertTrue(reloaded.items()[0].downloadStatus.get())
    }

    @Test
    fun deniedPermissionDownloadsNothing() {
        page(R.id.btnDownload)
        idle()
        activity.dialog<DialogAdLaidianBinding>()!!.btnLookAd.performClick()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        // Denies both requested permissions; the toast text is compared literally.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals("未获得权限无法下载动态壁纸", ShadowToast.getTextOfLatestToast())
        // Sleeps briefly and idles again, so any background download would have had time to write;
        // the album file must still be absent.
        Thread.sleep(200)
        idle()
        assertFalse(album.exists())
    }

    @Test
    fun vipPathDownloadsOnlyForVip() {
        grantStorage()
        page(R.id.btnDownload)
        idle()
        // With ad-free off, the VIP button opens the VIP page and nothing is downloaded.
        activity.dialog<DialogAdLaidianBinding>()!!.btnVip.performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("vip") != null)
        Thread.sleep(200)
        idle()
        assertFalse(album.exists())

        // With ad-free on, the same button lets the download go through to the album.
        AdStatus.adFree = true
        page(R.id.btnDownload)
        idle()
        activity.dialog<DialogAdLaidianBinding>()!!.btnVip.performClick()
        until { album.exists() }
    }

    @Test
    fun setWallpaperDialogPicksSoundOrSilenceAndOpensTheChooser() {
        // The expected videoPath is the video's file name under filesDir.
        val file = File(app.filesDir, "wallpaper01.mp4").path
        // Sound sets isSilent to false and silence sets it to true. Either choice opens the system
        // live-wallpaper chooser for VideoWallpaper and closes the dialog.
        for ((button, silent) in listOf(R.id.dialogLiveWallpaperSetSonicIc to false, R.id.dialogLiveWallpaperSetSilentIc to true)) {
            page(R.id.btnSetWallpaper)
            until { activity.dialog<DialogLiveWallpaperSetLayoutBinding>() != null }
            activity.dialog<DialogLiveWallpaperSetLayoutBinding>()!!.root.findViewById<View>(button).performClick()
            idle()
            assertEquals(silent, VideoWallpaper.isSilent)
            assertEquals(file, VideoWallpaper.videoPath)
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.action)
            assertEquals(ComponentName(activity, VideoWallpaper::class.java),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
            assertNull(activity.dialog<DialogLiveWallpaperSetLayoutBinding>())
        }
        // The third option closes the dialog without starting any activity.
        page(R.id.btnSetWallpaper)
        until { activity.dialog<DialogLiveWallpaperSetLayoutBinding>() != null }
        activity.dialog<DialogLiveWallpaperSetLayoutBinding>()!!.dialogWallpaperSetOther.performClick()
        idle()
        assertNull(activity.dialog<DialogLiveWallpaperSetLayoutBinding>())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun videoWallpaperLoopsTheVideoMutedWhenSilent() {
        VideoWallpaper.videoPath = "/videos/a.mp4"
        VideoWallpaper.isSilent = true
        // Registers 1000 ms of media with no preparation delay for the path, so the shadow player
        // can load it and one idle finishes prepareAsync.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/videos/a.mp4"), ShadowMediaPlayer.MediaInfo(1000, 0))
        val engine = Robolectric.setupService(VideoWallpaper::class.java).onCreateEngine() as VideoWallpaper.VideoEngine
        val holder = SurfaceView(app).holder
        // Called directly, since no real surface lifecycle drives the engine in the test.
        engine.onSurfaceCreated(holder)
        idle()
        val player = shadowOf(engine.player)
        assertTrue(engine.player!!.isPlaying)
        assertTrue(engine.player!!.isLooping)
        // Silent mode sets both channels to volume 0; the left channel is checked.
        assertEquals(0f, player.leftVolume)
        engine.onSurfaceDestroyed(holder)
        // Destroying the surface releases the player and clears the field.
        assertNull(engine.player)
    }

    @Test
    fun callShowStoresThePathAfterTheAd() {
        // Call show goes through the ad prompt. After watching, "call_show_path" in
        // "call_show_file" points to the copy in filesDir and that file exists. The item's
        // ringStatus is also set, and a "ring:" flag keyed by the item's URL is saved in
        // "wallpapers".
        page(R.id.btnCallShow)
        idle()
        activity.dialog<DialogAdLaidianBinding>()!!.btnLookAd.performClick()
        until { ShadowToast.getTextOfLatestToast() == "来电秀设置成功" }
        val path = app.getSharedPreferences("call_show_file", Context.MODE_PRIVATE).getString("call_show_path", null)
        assertEquals(File(app.filesDir, "wallpaper01.mp4").path, path)
        assertTrue(File(path!!).exists())
        assertTrue(fragment.viewModel().items()[0].ringStatus.get())
        assertTrue(app.getSharedPreferences("wallpapers", Context.MODE_PRIVATE).getBoolean("ring:${fragment.viewModel().items()[0].url}", false))
    }

    @Test
    fun adPromptsCountViewsPressThemselvesAndOpenVip() {
        val actions = mutableListOf<Boolean>()
        val counts = app.getSharedPreferences("user", Context.MODE_PRIVATE)
        // Seeds the "show" count at 2. The first prompt displays "1" in textView6 and counts down
        // from 4 s. It then presses itself, passes true to the action, raises "show" to 3 and
        // closes.
        counts.edit().putInt("show", 2).commit()
        fun show() {
            bindDialog(LiveWallpaperViewModel.AdDialogConfigurerPlain { actions += it }::configureDialog).show(activity)
            idle()
        }
        show()
        val dialog = activity.dialog<DialogAdLaidianBinding>()!!
        assertEquals("1", dialog.textView6.text)
        assertEquals("观看视频 (4s)", dialog.btnLookAd.text)
        idle(4_000)
        assertEquals(listOf(true), actions)
        assertEquals(3, counts.getInt("show", 0))
        assertNull(activity.dialog<DialogAdLaidianBinding>())

        show()
        // With "show" at 3, the watch button is hidden, nothing fires within 5 s, and the count
        // stays at 3.
        assertEquals(View.GONE, activity.dialog<DialogAdLaidianBinding>()!!.btnLookAd.visibility)
        idle(5_000)
        assertEquals(listOf(true), actions)
        assertEquals(3, counts.getInt("show", 0))
        activity.dialog<DialogAdLaidianBinding>()!!.ivClose.performClick()
        idle()
        show()
        // The VIP button passes false to the action, because ad-free is off, and opens the VIP
        // page.
        activity.dialog<DialogAdLaidianBinding>()!!.btnVip.performClick()
        idle()
        assertEquals(listOf(true, false), actions)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("vip") != null)

        counts.edit().putInt("bizhi", 3).commit()
        // With "bizhi" at 3, AdDialogConfigurer(2) shows dialog_ad_show_bg, never runs the action
        // within 5 s and leaves the count unchanged.
        bindDialog(LiveWallpaperViewModel.AdDialogConfigurer(2) { actions += it }::configureDialog).show(activity)
        idle()
        assertEquals(R.drawable.dialog_ad_show_bg, shadowOf(activity.dialog<DialogAdLaidianBinding>()!!.imageView2.drawable).createdFromResId)
        idle(5_000)
        assertEquals(listOf(true, false), actions)
        assertEquals(3, counts.getInt("bizhi", 0))
    }

    @Test
    fun fragmentRingAndLaidianDialogsWork() {
        bindDialog<DialogNewRingBinding> {
            setLayout(R.layout.dialog_new_ring)
            // The fragment's AdDialogBinder puts one banner in adContainer and starts the label at
            // 4 s; pressing the watch button closes the dialog.
            onBindView(LiveWallpaperFragment.AdDialogBinder(this, fragment))
        }.show(activity)
        idle()
        val ring = activity.dialog<DialogNewRingBinding>()!!
        assertEquals(1, ring.adContainer.childCount)
        assertEquals("观看视频 (4s)", ring.btnLookAd.text)
        ring.btnLookAd.performClick()
        idle()
        assertNull(activity.dialog<DialogNewRingBinding>())

        // LaidianDialogConfigurator shows a full-width dialog that closes when llDialog is tapped.
        bindDialog(LiveWallpaperFragment.LaidianDialogConfigurator).show(activity)
        idle()
        val laidian = activity.dialog<DialogHomeBinding>()!!
        assertEquals(app.resources.displayMetrics.widthPixels, laidian.root.rootView.layoutParams.width)
        laidian.llDialog.performClick()
        idle()
        assertNull(activity.dialog<DialogHomeBinding>())
    }
}
