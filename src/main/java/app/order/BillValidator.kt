/*
 * Checks a bill before it is submitted. It first narrows list1 to details whose ListID is at least
 * 0. For order types 102 and 105 only, it then clears the partner and settle ids. It throws
 * IllegalArgumentException with a user-facing message on the first missing or mismatched field.
 */
package app.order

import android.os.Bundle
import app.util.BuildFlags
import app.util.toBigDecimal
import app.util.toInt
import java.math.BigDecimal

/**
 * 账单校验器
 */
class BillValidator(bundle: Bundle) : OrderSubmitForm(bundle) {

    override fun validate() {
        // 只保留 ListID 不小于 0 的明细
        orderData.list1 = (
            orderData.details.filter {
                // For example, ListIDs 3, 0 and -1 keep only the rows with 3 and 0.
                it.get("ListID").toInt() >= 0
            }.toMutableList()
        )

        val order = orderData

        // Any other order type passes with only the list1 filtering above.
        if (order.orderTypeId == 102 || order.orderTypeId == 105) {
            order.partnerid = 0
            order.settleid = 0
            //验证经手人信息
            if (order.staffid <= 0) {
                throw IllegalArgumentException("请录入经手人信息")
            }
            // 验证部门信息
            if (!BuildFlags.isStaging && order.departid <= 0) {
                throw IllegalArgumentException("请录入部门信息")
            }
            // 验证账户信息
            if (order.rows.isNullOrEmpty()) {
                throw IllegalArgumentException("请录入付款账户信息")
            }
            // 验证列表项
            if (order.details.isEmpty()) {
                throw IllegalArgumentException("请选择账户科目信息")
            }
            if ( order.isVisible) {
                // 验证费用科目金额
                order.details.firstOrNull { it.get("单价").toBigDecimal() <= BigDecimal.ZERO }?.also {
                    throw IllegalArgumentException("""费用科目"${it["名称"]}"金额不能为0或空""")
                }
            }

            // 付款金额必须等于合计金额
            if ((order.orderTypeId == 105) && order.isVisible && order.balance?.toDouble() != totalMoney.toDouble()) {
                throw IllegalArgumentException("付款金额不等于合计金额!")
            }
        }
    }
}
