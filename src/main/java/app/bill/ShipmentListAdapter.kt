/*
 * A read-only goods list for a bill, in which each row is disabled after the base class binds it.
 * hasChanges passes only when the bill's priority is nonzero. Otherwise it shows a prompt to
 * choose the shipping organization.
 */
package app.bill

import app.adapter.RecyclerListAdapter
import app.util.DialogUtils
import unnamed.GoodsList

class ShipmentListAdapter() : BaseBillFragment3<ListPresenter<BillEntry>>(), GoodsList {

    override fun bindItem(holder: ItemViewHolder, adapter: RecyclerListAdapter<BillEntry>, position: Int, item: BillEntry) {
        super.bindItem(holder, adapter, position, item)
        holder.itemView.isEnabled = false
    }

    override fun hasChanges(): Boolean {
        val b = bill.priority != 0
        if (!b) {
            DialogUtils.showMessage(activity, "请选择发货机构!")
        }
        return b
    }

}
