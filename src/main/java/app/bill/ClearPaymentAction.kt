/*
 * When AppUtils.checkDefaultNumberRange accepts the formatted balance, zeroes the item's quantity
 * and clears its serialNo.
 */
package app.bill

import android.content.Context
import app.util.AppUtils
import kotlin.jvm.internal.Lambda

internal class ClearPaymentAction(private val context: Context, private val item: BillItem) : Lambda<Unit>(2), Function2<Any?, Any, Unit> {
    fun reset(eventDate: Any?, balance: Any) {
        if (AppUtils.checkDefaultNumberRange(AppUtils.formatMoney(balance), context, false)) {
            item.quantity = 0.0
            item.serialNo = ""
        }
    }
    /**
     * The first argument is ignored; both are passed to reset.
     */
    override fun invoke(p1: Any?, p2: Any) { reset(p1, p2) }
}
