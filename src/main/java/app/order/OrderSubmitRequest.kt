/*
 * Validates a bill before submission and builds the request that sends it as the "YaoHuo" call.
 * validate enforces the handler, warehouse, department and item rules, but only when the bill is
 * submitted rather than saved as a draft. createRequest lays out a main record from the bill's
 * fields plus fixed values, then one repeated block per item row. The sequence of add calls inside
 * each block determines the layout, so reordering them changes what is sent.
 */
package app.order

import android.os.Bundle
import app.util.PRICE_FORMATTER
import app.util.QUANTITY_FORMATTER
import app.util.toBigDecimal
import app.util.toInt
import com.fensatra.t1fxzyb.activity.BaseApplication

//下单或草稿
class OrderSubmitRequest(extra: Bundle) : OrderSummary(extra) {
    override fun validate() {
        if (!orderData.submit) return//草稿不用验证数据
        require(orderData.staffid > 0) { "请选择经手人" }
        require(orderData.warehouseId > 0) { "请选择仓库" }
        require(orderData.departmentId > 0) { "请选择部门" }
        // Checks apply in this order, so the first missing field is the only error reported.
        require(orderData.items.isNotEmpty()) { "请先选择商品" }
        if (orderData.isBillPaid()) {
            // Only the first offending row is reported. Rows with a negative ListID are exempt,
            // and a quantity of 0 or below fails.
            val dataRow = orderData.items.find { it["ListID"].toInt() >= 0 && it["数量"].toBigDecimal().toDouble() <= 0 }
            dataRow?.let {
                throw IllegalArgumentException("请录入${it["名称"]}的要货数量")
            }
            // Checked only for paid bills, where the other warehouse must differ from our own.
            require(orderData.outstockid != orderData.warehouseId) { "本方仓库和对方仓库不能相同" }
        }

        if (orderData.inTray) {
            // When tray locations are used, any row whose location ID is 0 or below blocks
            // submission.
            val dataRow = orderData.items.find { it["货位ID"].toInt() <= 0 }
            dataRow?.let { throw IllegalArgumentException("请录入${it["名称"]}的货位") }
        }
    }

    override fun createRequest(): JsonRequest {
        return buildSession(bundle) {
            addCall { "YaoHuo" }
            addMainData {
                addInteger("orderid", quantityMapper)
                addString("orderdate")
                addObject("orderdatetime", FormatTimeOfDay)
                addString("orderno")
                addValue(BaseApplication.getID())
                addReference("auditid")
                addReference("departid")
                addReference("staffid")
                // Sent as distance from 2, so a stored 1 or 3 both become 1.
                addInteger("bussType", DistanceFromTwo)
                addInteger("storeid", nonPositiveMapper)
                addString("arrivedate")
                addString("deliveryadd")
                addString("notes")
                addString("additional")
                addValue(-1)

                addString("submit")
                addValue(goodsCount)
                addValue(totalNumber)
                addInteger("outstockid", nonPositiveMapper)
                addValue(BaseApplication.getUserID())
                addValue("Android")
            }

            addRepeated(1) {
                addInteger("ListID", quantityMapper)
                addValue(accountId)
                addReference("商品ID")
                addFormatted("数量", QUANTITY_FORMATTER)
                addReference("单位ID")
                addFormatted("换算率")
                addFormatted("数量*换算率", QUANTITY_FORMATTER)
                addString("notes")
                addString("条码")
                addFormatted("单价", PRICE_FORMATTER)
                addFormatted("折后金额")
                addValue(0)
                addValue(0)
                addValue("")
                addValue("0000")
                addReference("货位ID")
                addValue(BaseApplication.getUserID())
            }
        }
    }
}
