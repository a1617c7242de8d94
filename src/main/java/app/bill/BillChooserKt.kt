/*
 * Helpers on the bill fragments that either query stock data for a bill line or open a chooser
 * activity for a field. The two request functions post a positional parameter list through
 * dataCapture and write parts of the reply back into the BillItem inside map, so the item changes
 * as the response passes through. Store IDs come from resolveStoreId, which prefers the line's own
 * depot over the bill-level value. Every chooser starts through startActivityForCode, and the
 * result comes back under the request code passed in, which defaults to 0.
 */
package app.bill

import app.order.getOrDef as getValueOr
import android.content.Intent
import android.os.Bundle
import app.api.FormRequestBody
import app.report.BaseFragment2
import app.report.BaseScanFragment
import app.report.SearchFragment
import app.util.AppUtils
import app.util.CommonData
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.CustomerManage
import com.fensatra.t1fxzyb.activity.EDchoiceActivility
import com.fensatra.t1fxzyb.activity.GoodsPriceChoose
import com.fensatra.t1fxzyb.activity.SerialNumChoose
import com.fensatra.t1fxzyb.activity.UnitChoose
import entry.SqlDataResponse
import flow.FlowWarp

/**
 * Fetches stock figures for one line and copies them onto the item before handing the response on.
 */
fun SearchFragment.requestStockQuantity(
    billData: OrderInfo,
    item: BillItem,
    index: Int,
    enabled: Boolean
): FlowWarp<SqlDataResponse> {
    // Values are added in a fixed order and sent as one list body, so reordering the adds changes
    // which value lands in each position; booleans are sent as 1 or 0.
    val list = ArrayList<Any?>()
    list.add(AppUtils.toInt(item["商品ID"]))
    list.add(item.index)
    list.add(resolveStoreId(item, billData, index))
    list.add(AppUtils.toInt(item["货位ID"]))
    list.add(AppUtils.toInt(item["批次"]))
    list.add(if (enabled) 1 else 0)
    list.add(item.brand)
    list.add(item.code)
    list.add(item.shelfLifeEnd)
    list.add(item.unitPrice)
    list.add(AppUtils.toInt(item["批次单据ID"]))
    list.add(if (item.batchGift) 1 else 0)
    list.add(BaseApplication.getUserID())
    return dataCapture.postSqlQuery(apiType = 164, body = FormRequestBody(list))
        .map { response -> applyStockQuantity(item, response) }
}

/**
 * Both item quantities are read from the first row's 可用数量 field and formatted with
 * CommonData.NUMBERDECIMAL; with no rows, a null string reaches formatString.
 */
private fun applyStockQuantity(
    item: BillItem,
    response: SqlDataResponse
): SqlDataResponse {
    val list = response.toMapList()

    val first = list.getOrNull(0)
    val validStr = first?.getValueOr("可用数量", "")
    val validNum = AppUtils.formatString(validStr, CommonData.NUMBERDECIMAL)
    item.availableQty = (validNum.toDouble())

    val stockRow = list.getOrNull(0)
    val stockStr = stockRow?.getValueOr("可用数量", "")
    val stockNum = AppUtils.formatString(stockStr, CommonData.NUMBERDECIMAL)
    item.stockQty = (stockNum.toDouble())

    return response
}

/**
 * Looks up locations for the line's product in its resolved store and may prefill the item's
 * location.
 */
fun SearchFragment.requestLocation(
    billData: OrderInfo,
    item: BillItem,
    index: Int
): FlowWarp<SqlDataResponse> {
    return this.dataCapture.postSqlQuery(
        apiType = 113,
        body = FormRequestBody(20, 0, resolveStoreId(item, billData, index), item.level, "", 1, 0, BaseApplication.getUserID())
    ).map { response -> applyLocation(item, response) }
}

/**
 * The item is changed only when the reply has rows and its first row has isTop equal to 1;
 * otherwise it keeps its location, and the response is returned unchanged either way.
 */
private fun applyLocation(
    item: BillItem,
    response: SqlDataResponse
): SqlDataResponse {
    val list = response.toMapList()

    if (!response.isEmpty() && (AppUtils.toInt(list[0]["isTop"])) == 1) {
        item.setValue(null,"货位名称", list[0]["货位名称"] ?: "")
        item.setValue(null,"货位ID", AppUtils.toInt(list[0]["货位ID"] ?: ""))
    }

    return response
}

/**
 * A positive line depot wins; for example, depotId 0 falls back to billData.getMaskedValue(index).
 */
internal fun resolveStoreId(info: BillEntry, billData: OrderInfo, index: Int): Int {
    val depotId = info.depotId
    return if (depotId > 0) {
        depotId
    } else {
        billData.getMaskedValue(index)
    }
}

/**
 * Uses the same depotId test as resolveStoreId, so the name and the ID come from the same source.
 */
internal fun resolveStockName(info: BillEntry, billData: OrderInfo, index: Int): String {
    return if (info.depotId > 0) {
        info.stockName
    } else {
        billData.getTypeLabel(index)
    }
}

/**
 * Passes item.level, item.index, billData.fallbackId and billData.typeCode under the keys that
 * GoodsPriceChoose reads from the bundle.
 */
fun BaseScanFragment.startGoodsPriceChoose(billData: OrderInfo, item: BillInfo) {
    val intent = Intent(activity, GoodsPriceChoose::class.java)
    val bundle = Bundle()
    bundle.putInt("s_ID", item.level)
    bundle.putInt("DWID", item.index)
    bundle.putInt("storeid", billData.fallbackId)
    bundle.putInt("partnerid", billData.typeCode)
    intent.putExtras(bundle)
    startActivityForCode(intent, 0)
}

fun BaseScanFragment.startSerialChoose(
    billData: OrderInfo,
    item: BillEntry,
    index: Int,
    requestCode: Int = 0
) {
    val resolveStoreId = resolveStoreId(item, billData, index)
    val intent = Intent(this.context, SerialNumChoose::class.java)
    intent.putExtra("serialNum", item.label)
    intent.putExtra("stockID", resolveStoreId)
    // canAdd and isPick are always opposites here, though isPick may be overwritten below.
    intent.putExtra("canAdd", !billData.hasFlag(index))
    intent.putExtra("isPick", billData.hasFlag(index))
    intent.putExtra("Ser_ID", AppUtils.toInt(item["Ser_ID"]))

    // For a line that meets all three tests, any order type other than 1002 opens no serial
    // chooser: with no store it warns, and otherwise it asks for a location first and then opens
    // the location chooser with the same request code.
    if (item.isZero(billData.orderTypeId) && item.subCount <= 0 && item.matchesItem(billData, index)) {
        if (billData.orderTypeId != 1002) {
            if (resolveStoreId(item, billData, index) <= 0) {
                DialogUtils.showWarning(context, "请先选择仓库")
            } else {
                DialogUtils.showConfirmDialog(context, "请先选择货位") { _, _ ->
                    startGoodsChoose(item.level, resolveStoreId, requestCode)
                }
            }
            return
        } else {
            // For order type 1002 the chooser still opens, but the later put replaces isPick with
            // false.
            intent.putExtra("isPick", false)
        }
    }

    intent.putExtra("ordertypeid", billData.orderTypeId)
    intent.putExtra("prod_ID", item.level)
    intent.putExtra("ss_ID", item.subCount)
    intent.putExtra("Prod_Order", AppUtils.toInt(item.note))
    startActivityForCode(intent, requestCode)
}

fun BaseScanFragment.startDepartChoose(billData: OrderInfo) {
    // EDchoiceActivility is shared by several choosers in this file, which differ only in callno,
    // title and filter extras.
    val intent = Intent(this.context, EDchoiceActivility::class.java)
    intent.putExtra("callno", 64)
    intent.putExtra("title", "部门选择列表")
    startActivityForCode(intent, 0)
}

fun BaseScanFragment.startCustomerChoose(billData: OrderInfo, custType: Int) {
    val intent = Intent(activity, CustomerManage::class.java)
    intent.putExtra("choice", true)
    intent.putExtra("title", "往来单位列表")
    intent.putExtra("custtype", custType)
    intent.putExtra("includestop", 0)
    startActivityForCode(intent, 0)

}

fun BaseScanFragment.startStaffChoose(
    includeStop: Boolean,
) {
    val intent = Intent(activity, EDchoiceActivility::class.java)
    intent.putExtra("callno", 63)
    intent.putExtra("title", "职员选择列表")
    intent.putExtra("includestop", if (includeStop) 1 else 0)
    startActivityForCode(intent, 0)
}

/**
 * includeStop defaults to 1 for order type 1002 and to 0 for any other type.
 */
fun BaseScanFragment.startStoreChoose(billData: OrderInfo, inOrOut: Int,includeStop: Int = if (billData.orderTypeId == 1002) 1 else 0) {
    val intent = Intent(context, EDchoiceActivility::class.java)
    intent.putExtra("callno", 62)
    intent.putExtra("title", "仓库选择列表")
    intent.putExtra("includestop", includeStop)
    intent.putExtra("inorout", inOrOut)
    startActivityForCode(intent, 0)
}

fun BaseScanFragment.startGoodsChoose(goodsId: Int, stockId: Int, requestCode: Int = 0) {
    val intent = Intent(this.context, EDchoiceActivility::class.java)
    intent.putExtra("callno", 113)
    intent.putExtra("title", "货位选择列表")
    intent.putExtra("stockid", stockId)
    intent.putExtra("goodsid", goodsId)
    startActivityForCode(intent, requestCode)
}

fun BaseScanFragment.startUnitChoose(billData: OrderInfo, item: BillEntry, index: Int, requestCode: Int) {
    val intent = Intent(activity, UnitChoose::class.java)
    val bundle = Bundle()
    // Starts from billData.index() and becomes 2 in any of three cases: order type 4 with mode
    // 手工指定, index 1, or a type for which CommonData.isSpecialMode is true.
    var defaultOutIn = billData.index()
    if (billData.orderTypeId == 4 && "手工指定" == item.mode) {
        defaultOutIn = 2
    } else if (index == 1) {
        defaultOutIn = 2
    } else if (CommonData.isSpecialMode(billData.orderTypeId)) {
        defaultOutIn = 2
    }

    bundle.putInt("goodsid", item.level)
    bundle.putInt("ordertypeid", billData.orderTypeId)
    bundle.putString("batchno", item.brand)
    bundle.putString("outtime", item.code)
    bundle.putDouble("costprice", AppUtils.toBigDecimal(item.unitPrice).toDouble())
    bundle.putInt("outorin", defaultOutIn)
    // A positive line depot wins; otherwise hasFlag(index) picks primaryId, for example depotId 0
    // with the flag set yields primaryId, and fallbackId when the flag is clear.
    bundle.putInt("storeid", if (item.depotId <= 0) (if (billData.hasFlag(index)) billData.primaryId else billData.fallbackId) else item.depotId)
    bundle.putInt("unitid", billData.typeCode)
    bundle.putInt("ss_ID", item.subCount)
    intent.putExtras(bundle)
    startActivityForCode(intent, requestCode)
}
