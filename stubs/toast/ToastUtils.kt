// Stand-in for the toast library: a short toast from a context or a fragment.
package toast

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment

object ToastUtils {
    fun showToast(owner: Any, text: String) =
        Toast.makeText(if (owner is Fragment) owner.requireContext() else owner as Context, text, Toast.LENGTH_SHORT).show()
}
