/*
 * Provides one shared AdLoaderHolder whose countdowns run as coroutines on the main dispatcher.
 */
package com.zennono.callsonmobilephones.util

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AdLoaderHolder private constructor() {
    /** Ticks seconds..1 on the main thread, a second apart, then calls onFinish; cancel the job to stop it. */
    fun startCountdown(seconds: Int, onFinish: () -> Unit, onTick: (Int) -> Unit): Job = MainScope().launch {
        // Each call starts its own MainScope, so the jobs are independent. With 3, ticks come as
        // 3, 2, 1 and onFinish runs about 3 s in; 0 or less skips the ticks and finishes at once.
        for (second in seconds downTo 1) {
            onTick(second)
            delay(1000)
        }
        onFinish()
    }

    companion object {
        private val holder = AdLoaderHolder()

        fun getInstance() = holder
    }
}
