// Stand-in for the ahzy permission library: asks for the permissions through a headless fragment
// and runs onGranted once all are granted; on a denial it shows deniedTip and runs onDenied.
package com.ahzy.permission

import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object PermissionHelper {
    fun requestPermissions(
        fragment: Fragment,
        permissions: List<String>,
        reason: String,
        deniedTip: String,
        onDenied: () -> Unit,
        showReason: () -> Boolean,
        onGranted: () -> Unit,
    ) {
        val context = fragment.requireContext()
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) return onGranted()
        if (showReason()) Toast.makeText(context, reason, Toast.LENGTH_LONG).show()
        val asker = Asker()
        asker.onResult = { granted ->
            if (granted) onGranted() else {
                Toast.makeText(context, deniedTip, Toast.LENGTH_SHORT).show()
                onDenied()
            }
        }
        fragment.childFragmentManager.beginTransaction().add(asker, "permission").commitNow()
        asker.requestPermissions(permissions.toTypedArray(), 1)
    }

    class Asker : Fragment() {
        var onResult: (Boolean) -> Unit = {}

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            parentFragmentManager.beginTransaction().remove(this).commit()
            onResult(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        }
    }
}
