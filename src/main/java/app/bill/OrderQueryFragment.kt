/*
 * Bill fragment titled "调入要货确认单". Its import button opens BaseFragmentActivity hosting
 * OrderQueryFragment2, passing the branch, the permission flag and the already linked detail
 * record ids. The single-add and multi-add buttons go through hasChanges first, and other clicks
 * go to the base handler.
 */
package app.bill

import android.content.Intent
import android.view.View
import app.report.OrderQueryFragment2
import app.util.DialogUtils
import app.util.intParse
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import unnamed.GoodsListView

class OrderQueryFragment : BaseBillFragment3<ListPresenter<BillEntry>>(), GoodsListView {
    override fun isEditable(): Boolean {
        binding.importLayout.visibility = View.VISIBLE
        binding.titleText.setText("调入要货确认单")
        return super.isEditable()
    }

    override fun onClick(v: View?) {
        when (v?.id ?: 0) {
            R.id.importDdLayout -> {
                val intent = Intent(context, BaseFragmentActivity::class.java).apply {
                    putExtra("name", "机构订单查询")
                    putExtra("id", billOrder.orderTypeId)
                    putExtra("targetTypeId", 159.intParse())
                    putExtra("branchid", billOrder.priority)
                    putExtra("branch", billOrder.sourceName)
                    // The Boolean cast throws if the permission is missing, and the value is sent
                    // as 1 or 0.
                    val overLimit: Boolean = permissions["不允许超订单执行"] as Boolean
                    putExtra("overLimit", if (overLimit) 1 else 0)
                    putExtra("className", OrderQueryFragment2::class.java.canonicalName)
                    // Only details already linked to a record (positive listRecordId) are passed,
                    // as a string array.
                    val listIds = billOrder.details.filter { it.listRecordId > 0 }
                            .map { it.listRecordId.toString() }
                    putExtra("listIDs", listIds.toTypedArray())
                    putExtra("orderDate", billOrder.creator)
                }
                // Request code 0 identifies this launch when the result returns.
                startActivityForCode(intent, 0)
            }
            R.id.multadd, R.id.singleadd -> {
                // The add actions run only when hasChanges returns true, after its message has
                // been shown.
                if (!hasChanges()) return
                super.onClick(v)
            }
            else -> super.onClick(v)
        }
    }

    override fun hasChanges(): Boolean {
        // This permission and a missing receiving branch make hasChanges return false; the warehouse
        // check just shows a message and still returns true.
        val mustUseJg = permissions["必须使用机构要货确认单"] as Boolean
        if (mustUseJg) {
            DialogUtils.showMessage(activity, "必须调单关联执行！")
            return false
        }
        // A priority of 0 counts as no receiving branch chosen.
        if (billOrder.priority == 0) {
            DialogUtils.showMessage(activity, "请选择收货机构!")
            return false
        }
        if (billOrder.getMaskedValue(listType) > 0)
            DialogUtils.showMessage(activity, "请选择仓库!")
        return true
    }
}
