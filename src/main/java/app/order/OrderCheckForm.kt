/*
 * Validates an order request and throws IllegalArgumentException with a user-facing message at the
 * first rule that fails. calculate() runs before any total is read. Types 101 and 100 get their
 * items cleared and their amounts checked. Every order needs at least one bill item. Visible
 * orders also need a voucher number, institution, branch and department, plus staff for type 159
 * only.
 */
package app.order

import android.os.Bundle
import java.math.BigDecimal
import app.util.AppUtils
import app.util.StringUtils

class OrderCheckForm(bundle: Bundle) : SubmitOrderRequest(bundle) {
    override fun validate() {
        calculate()

        if (orderTypeId in intArrayOf(101, 100)) {
            // 清空账款信息
            orderData.items.clear()

            if (totalMoney.toDouble() == 0.0 && orderData.preferential.toDouble() == 0.0) {
                throw IllegalArgumentException("科目金额合计和优惠金额不能同时为零")
            }

            val totalVer = AppUtils.toBigDecimal(bundle["totalVer"])
            val discount = orderData.preferential
            // Enforced only when totalVer is positive. For example, totalVer 500, totalMoney 300
            // and discount 100 give 400 < 500, so the message ends with -100.
            if ((totalVer > BigDecimal.ZERO) && (totalMoney + discount < totalVer)) {
                throw IllegalArgumentException("超出可支配金额" + (totalMoney + discount - totalVer))
            }
        }

        if (orderData.billItems.isEmpty()) {
            throw IllegalArgumentException("商品信息不能为空")
        }

        if (orderData.isVisible) {
            if (orderData.voucherNo.isEmpty()) {
                throw IllegalArgumentException("请录入单据编号")
            }

            val check = { condition: Boolean, tip: String ->
                if (condition) throw IllegalArgumentException(tip)
            }

            check(orderData.institutionName == "", "请录入机构名称")
            check(orderData.branchid == 0, "请录入往来机构信息")
            check(
                orderData.staffid <= 0 && orderTypeId == 159,
                "请录入业务员信息"
            )
            check(orderData.departmentId <= 0, "请录入部门信息")
        }
        // Runs after every other check, for visible and hidden orders alike.
        StringUtils.checkNotEmpty(orderData)
    }
}
