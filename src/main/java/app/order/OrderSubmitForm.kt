/*
 * Validates an order and builds its submit request. validate() runs calculate() first, then throws
 * IllegalArgumentException at the first rule that fails: amount checks for types 101 and 100, a
 * non-empty bill item list, header and per-item price checks for visible orders, and a positive
 * account ID on every entry of items. createRequest() builds a session from a call, a main block
 * of order header fields, a repeated block of line fields and paramsBuilder, where small lambdas
 * reshape individual values.
 */
package app.order

import android.os.Bundle
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale
import app.util.AppUtils
import app.util.BuildFlags

open class OrderSubmitForm(bundle: Bundle) : OrderSummary(bundle) {
    override fun validate() {
        calculate()

        if (orderTypeId in intArrayOf(101, 100)) {
            // 清空账款信息
            orderData.selected.clear()

            if (totalMoney.toDouble() == 0.0 && orderData.preferential.toDouble() == 0.0) {
                throw IllegalArgumentException("科目金额合计和优惠金额不能同时为零")
            }

            val totalVer = AppUtils.toBigDecimal(bundle["totalVer"])
            val discount = orderData.preferential
            // For example, totalVer 200, totalMoney 150 and discount 20 give 170 < 200, so the
            // message ends with -30. A totalVer of zero skips this check.
            if ((totalVer > BigDecimal.ZERO) && (totalMoney + discount < totalVer)) {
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
            if (orderData.settleid <= 0) {
                throw IllegalArgumentException("请录入结算单位信息")
            }
            val check = { condition: Boolean, tip: String ->
                if (condition) {
                    throw IllegalArgumentException(tip)
                }
            }
            check(orderData.staffid <= 0, "请录入经手人信息")
            // The department is not required when BuildFlags.isStaging is true.
            check(!BuildFlags.isStaging && orderData.departmentId <= 0, "请录入部门信息")
            check(orderData.partnerid <= 0, "请录入往来单位信息")
            // compareTo is used rather than equals, so 0, 0.0 and 0.00 all count as zero.
            for (item in orderData.billItems) {
                check(
                    AppUtils.toBigDecimal(item["单价"]).compareTo(BigDecimal.ZERO) == 0,
                    "科目\"${item["名称"]}\"金额不能为0或空"
                )
            }
        }

        // 账户ID无效时不允许提交
        for (item in orderData.items) {
            // Runs for every order type, whether or not the form is visible, after all the checks
            // above.
            if (AppUtils.toInt(item["账户ID"]) <= 0) {
                throw IllegalArgumentException(
                    "账户" + item["账户名称"] + "发生异常，请重新选择收付款账户！"
                )
            }
        }
    }

    override fun createRequest(): JsonRequest {
        return buildSession(bundle) {
            addCall { "QL" }
            addMainData {
                addObject("submit")
                ref("ordertypeid")
                integer("orderid", quantityMapper)
                text("orderdate")
                addObject("orderdatetime") { it, _ -> SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(it) }
                text("orderno")
                ref("partnerid")
                ref("settleid")
                ref("staffid")
                text("notes")
                integer("departid", nonPositiveMapper)
                text("additional")
                // Any source other than 2 is sent as 1; for example, 0 or 3 becomes 1.
                integer("ordersource") { it, _ -> if (it == 2) it else 1 }
                constant(BaseApplication.getUserID())
                // Adds totalMoney to the stored preferential, so 300 plus 20 gives 320.0. The
                // later preferential entry reads the same key with no mapper.
                decimal("preferential") { it, _ -> totalMoney.toDouble() + it }
                decimal("alreadypay")
                decimal("alreadyprepay")
                decimal("preferential")
                text("UUID")
                addInt("s_checkEdit")
                constant("Android")
            }
            addRepeated(1) {
                integer("ListID", quantityMapper)
                value(accountId, quantityMapper)
                ref("商品ID")
                decimal("单价")
                text("notes")
                constant("")
                constant("")
                constant("")
                constant(BaseApplication.getUserID())
            }
            addDataBlock(paramsBuilder)
        }
    }
}
