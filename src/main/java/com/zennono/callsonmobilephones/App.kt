/*
 * Starts Koin once when the process starts, giving it the application context and a module that
 * builds a HomeTabViewModel whenever a screen asks Koin for one.
 */
package com.zennono.callsonmobilephones

import android.app.Application
import com.zennono.callsonmobilephones.module.home.HomeTabViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(module { viewModel { HomeTabViewModel() } })
        }
    }
}
