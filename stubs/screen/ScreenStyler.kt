// Stand-in for the screen styling library: a light, see-through status bar over the activity.
package screen

import android.app.Activity
import android.graphics.Color
import android.view.View

object ScreenStyler {
    fun applyTo(activity: Activity) {
        activity.window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
