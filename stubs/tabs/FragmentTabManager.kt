// Stand-in for the tab library's fragment tabs: builds one tab per entry of the app's tab_fragments
// array, labelled from tab_titles with the tab_indicator layout, and shows the selected tab's
// fragment in the TabHost's tab content.
package tabs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TabHost
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tab.TabManager

class FragmentTabManager(
    private val tabHost: TabHost,
    private val fragmentManager: FragmentManager,
    private val context: Context,
) {
    private lateinit var classes: Array<String>
    private lateinit var fragments: Array<Fragment?>
    private var onTabChanged: (String?) -> Unit = {}

    fun setup() {
        val res = context.resources
        fun id(name: String, type: String) = res.getIdentifier(name, type, context.packageName)
        classes = res.getStringArray(id("tab_fragments", "array"))
        fragments = arrayOfNulls(classes.size)
        val titles = res.getStringArray(id("tab_titles", "array"))
        tabHost.setup()
        tabHost.setOnTabChangedListener { tabId ->
            show(tabId.toInt())
            onTabChanged(tabId)
        }
        classes.indices.forEach { index ->
            val indicator = LayoutInflater.from(context).inflate(id("tab_indicator", "layout"), tabHost.tabWidget, false)
            indicator.findViewById<TextView>(id("ivTabIcon", "id")).text = titles[index]
            tabHost.addTab(tabHost.newTabSpec("$index").setIndicator(indicator).setContent { View(context) })
        }
    }

    private fun show(index: Int) {
        val transaction = fragmentManager.beginTransaction()
        fragments.filterNotNull().forEach { transaction.hide(it) }
        val fragment = fragments[index] ?: fragmentManager.fragmentFactory.instantiate(context.classLoader, classes[index]).also {
            fragments[index] = it
            transaction.add(android.R.id.tabcontent, it, "tab$index")
        }
        transaction.show(fragment).commitNowAllowingStateLoss()
    }

    fun setOnTabChangedListener(listener: (String?) -> Unit) {
        onTabChanged = listener
    }

    /** The listener hears a tap before the tab switches, so it can tell a tap on the selected tab. */
    fun setOnTabClickListener(listener: TabManager.OnTabClickListener) {
        for (index in 0 until tabHost.tabWidget.tabCount) {
            tabHost.tabWidget.getChildTabViewAt(index).setOnClickListener { view ->
                listener.onTabClick(view, index)
                selectTab(index)
            }
        }
    }

    fun selectTab(index: Int) {
        tabHost.currentTab = index
    }
}
