/*
 * Matches invalid bill items; OrderSummary uses it with filterNot, so matching items are left out
 * of its item text.
 */
package app.order

import app.bill.BillItem

/**
 * 明细条件：自动分配、tax 不大于 0 或 groupId 小于 0
 */
object InvalidItemFilter : (BillItem) -> Boolean {
    override fun invoke(billItem: BillItem): Boolean {
        return billItem.isAutoAssigned || billItem.tax <= 0 || billItem.groupId < 0
    }
}
