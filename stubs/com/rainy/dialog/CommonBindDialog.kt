// Stand-in for the rainy dialog library: a DialogFragment that inflates its layout into the
// layout's binding, hands both to onBindView and applies gravity, size, dim and cancel settings.
package com.rainy.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

fun <T : ViewDataBinding> bindDialog(block: CommonBindDialog<T>.() -> Unit) = CommonBindDialog<T>().apply(block)

class CommonBindDialog<T : ViewDataBinding> : DialogFragment() {
    private var layoutId = 0
    private var gravity = Gravity.CENTER
    private var widthPercent = 0f
    private var heightPercent = 0f
    private var dimAmount = 0.5f
    private var outsideCancelable = true
    private var bind: (T, Dialog?) -> Unit = { _, _ -> }
    lateinit var binding: T

    fun setLayout(layoutId: Int) { this.layoutId = layoutId }
    fun setGravity(gravity: Int) { this.gravity = gravity }
    fun setWidthPercent(percent: Float) { widthPercent = percent }
    fun setHeightPercent(percent: Float) { heightPercent = percent }
    fun setDimAmount(dimAmount: Float) { this.dimAmount = dimAmount }
    fun setBackCancelable(cancelable: Boolean) { isCancelable = cancelable }
    fun setOutsideCancelable(cancelable: Boolean) { outsideCancelable = cancelable }
    fun applyWindowStyle() = setStyle(STYLE_NO_FRAME, 0)
    fun onBindView(bind: (T, Dialog?) -> Unit) { this.bind = bind }

    fun show(activity: FragmentActivity) = show(activity.supportFragmentManager, null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, layoutId, container)
        bind(binding, dialog)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(outsideCancelable && isCancelable)
        val screen = resources.displayMetrics
        dialog?.window?.run {
            setGravity(gravity)
            setDimAmount(dimAmount)
            setLayout(
                if (widthPercent > 0) (screen.widthPixels * widthPercent).toInt() else WindowManager.LayoutParams.WRAP_CONTENT,
                if (heightPercent > 0) (screen.heightPixels * heightPercent).toInt() else WindowManager.LayoutParams.WRAP_CONTENT,
            )
        }
    }
}
