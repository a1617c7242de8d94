/*
 * Replaces the parent's validation for a variant order without calling it, so the account ID check
 * on items does not run here; createRequest is inherited unchanged. Types 154 and 155 clear items
 * and get the same total checks. Every order then needs bill items. Visible orders also need a
 * voucher number, institution name, partner, staff, department and a non-zero price on each bill
 * item.
 */
package app.order

import android.os.Bundle
import java.math.BigDecimal
import app.util.AppUtils

open class OrderSubmitVariant(bundle: Bundle) : OrderSubmitForm(bundle) {
    override fun validate() {
        calculate()

        if (orderTypeId in intArrayOf(154, 155)) {
            // 清空账款信息
            orderData.items.clear()

            if (totalMoney.toDouble() == 0.0 && orderData.preferential.toDouble() == 0.0)
            {
                throw IllegalArgumentException("科目金额合计和优惠金额不能同时为零")
            }

            val totalVer = AppUtils.toBigDecimal(bundle["totalVer"])
            val discount = orderData.preferential
            if (totalVer > BigDecimal.ZERO && totalMoney + discount < totalVer) {
                throw IllegalArgumentException("超出可支配金额" + (totalMoney + discount - totalVer))
            }
        }

        if (orderData.billItems.isEmpty()) {
            throw IllegalArgumentException("请选择科目信息")
        }

        if (orderData.isVisible) {
            if (orderData.voucherNo.isEmpty()) {
                throw IllegalArgumentException("请录入单据编号")
            }
            if (orderData.institutionName == "") {
                throw IllegalArgumentException("请录入往来机构名称")
            }
            // Only zero is rejected here; a negative partnerid passes.
            if (orderData.partnerid == 0) {
                throw IllegalArgumentException("请录入往来机构信息")
            }
            val check = { condition: Boolean, tip: String ->
                if (condition) throw IllegalArgumentException(tip)
            }
            check(orderData.staffid <= 0, "请录入经手人信息")
            check(orderData.departmentId <= 0, "请录入部门信息")
            for (item in orderData.billItems) {
                // signum ignores scale, so 0.00 counts as zero just as 0 does.
                check(
                    AppUtils.toBigDecimal(item["单价"]).signum() == 0,
                    "科目\"${item["名称"]}\"金额不能为0或空"
                )
            }
        }
    }
}
