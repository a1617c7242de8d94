package app.report

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import app.adapter.RecyclerListAdapter
import com.fensatra.pro.R

class OrderItemViewHolder(itemView: View, private val fragment: OrderBillListFragment) :
    RecyclerListAdapter.ItemHolder<ItemSelection>(itemView) {

    override fun bind(adapter: RecyclerListAdapter<ItemSelection>, position: Int, item: ItemSelection) {
        val switch = itemView.findViewById<SwitchCompat>(R.id.switchBtn)
        switch.text = item.name
        // A name counts as selected when a selected id equals it; such rows are
        // hidden and cannot be toggled.
        val isSelected = fragment.selectedIds.any { it == item.name }
        switch.isEnabled = !isSelected
        switch.isChecked = item.open
        switch.visibility = if (isSelected) View.GONE else View.VISIBLE
        // Writes straight into the item, so the new flag is what onDestroyView saves.
        switch.setOnClickListener {
            item.open = switch.isChecked
        }
    }

}
