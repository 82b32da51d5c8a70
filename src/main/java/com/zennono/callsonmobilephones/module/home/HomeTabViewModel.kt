/*
 * Relays EventBus ChangeTabEvent posts to whichever PageListener is set, for as long as the view
 * model lives. It registers when it is constructed and unregisters when it is cleared.
 */
package com.zennono.callsonmobilephones.module.home

import androidx.lifecycle.ViewModel
import com.zennono.callsonmobilephones.data.event.ChangeTabEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/** Hears ChangeTabEvent and hands the tab to the page listener. */
class HomeTabViewModel : ViewModel() {
    interface PageListener {
        fun onPageSelected(position: Int)
    }

    var pageListener: PageListener? = null

    init {
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onChangeTab(event: ChangeTabEvent) {
        // With no listener set, the event is simply dropped.
        pageListener?.onPageSelected(event.index)
    }

    override fun onCleared() = EventBus.getDefault().unregister(this)
}
