// Stand-in for the ahzy base library's IntentStarter: starts an activity from a context or a fragment.
package com.ahzy.base.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment

class IntentStarter private constructor(private val context: Context) {
    private var flags = 0

    fun withFlags(flags: Int) = apply { this.flags = flags }

    /** Outside an activity the new activity needs a task of its own. */
    fun startActivity(activity: Class<*>) = context.startActivity(
        Intent(context, activity).addFlags(if (context is Activity) flags else flags or Intent.FLAG_ACTIVITY_NEW_TASK)
    )

    companion object {
        fun from(any: Any) = IntentStarter(if (any is Fragment) any.requireContext() else any as Context)
    }
}
