/*
 * Presenter for editing a bill that keeps the bill's member-card, delivery and pricing data
 * consistent as it is edited, then saves and releases it. It registers itself with the master view
 * and the goods list. When bill data or defaults change, it loads or clears member-card fields.
 * Each refresh adds field listeners. Item saves and price lookups share one positional parameter
 * list posted to procedure 94. Release either commits directly or first submits the order through
 * an OrderCartPresenter, and commits once that returns an error or a total.
 */
package app.bill

import android.content.DialogInterface
import android.os.Bundle
import app.api.FormRequestBody
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity
import entry.SqlDataResponse
import flow.Consumer
import flow.FlowWarp
import java.math.RoundingMode

/**
 * Acts as the BillObserver for its own base presenter, so the views and the base class call back
 * into this instance.
 */
internal class BillEditPresenter(
    activity: BillActivity,
    billData: Bill,
    masterView: BillMapper,
    goodsList: BillFragmentContract
) : BillItemPresenter<BillObserver, BillMapper, BillFragmentContract>(activity, billData, masterView, goodsList), BillObserver {

    /**
     * Both views must hold this presenter before they can forward edits, so registration happens
     * at construction.
     */
    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    override fun print() = onPrintRequest()

    /**
     * Only the first response row is used. With no rows, fillCostPrice is skipped, but updateItem
     * still redraws the item.
     */
    private fun onPriceFetched(item: BillItem, i: Int, response: SqlDataResponse) {
        val row = response.toMapList().firstOrNull() as MutableMap<String, String>?
        if (row != null) fillCostPrice(item, row, i)
        updateItem(item, i)
    }

    /**
     * On failure the item is left unchanged; only a message naming it is shown.
     */
    private fun onPriceFetchFailed(item: BillItem, e: Throwable) {
        DialogUtils.showMessage(activity, "商品${item.name}提取价格失败")
    }

    /**
     * When the changed data is this bill and its 会员卡ID is positive, the card is re-queried if the
     * bill has a pending order or is flagged. Otherwise it is re-queried for order types 1 or 4
     * that have 库房1 and the copy permission. In every other case the member fields are cleared.
     * Any other BillOrder with a non-empty category is queried by that whole category.
     */
    override fun onDataChanged(data: OrderInfo, scheduled: Boolean) {
        super.onDataChanged(data, scheduled)
        if (data === bill && AppUtils.toInt(bill.bundle.getString("会员卡ID")) > 0) {
            if (bill.hasPendingOrder() || bill.isFlagged) {
                // Only the first comma-separated entry is queried, e.g. category "A,B" queries
                // "A".
                val original = bill.category.split(",").first()
                queryMemberCard(original, bill)
            } else {
                val isRetail = (bill.orderTypeId == 4) || (bill.orderTypeId == 1)
                if (isRetail && bill.bundle.containsKey("库房1") &&
                    AppUtils.toBoolean(permissions["单据复制时同时复制会员卡信息"])) {
                    val original = bill.category.split(",").first()
                    queryMemberCard(original, bill)
                } else {
                    clearFields(arrayOf("会员卡ID", "memcardno", "会员卡", "持卡人", "送货联系人", "deliveryman", "deliveryadd", "会员名称", "余额", "可用积分", "本单积分", "储值卡支付", "累计应收", "会员卡名称", "储值余额", "送货地址"))
                    bill.memcardno = ""
                    loadDeliveryInfo()
                }
            }
        } else if (data is BillOrder && data.category.length > 0) {
            queryMemberCard(data.category, data)
        }
        // Runs on every branch so the totals reflect any member-card change.
        updateItem(null, 0)
    }

    override fun applyDefaultValues(defaultList: List<Map<String, String>>) {
        super.applyDefaultValues(defaultList)
        // Delivery info is loaded and isDefaultApplied set only when the bill already has a
        // positive width.
        if (bill.width > 0) {
            isDefaultApplied = true
            loadDeliveryInfo()
        }
    }

    override fun refresh() {
        super.refresh()
        val pricerate = bill.getDefaults("pricerate")
        (pricerate as FormBinder).addAfter("pricerate") { _: Any?, _: Any? ->
            showConfirmDialog(0, { _, _ ->
                setMode(0)
            })
        }

        // Only a positive partner id reloads delivery info. If goods of type 0 carry a
        // listRecordId above 0, the source-document keys are passed to applyKeys.
        bill.addListener("partnerid") { _: Int, value: Int ->
            if (value > 0) {
                loadDeliveryInfo()
                val goods = getListByType(0)
                if (goods.any { it.listRecordId > 0 }) {
                    applyKeys(0, arrayOf("List_ID", "Bill_ID", "源单据编号"))
                }
            }
        }
        bill.addListener("dayOfBill") { _: Any?, _: Any? ->
            refreshDayOfBill()
        }
    }

    override fun saveBill(list: List<BillItem>, scheduled: Boolean, silent: Boolean) {
        // The caller's silent flag is not forwarded; the save is silent exactly when status is
        // 136.
        super.saveBill(list, scheduled, bill.status == 136)
    }

    override fun priceGoods(list: List<BillItem>, isPrinting: Boolean, silent: Boolean) {
        super.priceGoods(list, isPrinting, silent)
        // The config key is the fixed prefix plus orderTypeId. For example, value 3 writes 调原单价格
        // into 备注3, and only for non-silent pricing.
        val source = AppUtils.toBigDecimal(ConfigLoader.valueCache["将进货单、销售单的价格提取来源存入到" + bill.orderTypeId]).toInt()
        if (source > 0 && !silent) {
            list.forEach { it.put("备注$source", "调原单价格") }
        }
        // Runs after base pricing, so auto-assigned items end at price 0 for status-136 bills.
        if (bill.status == 136) {
            val autoItem = list.filter { it.isAutoAssigned }
            autoItem.forEach { it.unitPrice = 0.0 }
        }
    }

    /**
     * The server procedure reads parameters by position, so adding or reordering entries changes
     * which value it receives.
     */
    override fun buildSaveRequest(item: BillItem, i: Int, scheduled: Boolean): FlowWarp<SqlDataResponse> {
        val parts = mutableListOf<Any>()
        val billDate = bill.count
        parts.add(bill.orderTypeId)
        parts.add(AppUtils.toInt(item.level))
        // Order type 7 sends targetId here; every other type sends width.
        parts.add(if (bill.orderTypeId == 7) bill.targetId else bill.width)
        parts.add(AppUtils.toInt(item.index))
        parts.add(resolveStoreId(item, bill, i))
        parts.add(bill.orderCount)
        parts.add(bill.retries)
        parts.add(bill.creator ?: "")
        parts.add(BaseApplication.getUserID())
        parts.add(billDate)
        parts.add(bill.category)
        parts.add(bill.sortOrder)
        parts.add(StringUtils.deviceId)
        parts.add(item.tax)
        parts.add(item.subCount)
        // -1 marks an absent note, batch document or gift flag. A present gift flag is sent as 1
        // or 0.
        if (item.note.length > 0) {
            parts.add(item.note)
        } else {
            parts.add(-1)
        }
        if (item.batchDocId > 0) {
            parts.add(item.batchDocId)
        } else {
            parts.add(-1)
        }
        if (item.get("批次赠送标识") != null) {
            parts.add(if (AppUtils.toBoolean(item.get("批次赠送标识"))) 1 else 0)
        } else {
            parts.add(-1)
        }
        parts.add(item.code)
        parts.add(item.label)
        parts.add(bill.status)
        parts.add(item.listRecordId)
        return apiUrl().postData(procedure = 94, body = FormRequestBody(parts), scheduled = scheduled)
    }

        override fun removeGoods(i: Int, g: BillItem) {
            super.removeGoods(i, g)
            // Rechecks the remaining goods after the base removal.
            checkGoodsExists()
        }

        override fun fillCostPrice(item: BillItem, resultItem: MutableMap<String, String>, i: Int) {
            val source = AppUtils.toBigDecimal(ConfigLoader.valueCache["将进货单、销售单的价格提取来源存入到" + bill.orderTypeId]).toInt()
            if (source > 0) {
                // The price-source label is stored before base filling, keyed by the same config
                // as priceGoods.
                item.put("备注$source", resultItem["取价类型"] ?: "")
            }
            // With a barcode amount and a positive unitPrice2, 单价 is overwritten before super so
            // the base fill uses that price.
            if (item.containsKey("条码金额") && item.unitPrice2 > 0.0) {
                (resultItem as MutableMap<String, String>)["单价"] = AppUtils.formatWithScale(item.unitPrice2, StringUtils.PRICE_DECIMAL)
            }
            super.fillCostPrice(item, resultItem, i)
            // Without a member card number, a retail-priced item with no quantity gets barcode amount / unit price
            val goods = bill.category
            // Applies only when category is empty and 数量 is zero or negative.
            if (AppUtils.toBoolean(item.get("useRetailPrice")) && goods.isEmpty() &&
                AppUtils.toBigDecimal(item.get("数量")).toDouble() <= 0.0) {
                val quantity: Double
                if (AppUtils.toBigDecimal(item.get("单价")).toDouble() > 0.0) {
                    val barcodeAmount = AppUtils.toBigDecimal(item.get("条码金额"))
                    val unitPrice = AppUtils.toBigDecimal(item.get("单价"))
                    // divide keeps the barcode amount's scale. For example, 10.00 / 3.00 gives
                    // 3.33; a zero or missing 单价 gives quantity 1.
                    quantity = barcodeAmount.divide(unitPrice, RoundingMode.HALF_EVEN).toDouble()
                } else {
                    quantity = 1.0
                }
                item.quantity = quantity
            }
        }

    override fun fetchItemPrice(item: BillItem, i: Int) {
        // Price lookup reuses the save request with the default schedule flag, and the
        // subscription follows the activity lifecycle.
        buildSaveRequest(item, i).subscribe(activity.lifecycle,
            Consumer<SqlDataResponse> { response -> onPriceFetched(item, i, response) },
            Consumer<Throwable> { e -> onPriceFetchFailed(item, e) })
    }

        override fun handleResult(i: Int, i1: Int, i2: Int, extraData: Bundle): Boolean {
            val handled: Boolean
            if (i1 == 1) {
                val partnerId = AppUtils.toInt(extraData.getString("往来单位ID"))
                // Applies when i1 is 1, i is 0 and the returned partner differs from width. If any
                // detail has groupId ≥ 0 and listRecordId > 0, source-document fields are cleared
                // and true is returned whatever super returns.
                if (i == 0 && partnerId != bill.width) {
                    val goods = bill.details
                    if (goods.any { it.groupId >= 0 && it.listRecordId > 0 }) {
                        DialogUtils.showMessage(activity, "往来单位发生改变，将清除调单信息")
                        applyDetailFields(0, arrayOf("List_ID", "Bill_ID", "源单据编号", "Former_Type"))
                        checkGoodsExists()
                        super.handleResult(i, i1, i2, extraData)
                        return true
                    }
                }
                handled = super.handleResult(i, i1, i2, extraData)
            } else {
                handled = super.handleResult(i, i1, i2, extraData)
            }
            return handled
        }

    override fun load() {
        super.load()
        // Called for its side effect of switching to mode 0 when the bill is not editable.
        isEditable()
    }

        override fun isEditable(): Boolean {
            val isEditable = super.isEditable()
            if (!isEditable) {
                setMode(0)
            }
            return isEditable
        }

        override fun release() {
            // An empty orderTypeMap commits at once. Otherwise commit waits until the cart
            // presenter reports an error or a total.
            if (bill.orderTypeMap.isEmpty()) {
                commit(false)
            } else {
                object : OrderCartPresenter<BillItem>(activity) {
                    override fun showError(info: String) {
                        DialogUtils.showMessage(this@BillEditPresenter.activity, info)
                        this@BillEditPresenter.commit(false)
                    }

                    override fun showTotal(d: Double) {
                        // The returned total is stored as a string under 本单积分 before committing.
                        this@BillEditPresenter.bill.bundle.putString("本单积分", d.toString())
                        this@BillEditPresenter.commit(false)
                    }
                }.let {
                    // A null paid or cost is sent as zero, and a null creator as an empty string.
                    it.setMemberInfo(hashMapOf<String, Any>(Pair("memcardno", bill.category),
                        Pair("preferential", bill.paid ?: java.math.BigDecimal.ZERO),
                        Pair("pointmoney", bill.cost ?: java.math.BigDecimal.ZERO),
                        Pair("orderdate", bill.creator ?: ""),
                        Pair("ordertypeid", bill.orderTypeId)))
                    it.setItems(bill.details)
                    it.submitOrder()
                }
            }
        }

        override fun searchQRCode(code: String, i: Int, runnable: Runnable?) {
            // When order-only selling is required, scanned codes are rejected with a message
            // instead of being looked up.
            if (permissions["必须使用订单销售"] as Boolean) {
                DialogUtils.showMessage(activity, "系统设置为" + "必须使用订单销售")
            } else {
                super.searchQRCode(code, i, runnable)
            }
        }

        override fun setMessage(key: String) {
            super.setMessage(key)
            if (key == "orderdate") {
                // Each orderdate message adds another listener, so repeated calls refresh the day
                // once per listener.
                bill.addListener("orderdate") { _: Any?, _: Any? ->
                    refreshDayOfBill()
                }
            }
        }

}
