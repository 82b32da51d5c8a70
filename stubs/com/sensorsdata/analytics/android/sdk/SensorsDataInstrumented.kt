// Stand-in for the analytics SDK's marker of methods it instruments.
package com.sensorsdata.analytics.android.sdk

annotation class SensorsDataInstrumented
