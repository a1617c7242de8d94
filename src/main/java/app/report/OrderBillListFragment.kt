/*
 * Shows a reorderable list of on/off items for one order type and saves their order and switch
 * states between views. Subclasses supply the items through fetchItems. Items whose name is in
 * selectedIds stay out of the adapter and are held in resultItems. onViewCreated rebuilds the list
 * from the value saved for the orderTypeId and keyword pair, and onDestroyView writes it back, so
 * both fields must be set before the view is created.
 */
package app.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.RecyclerListAdapter
import app.decor.SwipeAndDragCallback
import app.util.AppUtils
import app.util.PrefsHelper
import com.fensatra.pro.R
import org.json.JSONArray
import unnamed.JsonArrays

abstract class OrderBillListFragment : BaseListFragment<ItemSelection>() {

    /**
     * Read from the ordertypeid argument in onCreate, defaulting to 1; together with keyword it
     * selects which saved entry is used.
     */
    var orderTypeId = 1
        private set
    var keyword: String = ""
    var selectedIds = emptyList<String>()
    /** Column headers of the list, set by the subclass before the view is built. */
    protected var headers: List<String> = emptyList()
    private val resultItems = ArrayList<ItemSelection>()

    abstract fun fetchItems(): List<ItemSelection>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderTypeId = arguments?.getInt("ordertypeid",1)?:1
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // resultItems already holds the selected items from onViewCreated, so they are saved ahead
        // of the adapter rows, which keep their current order.
        resultItems.addAll(adapter.items)
        // Stored as alternating name / open-flag pairs
        val jArray = JSONArray()
        resultItems.forEach {
            jArray.put(it.name)
            jArray.put(it.open)
        }
        PrefsHelper.putBookValue(
            requireContext(),
            orderTypeId,
            keyword,
            jArray.toString()
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val flags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val callback: ItemTouchHelper.Callback = object : SwipeAndDragCallback(flags, 0) {
            override fun canMoveTo(
                from: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean {
                return adapter.moveItem(from.adapterPosition, target.adapterPosition)
            }

            override fun handleSwipe(position: RecyclerView.ViewHolder) {
                // A removed row is missing from what onDestroyView saves, so next time it comes
                // back at the end of the list.
                adapter.removeAt(position.adapterPosition)
            }
        }
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
        val bookValue = PrefsHelper.getBookValue(
            requireContext(),
            orderTypeId,
            keyword,
            ""
        )
        val (selected, unselected) = fetchItems().partition { selectedIds.contains(it.name) }
        resultItems.clear()
        resultItems.addAll(selected)
        if(bookValue.isNotEmpty()){
            val jArray = JSONArray(bookValue)
            adapter.items.forEach {
                it.open = false
            }
            // Restore the saved order, keeping only items that are still selectable
            val restored = JsonArrays.toList(jArray).chunked(2).map {
                ItemSelection(it[0] as String, AppUtils.toBoolean(it[1]))
            }.filter { aItem->unselected.any { it.name==aItem.name } }
            adapter.addAll(restored)
            // Items absent from the saved value, such as newly fetched or swiped-away ones, go at
            // the end.
            adapter.addAll(unselected.filter { aItem->restored.none { it.name==aItem.name } })
        }else{
            adapter.addAll(unselected)
        }

    }

    override fun createAdapter(): RecyclerListAdapter<ItemSelection> {
        val adapter = object : RecyclerListAdapter<ItemSelection>() {

            override fun getItemViewType(position: Int): Int {
                val aItem = getItemAt(position) ?: return 0
                // Type 1 marks selected names; both types inflate the same row layout.
                return if (selectedIds.contains(aItem.name)) 1 else 0
            }

            override fun createItemHolder(
                parent: ViewGroup, viewType: Int,
            ): ItemHolder<ItemSelection> {
                val itemHolderLayout =
                    LayoutInflater.from(context).inflate(R.layout.item_orderbill_input, parent, false)
                return OrderItemViewHolder(itemHolderLayout,this@OrderBillListFragment)
            }
        }
        return adapter
    }

    override fun createLayoutManager(): LinearLayoutManager {
        // A one-span grid lays the rows out as a single vertical column.
        return GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
    }
}
