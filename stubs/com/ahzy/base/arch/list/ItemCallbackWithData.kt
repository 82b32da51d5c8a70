// Stand-in for the ahzy list library's item source: the items a list shows, telling the adapter
// that shows them about what is added.
package com.ahzy.base.arch.list

import androidx.recyclerview.widget.RecyclerView

class ItemCallbackWithData<T> {
    val data = mutableListOf<T>()
    var adapter: RecyclerView.Adapter<*>? = null

    fun add(items: List<T>) {
        data.addAll(items)
        adapter?.notifyItemRangeInserted(data.size - items.size, items.size)
    }
}
