// Stand-in for the ahzy common library's main activity: inflates the layout of the binding named
// by the first type argument, shows it and hands over to initView.
package com.ahzy.common.module.main

import android.os.Bundle
import android.view.Window
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import java.lang.reflect.ParameterizedType

abstract class AhzyMainActivity<B : ViewDataBinding, VM : ViewModel> : FragmentActivity(), CoroutineScope by MainScope() {
    lateinit var viewBinding: B

    open fun usesDefaultTitleBar() = true
    abstract fun initView(savedInstanceState: Bundle?)
    abstract fun getViewModel(): VM
    abstract fun getBannerAdId(): String?
    abstract fun getInterstitialAdId(): String?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!usesDefaultTitleBar()) requestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        val layout = binding.simpleName.removeSuffix("Binding").replace(Regex("(?<=.)([A-Z])"), "_$1").lowercase()
        viewBinding = DataBindingUtil.inflate(layoutInflater, resources.getIdentifier(layout, "layout", packageName), null)
        setContentView(viewBinding.root)
        initView(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}
