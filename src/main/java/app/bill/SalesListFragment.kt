/*
 * Sales list fragment: the batch menu item is shown only for rows in range, the list stays
 * visible, and the bill counts as changed whenever 销售立账方式 is set.
 */
package app.bill

import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.fensatra.pro.R

class SalesListFragment : BaseBillFragment3<Any>(), DetailMarker {

    override fun showItemMenu(v: View, holder: RecyclerView.ViewHolder): PopupMenu {
        return super.showItemMenu(v, holder).apply {
            val batchItem = menu.findItem(R.id.action_batch)
            // Batch is shown only for a non-null row that matches range type 1 and spec 0.
            val node = adapter.getItemAt(holder.adapterPosition) as MapExprNode?
            batchItem.isVisible = node != null
                    && node.matchesRange(1, 0, permissions["销售立账方式"] as Boolean, formBundle.orderKind)
        }
    }

    override fun isEditable(): Boolean {
        binding.listView.visibility = View.VISIBLE
        return super.isEditable()
    }

    override fun hasChanges(): Boolean {
        // When the permission is true, super.hasChanges is never called.
        return (permissions["销售立账方式"] as Boolean) || super.hasChanges()
    }
}
