// Stand-in for the auto-permission library's monitor: reads from the system settings whether an
// accessibility service of this application is enabled.
package com.hg.auto_permission.server

import android.app.ActivityThread
import android.provider.Settings

object AccessibilityServiceMonitor {
    var isEnabled = false
        private set

    fun refreshState() {
        val app = ActivityThread.currentApplication()
        val services = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        isEnabled = services.orEmpty().split(':').any { it.startsWith(app.packageName + "/") }
    }
}
