/*
 * Converts an item's billId to an Int through AppUtils.toInt.
 */
package app.bill

import app.util.AppUtils

/** 字段值选择器 */
internal object AmountSelector : kotlin.jvm.functions.Function1<BillItem, Int> {
    override fun invoke(p1: BillItem): Int = AppUtils.toInt(p1.billId)
}
