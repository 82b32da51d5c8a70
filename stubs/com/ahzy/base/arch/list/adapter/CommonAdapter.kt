// Stand-in for the ahzy list library's adapter: one data-bound view per item, with the item and the
// listener set as the layout variables whose ids it is given.
package com.ahzy.base.arch.list.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.ahzy.base.arch.list.ItemCallbackWithData

class BaseViewHolder<B : ViewDataBinding>(private val binding: B) : RecyclerView.ViewHolder(binding.root) {
    fun vdb() = binding
}

abstract class CommonAdapter<T>(
    private val items: ItemCallbackWithData<T>,
    private val itemVariableId: Int,
    private val listenerVariableId: Int,
    private val pageListener: Any? = null,
    @Suppress("UNUSED_PARAMETER") videoViews: Map<Int, Any?> = emptyMap(),
) : RecyclerView.Adapter<BaseViewHolder<ViewDataBinding>>() {
    init {
        items.adapter = this
    }

    abstract fun getItemLayoutId(viewType: Int): Int

    override fun getItemCount() = items.data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BaseViewHolder(DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(parent.context), getItemLayoutId(viewType), parent))

    override fun onBindViewHolder(holder: BaseViewHolder<ViewDataBinding>, position: Int) {
        holder.vdb().setVariable(itemVariableId, items.data[position])
        holder.vdb().setVariable(listenerVariableId, pageListener)
    }
}
