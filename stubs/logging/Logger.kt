// Stand-in for the logging library: writes to the Android log.
package logging

import android.util.Log

object Logger {
    fun debug(message: String) = Log.d("App", message)
}
