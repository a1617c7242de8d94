/*
 * Validates an order's goods before it is submitted and describes the request sent for it.
 * validate runs only for submitted orders. It checks the header fields first, then the sales
 * summary, then each item grouped by goods ID, and stops at the first IllegalArgumentException.
 * createRequest uses the buildSession builder to lay out a call name, one main record and a
 * repeated item block. Two private function objects supply the call name and a time format.
 */
package app.order

import android.os.Bundle
import app.bill.BillItem
import app.util.AppUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale

class OrderRequest(bundle: Bundle) : OrderSummary(bundle) {

    // Checks serial numbers, numeric precision and storage locations of the items, grouped by goods ID
    private fun validateItems2(items: List<BillItem>, requiresLocation: Boolean) {
        // Items whose ListID is negative are skipped by every check below.
        val checkedItems = items.filterTo(ArrayList()) { AppUtils.toInt(it["ListID"]) >= 0 }

        val itemsByGoods = checkedItems.groupBy { it["商品ID"] }
        for ((_, group) in itemsByGoods) {
            val goodsDict = ArrayList<String>()
            for (item in group) {
                // Serial labels are split on commas and empty parts are dropped. A serial already
                // seen in an earlier item with the same goods ID throws: for example, an item
                // labelled "S1,S2" followed by one labelled "S2".
                val lots = item.label.split(',')
                    .filter { it.isNotEmpty() }

                lots.firstOrNull { it in goodsDict }?.let {
                    throw IllegalArgumentException("商品" + item["名称"].toString() + "的序列号重复！")
                }
                goodsDict.addAll(lots)

                val goodsName = item["名称"] ?: item["商品名称"]
                val amountTime = item.tax

                if (BigDecimal(amountTime.toString()).bad()) {
                    throw IllegalArgumentException("商品${goodsName}的数量数值大于15位！")
                }
                if (BigDecimal(item.unitPrice.toString()).bad()) {
                    throw IllegalArgumentException("商品${goodsName}的单价数值大于15位！")
                }

                // With no warehouse ID (zero or less), a location ID is required only when
                // requiresLocation is set, and continue skips the special-item check.
                if (AppUtils.toInt(item["仓库ID"]) <= 0) {
                    if (requiresLocation && AppUtils.toInt(item["货位ID"]) <= 0) {
                        throw IllegalArgumentException("商品${goodsName}仓库必须录入货位信息！")
                    }
                    continue
                }
                // When a warehouse is set, only special items need a location ID.
                if (item.isSpecial && AppUtils.toInt(item["货位ID"]) <= 0) {
                    throw IllegalArgumentException("商品${goodsName}仓库必须录入货位信息！")
                }
            }
        }
    }

    override fun validate() {
        val goodsList = orderData.items
        // Unsubmitted orders skip every check below.
        if (!orderData.submit) {
            return
        }

        val summary = AppUtils.summarizeSales(goodsList)

        // The checks run in this order, so the message thrown is that of the first one to fail.
        if (StringUtils.isBlank(orderData.giftsMoney)) {
            throw IllegalArgumentException("单据编号不能为空！")
        }
        if (orderData.warehouseId <= 0) {
            throw IllegalArgumentException("请先选择仓库！")
        }
        if (orderData.handlerId <= 0) {
            throw IllegalArgumentException("请先选择经手人信息！")
        }
        // Elvis binds tighter than <=, so a missing "exist" entry counts as 0.0 and throws, as
        // does any total that is zero or less.
        if ((summary["exist"] as BigDecimal?)?.toDouble() ?: 0.0 <= 0.0) {
            throw IllegalArgumentException("请先选择商品！")
        }

        // Whether a location is required comes from orderData.inTray.
        validateItems2(goodsList, orderData.inTray)
    }

    override fun createRequest(): JsonRequest {
        return buildSession(bundle) {

            addCall(PdcjCallValue)

            addMainData {

                addInteger("orderid", quantityMapper)
                addString("orderno")
                addString("orderdate")
                addObject("orderdatetime", TimeFormatter)
                addInteger("outstockid")
                addInteger("staffid")
                addString("additional")

                addValue(BaseApplication.getUserID())
                addString("UUID")
                addString("notes")
                addValue(goodsCount)
                addValue(number)
                addValue("Android")
            }

            addRepeated(1) {

                addInteger("ListID", quantityMapper)
                addValue(accountId)

                addInteger("商品ID")
                addString("批号")
                addString("出厂日期")
                addString("保质期截止日期")
                addString("成本价")
                addInteger("批次")
                addDouble("数量", StringUtils.QUANTITY_SCALE)
                addInteger("批次单据编号_ID")
                addInteger("货位ID")
                addString("notes")
                addString("序列号")
                addInt("批次赠送标识")
            }
        }
    }


    /**
     * Ignores its argument and always returns "PDCJ".
     */
    private object PdcjCallValue : (StringField) -> String {
        override fun invoke(call: StringField): String = "PDCJ"
    }

    private object TimeFormatter : (Any, DataSource<*>) -> Any {
        override fun invoke(value: Any, dataSource: DataSource<*>): Any {
            // A new SimpleDateFormat is made per call because the class is not thread-safe. Only
            // the time of day is kept, so a Date at 14:05:09 gives "14:05:09". A value that is
            // neither a Date nor a Number throws.
            return SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(value)
        }
    }
}
