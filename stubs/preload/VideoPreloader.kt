// Stand-in for the video preloading library: fetches each video into the app's cache folder, so a
// page plays the local copy once it is there. Fetches pause while the pager scrolls.
package preload

import android.content.Context
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

class VideoPreloader private constructor(private val context: Context) {
    private val folder = File(context.cacheDir, "video-cache").apply { mkdirs() }
    private val executor = Executors.newFixedThreadPool(2)
    private val fetches = ConcurrentHashMap<String, Future<*>>()

    @Volatile
    private var paused = false

    private fun cached(url: String) = File(folder, Integer.toHexString(url.hashCode()) + "-" + url.substringAfterLast('/'))

    fun preload(url: String?, position: Int) {
        if (url == null || cached(url).exists()) return
        fetches.computeIfAbsent(url) { executor.submit { fetch(url) } }
    }

    private fun fetch(url: String) {
        val part = File(folder, cached(url).name + ".part")
        try {
            URL(url).openStream().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        while (paused) Thread.sleep(20)
                        if (Thread.interrupted()) throw InterruptedException()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
            }
            part.renameTo(cached(url))
        } catch (e: InterruptedException) {
            // cancelled
        } finally {
            part.delete()
            fetches.remove(url)
        }
    }

    fun cancel(url: String?) {
        url?.let { fetches.remove(it)?.cancel(true) }
    }

    /** The cached file once the video is there, else the video's own address. */
    fun proxyUrl(url: String?): String? = url?.let { cached(it) }?.takeIf { it.exists() }?.path ?: url

    fun onScrolling(position: Int, backward: Boolean) {
        paused = true
    }

    fun onScrollSettled(position: Int, backward: Boolean) {
        paused = false
    }

    companion object {
        private var instance: VideoPreloader? = null

        fun of(context: Context): VideoPreloader = instance?.takeIf { it.context === context.applicationContext }
            ?: VideoPreloader(context.applicationContext).also { instance = it }
    }
}
