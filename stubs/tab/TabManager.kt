// Stand-in for the tab library's common interface.
package tab

import android.view.View

interface TabManager {
    interface OnTabClickListener {
        fun onTabClick(view: View?, index: Int)
    }
}
