/*
 * Downloads the item's URL into the public DCIM folder. The file name comes from the view model's
 * fileNameFromUrl, and a MediaScanAndMarkDownloaded callback is handed to the view model's
 * download.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

import android.os.Environment
import com.zennono.callsonmobilephones.data.bean.LiveWallpaperData

class DownloadWallpaperAction(
    private val item: LiveWallpaperData,
    private val fragment: LiveWallpaperFragment,
) : Function0<Unit> {
    override fun invoke() {
        val destFileDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath + "/"
        val destFileName = item.url?.let { fragment.viewModel().fileNameFromUrl(it) }
        // A null URL, or a null name from fileNameFromUrl, skips the download with no feedback.
        if (destFileName != null) {
            fragment.viewModel().download(item.url, destFileDir, destFileName, true, MediaScanAndMarkDownloaded(fragment, destFileDir, destFileName, item))
        }
    }
}
