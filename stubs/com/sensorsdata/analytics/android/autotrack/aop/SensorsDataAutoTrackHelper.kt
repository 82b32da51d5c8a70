// Stand-in for the analytics SDK's click tracker: analytics are not part of this program, so a
// click is only written to the log.
package com.sensorsdata.analytics.android.autotrack.aop

import android.view.View
import logging.Logger

object SensorsDataAutoTrackHelper {
    fun trackViewOnClick(view: View) = Logger.debug("click ${view.id}")
}
