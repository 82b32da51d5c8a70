/*
 * Reads the countdown Job through the Ref at call time, so it cancels whichever job was stored
 * there after construction; a null job or dialog is skipped.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

import android.app.Dialog
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/** Runs once the ad was watched: stops the countdown and closes the dialog. */
class LookAdCallback(
    private val countdown: Ref.ObjectRef<Job?>,
    private val dialog: Dialog?,
    private val fragment: LiveWallpaperFragment,
) : () -> Unit {
    override fun invoke() {
        countdown.element?.cancel()
        dialog?.dismiss()
    }
}
