/*
 * Lets the user pick which document type to import into the bill, then calls importBill with it.
 * Clicks on the import row go through onClick, which may first confirm clearing existing source
 * lines before the picker runs, and item rows are shown disabled.
 */
package app.bill

import android.view.View
import app.adapter.RecyclerListAdapter
import app.util.AppGlobals
import app.util.DialogUtils
import com.fensatra.pro.R

class DocTypePickerFragment : BaseBillFragment3<BillRecord>(), BillListView {

    private fun showDocTypePicker() {
        // A type is chosen only when no detail line has a positive listRecordId; otherwise the
        // bill's own status is reused.
        if (bill.details.all { item -> item.listRecordId <= 0 }) {
            DialogUtils.showSingleChoice(requireContext(), "请选择调单单据类型", if (bill.orderKind == 1) arrayOf("销售退货单", "仓库出库单") else arrayOf("进货单", "进货订单"), 0, false) { choice, i ->
                if (i >= 0) {
                    importBill((AppGlobals.docTypeMap()[choice]!! as Number).toInt())
                }
            }
        } else {
            importBill(bill.status)
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.importDdLayout) {
            // With both account-setup permissions off, type 6 is imported directly.
            if (!(permission["销售立账方式"] as Boolean) && !(permission["进货立账方式"] as Boolean)) {
                importBill(6)
                return
            }
            val items = presenter.getItemsAt(0)
            // Any line with listRecordId 0 triggers a confirm; accepting empties list 0 before the
            // picker opens.
            if (items.any { item -> item.listRecordId == 0 }) {
                DialogUtils.showConfirm(context, "是否确定更改并清除原有来源数据?", { _, _ ->
                    presenter.filterBy(0, BaseTypedContract.instance.empty())
                    showDocTypePicker()
                }, null, false)
            } else {
                showDocTypePicker()
            }
        } else {
            super.onClick(v)
        }
    }

    override fun onBindItem(holder: ItemHolder, adapter: RecyclerListAdapter<MapExprNode>, position: Int, item: MapExprNode) {
        super.onBindItem(holder, adapter, position, item)
        holder.itemView.isEnabled = false
    }

    override fun isEditable(): Boolean {
        binding.importLayout.visibility = View.VISIBLE
        return super.isEditable()
    }
}
