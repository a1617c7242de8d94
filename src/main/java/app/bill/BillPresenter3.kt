/*
 * Drives a store-based bill form and registers itself as presenter of the master view and goods
 * list when constructed. Its defaults, refresh and scan search each add store rules to the
 * inherited behaviour.
 */
package app.bill

import com.fensatra.t1fxzyb.activity.BillActivity
import flow.FlowWarp
import util.showError
import app.util.toBoolean
import app.util.toInt

class BillPresenter3(activity: BillActivity, billData: Bill, masterView: ItemRenderer, goodsList: BillItemSourceA) : BillItemPresenter<PageIndexed, ItemRenderer, BillItemSourceA>(
        activity, billData, masterView, goodsList), PageIndexed {

    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    override fun applyDefaultValues(defaultList: List<Map<String, String>>) {
        super.applyDefaultValues(defaultList)
        // defaultList needs at least six maps, because index 5 is read without a check.
        val mapB = defaultList[5]
        val storeId = mapB["基本信息ID"].toInt()
        // A storeId of 3 with a fallbackId of 0 sets stockId to 3, while a positive fallbackId
        // keeps the current stock.
        if (storeId > 0 && billData.fallbackId <= 0) {
            billData.stockId = storeId
            billData.stock = mapB["名称"] ?: ""
        }
        billData.inTray = mapB["inTray"].toBoolean()
    }


    override fun refresh() {
        super.refresh()
        // Clearing before adding keeps repeated refresh calls from stacking storeid handlers.
        billData.clearAfter("departid")
        billData.clearAfter("storeid")
        // A store change clears row 0's location values, resets warehouse and location on each
        // page-0 item and reruns checkStockPolicy on it.
        billData.addAfter("storeid") { _: Int?, _: Int ->
            clearValues(0, "货位ID1", "货位名称1")
            concatAndInteg(FlowWarp.from(getItemsAt(0).map {
                it.warehouseId = 0
                it.warehouseName = ""
                it.locationId = 0
                it.locationName = ""
                checkStockPolicy(it, 1)
            }), index = 0)
        }
        billData.clearAfter("outstockid")
    }

    override fun setPageIndex(pageIndex: Int) {
        billData.bussType = pageIndex
    }

    override fun bindData(data: OrderInfo) {
        super.bindData(data)
        billData.billKind = 15
    }

    override fun searchQRCode(code: String, index: Int, onEntry: Runnable?) {
        // A non-positive store value shows an error and skips the inherited search.
        val storeId = billData.getMaskedValue(index)
        if (storeId <= 0) {
            showError(activity, "请先选择本方仓库")
            return
        }
        super.searchQRCode(code, index, onEntry)
    }

    override fun getPageIndex(): Int = billData.orderKind
}
