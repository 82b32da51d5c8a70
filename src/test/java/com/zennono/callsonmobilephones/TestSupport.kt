/*
 * Base class for Robolectric tests of HomeTabActivity. launch builds and starts the activity and
 * records its controller, idle and until advance the paused main looper, and dialog finds a shown
 * dialog by its binding type. After each test, reset tears down every launched activity and clears
 * process-wide state, so one test does not leak into the next.
 */
package com.zennono.callsonmobilephones

import android.content.Intent
import android.os.Looper
import android.widget.TabHost
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.FragmentActivity
import com.ahzy.common.util.AdStatus
import com.rainy.dialog.CommonBindDialog
import com.zennono.callsonmobilephones.module.home.HomeTabActivity
import org.junit.After
import org.junit.Assert.fail
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup
import java.util.concurrent.TimeUnit

/** Robolectric's own TabHost shadow fakes the widget; these let the real one run. */
@Implements(TabHost::class)
class RealTabHost : ShadowViewGroup()

@Implements(TabHost.TabSpec::class)
class RealTabSpec

abstract class AppTest {
    val launched = mutableListOf<ActivityController<HomeTabActivity>>()

    @After
    fun reset() {
        launched.forEach { it.pause().stop().destroy() }
        stopKoin()
        AdStatus.adFree = false
    }

    fun launch(intent: Intent? = null): HomeTabActivity =
        Robolectric.buildActivity(HomeTabActivity::class.java, intent).setup().also { launched += it }.get().also { idle() }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

    /**
     * It tries the condition up to 500 times, each miss advancing the looper 10 ms and sleeping 10
     * ms for background threads, and fails after about 5 s of real sleeping.
     */
    fun until(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            idle(10)
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    /** The shown dialog bound to [B], or null. */
    inline fun <reified B : ViewDataBinding> FragmentActivity.dialog(): B? =
        supportFragmentManager.fragments.filterIsInstance<CommonBindDialog<*>>().filter { it.isAdded }
            .map { it.binding }.filterIsInstance<B>().lastOrNull()
}
