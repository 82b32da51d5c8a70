// Stand-in for the ahzy base library's tab item: a TextView whose icons belong to this item alone,
// so tinting one tab's icon leaves the others as they are.
package com.ahzy.base.widget.tab

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class SimpleMenuItem(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        val (left, top, right, bottom) = compoundDrawables.map { it?.mutate() }
        setCompoundDrawables(left, top, right, bottom)
    }
}
