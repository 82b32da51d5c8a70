/*
 * This is the base for pages built from a data-binding layout and a view model. onCreateView must
 * run before binding() is called, because the lateinit field throws until then. The view model is
 * created lazily on the first viewModel() call, so that call also needs the fragment to be
 * attached to an activity.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

/**
 * Inflates getLayoutId() into its binding and gives the page the view model of the first type
 * argument: the activity's one when isUseSharedViewModel, else its own.
 */
abstract class BaseFragment<VM : ViewModel, B : ViewDataBinding> : Fragment() {
    private lateinit var binding: B

    private val viewModel: VM by lazy {
        @Suppress("UNCHECKED_CAST")
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        val factory = ViewModelProvider.AndroidViewModelFactory(requireActivity().application)
        // When shared, every fragment of that activity asking for the same type gets one instance;
        // otherwise each fragment gets its own.
        ViewModelProvider(if (isUseSharedViewModel) requireActivity() else this, factory).get(type)
    }

    abstract fun getLayoutId(): Int

    open val isUseSharedViewModel: Boolean
        get() = false

    fun viewModel() = viewModel

    fun binding() = binding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container)
        return binding.root
    }
}
