// Stand-in for the rainy utils' preference files: each name is a SharedPreferences file of the
// running application.
package com.rainy.utils

import android.app.ActivityThread
import android.content.Context

open class PreferenceFile(name: String) {
    protected val preferences = ActivityThread.currentApplication().getSharedPreferences(name, Context.MODE_PRIVATE)!!

    fun put(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}

class PreferenceStore(name: String) : PreferenceFile(name) {
    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()
}
