// Stand-in for the local storage library: flags kept in the app's "local_store" SharedPreferences,
// reached from a context or a fragment.
package storage

import android.content.Context
import androidx.fragment.app.Fragment

object LocalStore {
    private fun preferences(owner: Any) = (if (owner is Fragment) owner.requireContext() else owner as Context)
        .getSharedPreferences("local_store", Context.MODE_PRIVATE)

    fun getBoolean(owner: Any, key: String, default: Boolean) = preferences(owner).getBoolean(key, default)

    fun put(owner: Any, key: String, value: Boolean) = preferences(owner).edit().putBoolean(key, value).apply()
}
