package app.bill

import app.util.AppUtils

/** billId > 0 且 sourceNo 非空且 groupId 非负 */
internal object ValidAmountFilter : kotlin.jvm.functions.Function1<BillItem, Boolean> {
    /**
     * Checks run left to right; sourceNo is read only when billId is positive.
     */
    override fun invoke(p1: BillItem): Boolean =
        AppUtils.toInt(p1.billId) > 0 && p1.sourceNo.isNotEmpty() && AppUtils.toInt(p1.groupId) >= 0
}
