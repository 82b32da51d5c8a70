/*
 * Reads currentPosition() on every click, not once at construction, and passes it together with
 * the clicked view to a new ItemClickAction.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

import android.view.View

/** The pages' click listener: a button belongs to the page on screen. */
class ItemClickHandler(private val fragment: LiveWallpaperFragment) : View.OnClickListener {
    override fun onClick(view: View) = LiveWallpaperFragment.ItemClickAction(fragment, view, fragment.currentPosition())()
}
