/*
 * Bill list fragment whose import button chooses a source bill type and calls importBill. onClick
 * handles the import layout, and showBillTypeDialog maps orderKind and status to the type code.
 * Item rows are shown disabled, and isEditable makes the import layout visible.
 */
package app.bill

import android.view.View
import app.adapter.RecyclerListAdapter
import app.util.DialogUtils
import com.fensatra.pro.R
import unnamed.BillFragmentView
import unnamed.BillListPresenter

class BillTypeSelectFragment : BaseBillFragment3<BillListPresenter>(), BillFragmentView {
    override fun onClick(v: View?) {
        if (((v?.id ?: 0) == R.id.importDdLayout)) {
            // A bill with orderKind 0 or less imports with type 6 directly.
            if (billOrder.orderKind > 0) {
                val items = presenter.getItemsAt(0)
                // If any row in list 0 has listRecordId 0, confirming filters that list with the
                // default filter before the type dialog opens; cancelling does nothing.
                if (items.any { it.listRecordId == 0 })
                    DialogUtils.showConfirmDialog(context, "是否确定更改并清除原有来源数据?", { _, _ ->
                            presenter.filterBy(0, BillPresenter5.FACTORY.defaultFilter())
                            showBillTypeDialog()
                        }, null, false)
                else showBillTypeDialog()
            } else importBill(6)
            return
        }
        super.onClick(v)

    }

    private fun showBillTypeDialog() {
        // For kind 1 with no linked details, the dialog maps position 0 to type 1 and any other
        // position to type 6. Kind 1 with a positive status imports that status, and every other
        // case imports type 3.
        val orderKind = if (billOrder.orderKind == 1 &&
            billOrder.details.all { it.listRecordId <= 0 }) {
            DialogUtils.showSingleChoiceDialog(requireContext(), "请选择调单单据类型",
                arrayOf("销售单", "销售订单"), 0, false) { item: String, position: Int ->
                if (position >= 0) importBill(if (position == 0) 1 else 6)
            }
            return
        } else if (billOrder.status > 0 && billOrder.orderKind == 1)
            return importBill(billOrder.status)
        else 3
        importBill(orderKind)
    }

    override fun bindItem(holder: ItemViewHolder, adapter: RecyclerListAdapter<BillEntry>, position: Int, item: BillEntry) {
        super.bindItem(holder, adapter, position, item)
        // Rows are bound normally and then disabled, so they cannot be tapped.
        holder.itemView.isEnabled = false
    }

    override fun isEditable(): Boolean {
        // Each call also shows the import layout before returning the base result.
        binding.importLayout.visibility = View.VISIBLE
        return super.isEditable()
    }
}
