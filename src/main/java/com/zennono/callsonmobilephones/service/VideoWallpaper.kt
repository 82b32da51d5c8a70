/*
 * Each engine creates its own MediaPlayer when its surface appears and releases it when the
 * surface goes away. The companion fields are read at surface creation, so they must be set before
 * the surface is made; later changes reach only surfaces created after them.
 */
package com.zennono.callsonmobilephones.service

import android.media.MediaPlayer
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

/** Live wallpaper that plays [videoPath] on the wallpaper's surface, looping, muted when [isSilent]. */
class VideoWallpaper : WallpaperService() {
    companion object {
        var isSilent = false
        var videoPath: String? = null
    }

    override fun onCreateEngine(): Engine = VideoEngine()

    inner class VideoEngine : Engine() {
        var player: MediaPlayer? = null

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            player = MediaPlayer().apply {
                setSurface(holder.surface)
                setDataSource(videoPath)
                isLooping = true
                if (isSilent) setVolume(0f, 0f)
                // Calling start before asynchronous preparation completes would be an illegal
                // state, so start waits for this callback.
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            // Releasing here stops playback and frees the decoder for each surface that is
            // destroyed.
            player?.release()
            player = null
        }
    }
}
