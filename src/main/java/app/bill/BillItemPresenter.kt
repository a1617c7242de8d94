package app.bill

import android.content.DialogInterface
import android.os.Bundle
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity
import entry.BillAmounts
import entry.SqlDataResponse
import ext.MapExt
import flow.FlowWarp
import java.math.BigDecimal
import app.api.FormRequestBody
import util.BillHelper
import util.CommonData
import app.util.DialogUtils
import util.Misc
import app.util.ParcelableList

// Presenter for a bill made of goods items. It loads goods, prices, stock and card data
// for the items of the bill.
abstract class BillItemPresenter<P : BillView2, MASTER : BaseContract<BillItem, in P>, DETAIL : BillContract<in P>>(
    activity: BillActivity,
    billData: Bill,
    master: MASTER,
    vararg detailList: DETAIL
) : BaseListPresenter<BillItem, P, MASTER, DETAIL>(activity, billData, master, *detailList),
    BillView2 {

    private var defaultNum: Double = 0.0

    /**
     * Built on first use, after construction, so the helper receives a fully constructed
     * presenter.
     */
    private val billHelper: BillHelper by lazy { BillHelper(activity, billData, this) }

    // Items without goods data are checked first and then loaded again.
    private fun prepareGoods(index: Int, item: BillItem): FlowWarp<BillItem> {
        // Only items with no goods id that match the bill for detail 0 get the policy check and a
        // reload; all others pass through unchanged.
        return if (item.goodsId <= 0 && item.matchesBill(billData, 0)) {
            checkStockPolicy(item, index).flatMap { checked -> loadGoods(item, index, checked) }
        } else {
            FlowWarp.just(item)
        }
    }

    private fun loadGoods(item: BillItem, index: Int, checked: Boolean): FlowWarp<BillItem> {
        return buildGoodsRequest(item, index).map { found -> keepItem(item, found) }
    }

    private fun addWithDefaultSign(index: Int, item: BillItem): Triple<Int, BillItem, Boolean> {
        // Return mode adds with sign -1, otherwise 0.
        return addGoodsItem(index, item, if (isReturnMode()) -1 else 0)
    }

    private fun insertAddedItem(
        index: Int,
        added: Triple<Int, BillItem, Boolean>
    ): FlowWarp<Triple<Int, BillItem, Boolean>> {
        // The returned row id is attached to the added triple.
        return master.insertItem(added.second, index.toString()).map { rowId -> attachRowId(added, rowId) }
    }

    private fun loadPrice(item: BillItem, checked: Boolean): FlowWarp<Unit> {
        return buildGoodsPriceReq(item, 0).map { response -> applyPrice(item, response) }
    }

    private fun applyPrice(item: BillItem, response: SqlDataResponse) {
        // toMapList()[0] throws IndexOutOfBoundsException when the response has no rows; the same
        // holds for the other price callbacks.
        fillCostPrice(item, response.toMapList()[0], 0)
    }

    private fun loadStockAfterPrice(item: BillItem, unit: Unit): FlowWarp<Boolean> {
        return buildGoodsRequest(item, 0)
    }

    private fun insertAfterStock(item: BillItem, found: Boolean): FlowWarp<Long> {
        return master.insertItem(item, "0")
    }

    private fun reChooseIfNeeded(reChooseList: List<BillItem>, list: List<BillItem>): FlowWarp<List<BillItem>> {
        // When any item needs re-choosing, the re-chosen result replaces the input list.
        return if (reChooseList.isNotEmpty()) reChooseGoods(reChooseList) else FlowWarp.just(list)
    }

    private fun loadPrices(withPrice: Boolean, list: List<BillItem>): FlowWarp<List<BillItem>> {
        return if (withPrice) {
            FlowWarp.fromIterable(list).flatMap { item -> loadItemPrice(item) }.toList(ArrayList<BillItem>())
        } else {
            FlowWarp.just(list)
        }
    }

    private fun loadItemPrice(item: BillItem): FlowWarp<BillItem> {
        return buildGoodsPriceReq(item, 0).map { response -> applyPriceTo(item, response) }
    }

    private fun applyPriceTo(item: BillItem, response: SqlDataResponse): BillItem {
        fillCostPrice(item, response.toMapList()[0], 0)
        return item
    }

    private fun onGoodsAdded(list: List<BillItem>) {
        refresh()
        onItemChanged(null, 0)
        detailList[0].refreshList()
    }

    private fun saveBillExtras(response: SqlDataResponse) {
        val map = response.toMapList().firstOrNull()
        // No row leaves extras untouched; existing keys with the same name are overwritten.
        for ((key, value) in map ?: emptyMap()) {
            billData.extras.putString(key, value)
        }
    }

    private fun queryCustomerBalance(unit: Unit): FlowWarp<SqlDataResponse> {
        return api.query(
            sqlId = 11,
            body = FormRequestBody(billData.customerId, BaseApplication.getUserID())
        )
    }

    // Cumulative receivable = receivable balance - payable balance.
    private fun onCustomerBalance(reload: Boolean, response: SqlDataResponse) {
        val bundle = billData.extras
        // A missing row gives an empty map, so both balances are read from absent keys.
        val map = response.toMapList().firstOrNull() ?: emptyMap()
        bundle.putString(
            "\u7d2f\u8ba1\u5e94\u6536",
            Misc.formatString(
                Misc.toDecimal(map["\u5e94\u6536\u4f59\u989d"])
                    .subtract(Misc.toDecimal(map["\u5e94\u4ed8\u4f59\u989d"]))
            )
        )
        // Called after the extras are written so the ready callback sees the new value.
        onBalanceReady(reload, true)
    }

    private fun onCustomerBalanceError(e: Throwable) {
        DialogUtils.showError(activity, e)
        onLoadFailed()
    }

    private fun loadStockAfterCheck(item: BillItem, index: Int, checked: Boolean): FlowWarp<Boolean> {
        return buildGoodsRequest(item, index)
    }

    private fun hasQuantity(index: Int): Boolean {
        // Zero counts as a quantity; an index with no items gives false.
        return getItemsAt(index).any { it.quantity >= 0 }
    }

    private fun onPriceLoaded(item: BillItem, index: Int, response: SqlDataResponse) {
        fillCostPrice(item, response.toMapList()[0], index)
        onItemChanged(item, index)
    }

    private fun onPriceFailed(item: BillItem, e: Throwable) {
        DialogUtils.showMessage(activity, "\u5546\u54c1" + item.goodsName + "\u63d0\u53d6\u4ef7\u683c\u5931\u8d25")
    }

    // Applies the default warehouse and location when the result is marked as top.
    private fun applyDefaultWarehouse(item: BillItem, index: Int, response: SqlDataResponse): Boolean {
        // An empty response returns false. Any row returns true, even when it is not marked top
        // and nothing was applied.
        val map = response.toMapList().firstOrNull() ?: return false
        if (Misc.toInt(map["isTop"]) == 1) {
            item.warehouseId = Misc.toInt(map["\u4ed3\u5e93ID"])
            item.warehouseName = map["\u4ed3\u5e93\u540d\u79f0"] ?: ""
            item.locationId = Misc.toInt(map["\u8d27\u4f4dID"])
            item.locationName = map["\u8d27\u4f4d\u540d\u79f0"] ?: ""
            if (billData.isInbound(index)) {
                // The fixed flag is set only for items that already have goods; inbound details
                // set the in-stock flag, others the out-stock flag.
                item.inStockFixed = item.goodsId > 0
            } else {
                item.outStockFixed = item.goodsId > 0
            }
        }
        return true
    }

    private fun queryCard(cardCode: String, valid: Boolean): FlowWarp<SqlDataResponse> {
        val list = ArrayList<Any>()
        // The query reads these values by position, so their order must not change.
        list.add(cardCode)
        list.add("")
        list.add("")
        list.add(BaseApplication.getServerDate())
        list.add(BaseApplication.getUserID())
        list.add(billData.billType)
        return api.query(sqlId = 300, body = FormRequestBody(list))
    }

    private fun onCardLoaded(order: OrderInfo?, response: SqlDataResponse) {
        billData.setCardInfo(response.toMapList()[0])
        billData.paidAmount = order?.paidAmount ?: BigDecimal.ZERO
        billData.discountAmount = order?.discountAmount ?: BigDecimal.ZERO
        billData.pointsAmount = order?.pointsAmount ?: BigDecimal.ZERO
        if (order == null) {
            // Without an order the amounts stay zero and the user is asked to confirm; confirming
            // switches to mode 0.
            showConfirmDialog(0, DialogInterface.OnClickListener { _, _ -> setMode(0) })
        }
    }

    private fun onCardFailed(order: OrderInfo?, e: Throwable) {
        DialogUtils.showError(activity, e)
        // On failure all card state and amounts are cleared; mode is reset at once only when an
        // order exists.
        billData.setCardInfo(LinkedHashMap<String, String>())
        billData.cardCode = ""
        billData.paidAmount = BigDecimal.ZERO
        billData.discountAmount = BigDecimal.ZERO
        billData.pointsAmount = BigDecimal.ZERO
        if (order != null) {
            setMode(0)
        }
    }

    private fun resetMode(dialog: DialogInterface, which: Int) {
        setMode(0)
    }

    private fun loadStockAfterSave(item: BillItem, index: Int, response: SqlDataResponse): FlowWarp<Boolean> {
        return buildGoodsRequest(item, index)
    }

    private fun insertAfterCheck(
        added: Triple<Int, BillItem, Boolean>,
        index: Int,
        checked: Boolean
    ): FlowWarp<Long> {
        return master.insertItem(added.second, index.toString())
    }

    private fun addGoodsOf(index: Int, list: List<BillItem>): FlowWarp<Triple<Int, BillItem, Boolean>> {
        return addGoodsList(index, list)
    }

    private fun scrollToAdded(index: Int, added: Triple<Int, BillItem, Boolean>) {
        // Scrolls the detail list to the position carried in the first field of the triple.
        detailList[index].scrollTo(added.first)
    }

    private fun showError(e: Throwable) {
        DialogUtils.showError(activity, e)
    }

    private fun clearSelection(index: Int) {
        onItemChanged(null, index)
    }

    // Replaces the items with the copied source bill rows.
    @Suppress("UNCHECKED_CAST")
    private fun copyFromContainer(container: ParcelableList, dialog: DialogInterface, which: Int) {
        // Identity and source-number columns are cleared first so the copied rows are not tied to
        // the source bill.
        clearColumns(0, arrayOf("List_ID", "Bill_ID", "\u6e90\u5355\u636e\u7f16\u53f7"))
        val list = ArrayList<BillItem>()
        for (map in container.list) {
            list.add(BillItem(map as MutableMap<String, Any>))
        }
        // The second flag is true only for bill type 1.
        addItems(list, billData.billType == 1, false)
    }

    private fun superHandleResult(requestCode: Int, resultCode: Int, index: Int, extraData: Bundle) {
        super.handleResult(requestCode, resultCode, index, extraData)
    }

    private fun loadPriceAfterCheck(item: BillItem, index: Int, checked: Boolean): FlowWarp<SqlDataResponse> {
        return buildGoodsPriceReq(item, index)
    }

    private fun onPriceReloaded(item: BillItem, index: Int, response: SqlDataResponse) {
        fillCostPrice(item, response.toMapList()[0], index)
        onItemChanged(item, index)
        detailList[index].refreshList()
    }

    private fun onReloadPriceFailed(item: BillItem, e: Throwable) {
        DialogUtils.showMessage(activity, "\u5546\u54c1" + item.goodsName + "\u63d0\u53d6\u4ef7\u683c\u5931\u8d25")
    }

    companion object {
        private fun formatQuantities(response: SqlDataResponse): List<Map<String, String>> {
            // Each row map is changed in place; the second key is filled from a third key, not
            // from itself.
            return response.toMapList().map { map ->
                map["\u53ef\u7528\u6570\u91cf"] =
                    Misc.formatString(Misc.parse(map["\u53ef\u7528\u6570\u91cf"], CommonData.NUMBERDECIMAL))
                map["\u5e93\u5b58\u6570\u91cf"] =
                    Misc.formatString(Misc.parse(map["\u5b9e\u9645\u6570\u91cf"], CommonData.NUMBERDECIMAL))
                map
            }
        }

        private fun applySerialNumber(item: BillItem, response: SqlDataResponse): BillItem {
            // first() throws NoSuchElementException when the response has no rows; a missing key
            // yields "".
            item.serialNumber = MapExt.getString(response.toMapList().first(), "\u5e8f\u5217\u53f7", "")
            return item
        }

        private fun applyAvailableQuantity(item: BillItem, response: SqlDataResponse): Boolean {
            val map = response.toMapList().firstOrNull()
            item.availableQuantity = Misc.toDecimal(map?.get("\u53ef\u7528\u6570\u91cf")).toDouble()
            item.stockQuantity = Misc.toDecimal(map?.get("\u53ef\u7528\u6570\u91cf")).toDouble()
            // false means no row came back; both quantities are still assigned from the missing
            // value.
            return map != null
        }

        private fun checkCardResult(response: SqlDataResponse): Boolean {
            // Fails with IllegalArgumentException carrying the message when the result flag is
            // false; first() throws on an empty response.
            require(Misc.toBoolean(response.toMapList().first()["\u7ed3\u679c\u7f16\u7801"])) {
                "\u5305\u542b\u65e0\u6548\u7684\u5361\uff0c\u8981\u91cd\u65b0\u63d0\u53d6\u4ef7\u683c\u4fe1\u606f"
            }
            return true
        }

        private fun updateAmounts(detailView: BillContract<*>, amounts: BillAmounts) {
            detailView.showAmounts(amounts)
        }
    }
}
