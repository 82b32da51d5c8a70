/*
 * Given the directory and name the download was started with, it rebuilds the file path and
 * broadcasts a media-scan request for that path. It then flags the wallpaper item as downloaded,
 * first on the item itself and then through the view model's markDownloaded.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

import android.content.Intent
import android.net.Uri
import com.zennono.callsonmobilephones.data.bean.LiveWallpaperData
import java.io.File

// 下载的文件，添加到资源库，以免图库搜索不到
class MediaScanAndMarkDownloaded(
    private val fragment: LiveWallpaperFragment,
    private val destFileDir: String,
    private val destFileName: String,
    private val item: LiveWallpaperData,
) : Function0<Unit> {
    override fun invoke() {
        // Plain concatenation, so destFileDir must end in a separator, e.g. "DCIM/" + "a.mp4"
        // gives "DCIM/a.mp4".
        val file = File(destFileDir + destFileName)
        val uri = Uri.fromFile(file)
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = uri
        // requireContext throws if the fragment is no longer attached when this callback runs, and
        // then neither status update below happens.
        fragment.requireContext().sendBroadcast(intent)

        // The item is flagged in place before the view model is told, so both see the same state.
        item.downloadStatus.set(true)
        fragment.viewModel().markDownloaded(item)
    }
}
