/*
 * Runs the screen for a bill received from another branch. The import row opens an order query
 * screen, pre-filled with the bill's branch and the record ids already linked. Before the add
 * buttons reach the base handler, hasChanges() checks the rules for adding. That check refuses
 * when linking to a sender bill is required, when no branch is set, or when no warehouse is
 * chosen, and it shows a message for each refusal.
 */
package app.bill

import android.content.Intent
import android.view.View
import app.report.OrderQueryFragment2
import app.util.DialogUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import unnamed.ChangeTracker

class PurchaseImportFragment : BaseBillFragment3<ListPresenter<BillEntry>>(), ChangeTracker {

    override fun onClick(v: View?) {
        when (v?.id ?: 0) {
            R.id.importDdLayout -> {
                // The host activity loads OrderQueryFragment2, whose class name travels as
                // "className"; targetTypeId is 150.
                val intent = Intent(this.context, BaseFragmentActivity::class.java)
                intent.putExtra("name", "机构订单查询")
                intent.putExtra("id", bill.orderTypeId)
                intent.putExtra("targetTypeId", 150)
                intent.putExtra("branchid", bill.priority)
                intent.putExtra("branch", bill.sourceName)
                // overLimit is 1 when the permission holds; !! throws if the key is missing.
                intent.putExtra("overLimit", if (permissions["不允许超订单执行"]!!) 1 else 0)
                intent.putExtra("className", OrderQueryFragment2::class.java.canonicalName)
                // Only details with a positive listRecordId are sent, as strings; ids 0, 12 and 7
                // give ["12","7"].
                val ids = bill.details.filter { it.listRecordId > 0 }.map { it.listRecordId.toString() }.toTypedArray()
                intent.putExtra("listIDs", ids)
                intent.putExtra("orderDate", bill.creator)
                startActivityForCode(intent, 0)
            }
            R.id.multadd, R.id.singleadd -> {
              // The base add handler runs only when hasChanges() returns true.
              if (!this.hasChanges()) {
                  return
              }
              super.onClick(v)
            }
            else -> super.onClick(v)
        }
    }

    override fun isEditable(): Boolean {
        // The import row and title are set before the base editability check.
        binding.importLayout.visibility = View.VISIBLE
        binding.titleText.text = "调入机构发货单"
        return super.isEditable()
    }

    override fun hasChanges(): Boolean {
        // The checks run in this order, and the first one that fails shows its message and returns
        // false.
        if (permissions["机构收货单必须使用机构发货单"]!!) {
            DialogUtils.showMessage(activity, "必须调单关联执行！")
            return false
        }
        // A sending branch must be chosen before adding
        if (bill.priority == 0) {
            DialogUtils.showMessage(activity, "请选择发货机构!")
            return false
        }
        // True only when a warehouse is chosen (getMaskedValue(listType) above 0, as checkOrderState
        // reads it); otherwise the message shows and adding is refused.
        val hasWarehouse = bill.getMaskedValue(listType) > 0
        if (!hasWarehouse) {
            DialogUtils.showMessage(activity, "请选择仓库!")
        }
        return hasWarehouse
    }

}
