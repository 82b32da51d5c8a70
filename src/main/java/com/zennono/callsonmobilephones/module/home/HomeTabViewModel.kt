package com.zennono.callsonmobilephones.module.home

import androidx.lifecycle.ViewModel
import com.zennono.callsonmobilephones.data.event.ChangeTabEvent
import events.EventHub

/** Hears ChangeTabEvent and hands the tab to the page listener. */
class HomeTabViewModel : ViewModel() {
    interface PageListener {
        fun onPageSelected(position: Int)
    }

    var pageListener: PageListener? = null

    init {
        EventHub.getDefault().register(this, ChangeTabEvent::class.java) { pageListener?.onPageSelected(it.index) }
    }

    override fun onCleared() = EventHub.getDefault().unregister(this)
}
