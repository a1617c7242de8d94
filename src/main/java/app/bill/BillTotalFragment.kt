/*
 * Shows the bill total with masking, hides two rows, and reports changes under a ledger-mode
 * permission that depends on order type.
 */
package app.bill

import android.view.View
import app.util.AppUtils
import app.util.StringUtils
import entry.BillAmounts

class BillTotalFragment : BaseTotalFragment<Any>(), TotalView {
    override fun isEditable(): Boolean {
        // Both rows are hidden on every call, as a side effect of the editability check.
        binding.totalRow.visibility = View.GONE
        binding.amountRow.visibility = View.GONE
        return super.isEditable()
    }

    override fun showAmounts(info: BillAmounts) {
        super.showAmounts(info)
        totalBinding.totalText.text = when {
            // Without permission to see amounts, the total is masked with asterisks.
            canShowAmount() -> StringUtils.format("合计金额", ':', AppUtils.formatMoney(info.totalDisMoney))
            else -> "合计金额:***"
        }
    }

    override fun hasChanges(): Boolean {
        // Order type 6 uses the sales ledger permission, and every other type uses the purchase
        // one. When that permission is true, changes are always reported.
        val permission = when (bill.orderTypeId) {
            6 -> "销售立账方式"
            else -> "进货立账方式"
        }
        return permissions[permission] as Boolean || super.hasChanges()
    }
}
