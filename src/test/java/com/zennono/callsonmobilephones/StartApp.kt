/*
 * The server's address is written to the "settings" preferences with commit() before launch(), so
 * it is stored before HomeTabActivity is created. The nested show prints the tab bar and every
 * added dialog. The test prints the start screen, dismisses its dialogs and taps the second tab.
 * It then waits through until for that tab's view model to hold data, lists the pages and draws
 * the decor view into a PNG.
 */
package com.zennono.callsonmobilephones

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.rainy.dialog.CommonBindDialog
import com.zennono.callsonmobilephones.module.live_wallpaper.LiveWallpaperFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import server.WallpaperServer
import java.io.File

/**
 * The app's start (see README): Robolectric hosts the app and launches HomeTabActivity, the
 * wallpaper server stand-in serves stubs/data on loopback, and the screen is printed and saved
 * as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        // The server is bound to a port the system picks, and start() returns the same server, so
        // url is read after it is bound.
        val server = WallpaperServer(File("stubs/data")).start()
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("wallpaper_server", server.url).commit()
        val activity = launch()
        val tabs = activity.viewBinding.tabhost
        fun show(title: String) {
            println("== $title")
            // The selected tab is printed in brackets: with three tabs and index 1 current, the
            // line reads "a | [b] | c".
            println("tabs: " + (0 until tabs.tabWidget.tabCount).joinToString(" | ") { index ->
                val label = tabs.tabWidget.getChildTabViewAt(index).findViewById<TextView>(R.id.ivTabIcon).text
                if (index == tabs.currentTab) "[$label]" else "$label"
            })
            activity.supportFragmentManager.fragments.filterIsInstance<CommonBindDialog<*>>().filter { it.isAdded }
                .forEach { println("dialog: ${it.binding.javaClass.simpleName}") }
        }
        show("home screen")
        activity.supportFragmentManager.fragments.filterIsInstance<CommonBindDialog<*>>().forEach { it.dismiss() }
        // FragmentTabManager.show adds the fragment of tab index 1 under the tag "tab1", which the
        // cast below relies on.
        tabs.tabWidget.getChildTabViewAt(1).performClick()
        val model = (activity.supportFragmentManager.findFragmentByTag("tab1") as LiveWallpaperFragment).viewModel()
        until { model.currentData().value != null }
        show("wallpaper tab")
        model.items().forEachIndexed { index, item -> println("page $index: ${item.url}" + if (index == 0) " (playing)" else "") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 is ignored.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
        server.stop()
    }
}
