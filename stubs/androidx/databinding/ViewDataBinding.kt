// Stand-in for androidx.databinding's runtime, which no registry serves: a binding holds the root
// of its inflated layout, and the app's hand-written bindings look up their views from it.
package androidx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding(val root: View) {
    var lifecycleOwner: LifecycleOwner? = null

    /** Sets a layout variable; false when the layout has no variable with this id. */
    open fun setVariable(variableId: Int, value: Any?): Boolean = false
}

class ObservableBoolean(private var value: Boolean = false) {
    fun get() = value
    /**
     * Unlike the ObservableBoolean of androidx.databinding, set notifies no callbacks, since this
     * stub keeps none.
     */
    fun set(value: Boolean) {
        this.value = value
    }
}

object DataBindingUtil {
    /** Inflates a layout into its binding, found by name as data binding names it: dialog_home gives DialogHomeBinding. */
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewDataBinding> inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?): T {
        val context = inflater.context
        val name = context.resources.getResourceEntryName(layoutId).split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) }
        return Class.forName("${context.packageName}.databinding.${name}Binding").getConstructor(View::class.java)
            .newInstance(inflater.inflate(layoutId, parent, false)) as T
    }
}
