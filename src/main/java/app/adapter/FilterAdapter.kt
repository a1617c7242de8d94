/*
 * Filters the adapter's own contents by substring. On the first filtering pass it copies the
 * current non-null items into a saved list. Each query then keeps the saved items whose toString()
 * contains it, and publishing replaces the shown items with that subset. The Filter is built once
 * and reused, so every query runs against the same saved list.
 */
package app.adapter

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter

/**
 * 带过滤功能的列表适配器，基于ArrayAdapter。
 * 适配器工作如下：
 *
 *  1.  首次过滤时保存原始列表
 *  2.  保留字符串表示包含输入字符串的项目
 *  3.  有匹配时调用notifyDataSetChanged，否则调用notifyDataSetInvalidated
 *
 *
 * @param <T> List item.
 */
class FilterAdapter<T>(
        context: Context,
        layoutId: Int,
        itemViewTextId: Int,
) : ArrayAdapter<T>(context, layoutId, itemViewTextId) {

    private var filter: Filter? = null
    private val items: MutableList<T> = mutableListOf()


    override fun getFilter(): Filter {
        // Copied into a local so the null check smart-casts; the property itself is mutable.
        var filter = filter
        if (filter == null) {
            filter = ListFilter()
            this.filter = filter
        }
        return filter
    }

    inner class ListFilter : Filter() {

        override fun performFiltering(constraint: CharSequence?): FilterResults? {
            val result = FilterResults()
            // The copy is taken only while items is empty, so once it holds anything, later
            // adapter contents are not read again.
            if (items.isEmpty()) {
                val elems: MutableList<T> = java.util.ArrayList<T>()
                for (idx in 0..this@FilterAdapter.count - 1) {
                    val e = this@FilterAdapter.getItem(idx)
                    if (e != null) {
                        elems.add(e)
                    }
                }
                items.addAll(elems)
            }
            // A null query gives an empty result, which publishResults turns into a cleared list
            // plus notifyDataSetInvalidated.
            if (constraint == null) {
                result.count = 0
                result.values = emptyList<T>()
                return result
            }


            val matched: MutableList<T> = java.util.ArrayList()
            for (candidate in items) {
                val name = candidate.toString()
                // The match is case-sensitive: with saved items apple, grape and kiwi, the query
                // ap keeps apple and grape, so count is 2.
                if (name.contains(constraint)) {
                    matched.add(candidate)
                }
            }

            result.count = matched.size
            result.values = matched
            return result
        }


        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            clear()
            addAll(results.values as List<T>)
            if (results.count > 0) {
                notifyDataSetChanged()
            } else {
                notifyDataSetInvalidated()
            }
        }

    }

}
