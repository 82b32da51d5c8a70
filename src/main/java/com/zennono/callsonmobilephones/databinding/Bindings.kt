/*
 * These ViewDataBinding subclasses look up each named view once, in the constructor, with
 * findViewById on the root they are given. Every field has a non-null type, so a layout that lacks
 * one of these ids makes construction throw at once instead of failing on first use. Most dialog
 * bindings expose their buttons and containers as plain fields, and the caller wires them up. The
 * wallpaper page and the youth dialog take their click listeners through methods instead.
 */
package com.zennono.callsonmobilephones.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TabHost
import android.widget.TextView
import android.widget.VideoView
import androidx.databinding.ViewDataBinding
import androidx.viewpager2.widget.ViewPager2
import com.zennono.callsonmobilephones.R

class FragmentTabHomeBinding(root: View) : ViewDataBinding(root) {
    /**
     * Callers reach the individual tab views through this TabHost's tabWidget.
     */
    val tabhost: TabHost = root.findViewById(R.id.tabhost)
}

class FragmentLiveWallpaperBinding(root: View) : ViewDataBinding(root) {
    val viewPager2: ViewPager2 = root.findViewById(R.id.viewPager2)
    val loading: View = root.findViewById(R.id.loading)
}

class ItemViewpager2LiveWallpaperDetailsBinding(root: View) : ViewDataBinding(root) {
    val videoDetail: VideoView = root.findViewById(R.id.videoDetail)

    /** Variable 25 is the page's click listener, for its download, wallpaper and call-show buttons. */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Any other variable id is refused with false, and the three buttons keep their current
        // listeners.
        if (variableId != 25) return false
        // One listener serves all three buttons, so it has to tell them apart by the clicked
        // view's id.
        for (id in listOf(R.id.btnDownload, R.id.btnSetWallpaper, R.id.btnCallShow)) {
            // The nullable cast lets null through, which clears the listeners; a value of any
            // other type throws ClassCastException.
            root.findViewById<View>(id).setOnClickListener(value as View.OnClickListener?)
        }
        return true
    }
}

class DialogNewAdBinding(root: View) : ViewDataBinding(root) {
    val flBg: View = root.findViewById(R.id.flBg)
    val adContainer: ViewGroup = root.findViewById(R.id.adContainer)
    val btnClose: View = root.findViewById(R.id.btnClose)
    val btnAd: View = root.findViewById(R.id.btnAd)
}

class DialogNewRingBinding(root: View) : ViewDataBinding(root) {
    val imageView2: ImageView = root.findViewById(R.id.imageView2)
    val adContainer: ViewGroup = root.findViewById(R.id.adContainer)
    val ivClose: View = root.findViewById(R.id.ivClose)
    val btnVip: View = root.findViewById(R.id.btnVip)
    /**
     * Typed as TextView, unlike the other buttons, so callers can set and read its label.
     */
    val btnLookAd: TextView = root.findViewById(R.id.btnLookAd)
}

class DialogAdLaidianBinding(root: View) : ViewDataBinding(root) {
    val imageView2: ImageView = root.findViewById(R.id.imageView2)
    val textView6: TextView = root.findViewById(R.id.textView6)
    val ivClose: View = root.findViewById(R.id.ivClose)
    val btnVip: View = root.findViewById(R.id.btnVip)
    /**
     * Typed as TextView so its label can be changed while the dialog is shown.
     */
    val btnLookAd: TextView = root.findViewById(R.id.btnLookAd)
}

class DialogVipBinding(root: View) : ViewDataBinding(root) {
    val ivClose: View = root.findViewById(R.id.ivClose)
    val ivBtn: View = root.findViewById(R.id.ivBtn)
}

class DialogYouthLayoutBinding(root: View) : ViewDataBinding(root) {
    /**
     * Looks tvClose up on each call, so a second call replaces the earlier listener.
     */
    fun setOnClickCloseListener(listener: View.OnClickListener) = root.findViewById<View>(R.id.tvClose).setOnClickListener(listener)

    fun setOnClickOpenYouthListener(listener: View.OnClickListener) = root.findViewById<View>(R.id.tvOpen).setOnClickListener(listener)
}

class DialogHomeBinding(root: View) : ViewDataBinding(root) {
    val llDialog: View = root.findViewById(R.id.llDialog)
}

class DialogLiveWallpaperSetLayoutBinding(root: View) : ViewDataBinding(root) {
    val dialogLiveWallpaperSetSonicIc: View = root.findViewById(R.id.dialogLiveWallpaperSetSonicIc)
    val dialogLiveWallpaperSetSilentIc: View = root.findViewById(R.id.dialogLiveWallpaperSetSilentIc)
    val dialogWallpaperSetOther: View = root.findViewById(R.id.dialogWallpaperSetOther)
}
