/*
 * Holds a video URL and two observable flags that data-bound views follow; both flags start false
 * until something sets them.
 */
package com.zennono.callsonmobilephones.data.bean

import androidx.databinding.ObservableBoolean

/** One wallpaper from the server: its video, and whether it was downloaded or set as call show. */
class LiveWallpaperData(val url: String?) {
    val downloadStatus = ObservableBoolean()
    val ringStatus = ObservableBoolean()
}
