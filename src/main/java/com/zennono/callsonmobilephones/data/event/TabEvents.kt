package com.zennono.callsonmobilephones.data.event

/** Asks the home screen to switch to the tab at [index]. */
data class ChangeTabEvent(val index: Int)

/** The tab at [index] was tapped while it was already selected. */
data class TabDoubleClickEvent(val index: Int)
