package app.bill

import DecimalFormatter
import android.content.DialogInterface
import app.order.removeMapKeys
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import flow.Consumers
import flow.FlowWarp
import java.util.Locale

abstract class BillItemPresenter<P : BillView2, MASTER : BillView4<BillItem, in P>, DETAIL : BillController<in P>> :
    BasePresenterImpl<BillItem, P, MASTER, DETAIL>(),
    BillView2 {

    private var defaultNum: Double = 0.0

    open fun showMasterDialog(requestType: Int, key: String, runnable: Runnable) {
        val message = String.format(
            Locale.CHINA, activity.getString(R.string.masterDialogMsg), key, key, key,
        )
        // Confirm also keeps only valid items and switches mode; cancel only runs the runnable.
        showConfirmDialog(requestType, message, { _, _ ->
            runnable.run()
            filterBy(requestType) { it.isValid }
            setMode(requestType)
        }, { _, _ -> runnable.run() }, null)
    }

    fun promptStockChange(requestType: Int) {
        showStockAlterDialog(requestType, { _, _ ->
            addFilteredItems(requestType)
        }, null)
    }

    fun promptStockDialog(requestType: Int) {
        val message = activity.getString(R.string.stockDialogMsg)
        showConfirmDialog(requestType, message, { _, _ ->
            loadChooseList(requestType)
        }, { _, _ -> loadAfterConfirm(requestType) }, null)
    }

    override fun updateItem(item: BillItem, fgNm: Int) {
        requestSerialNumber(item, fgNm)
            .subscribe(
                controllers[fgNm.coerceAtLeast(0)].lifecycle,
                { applyPriceAndRefresh(item, fgNm, it) },
                { handlePriceError(item, it) },
            )
    }

    open fun createItem(map: Map<String, String>, mode: Int): BillItem {
        return BillItem(map as MutableMap<String, String>)
    }

    protected fun showConfirmDialog(
        requestType: Int, message: String,
        conform: DialogInterface.OnClickListener,
        cancel: DialogInterface.OnClickListener,
        listener: DialogInterface.OnClickListener?,
    ) {
        // Blocks stacking a second dialog; the flag is cleared only by the dismiss callback, and
        // stays false when nothing is shown.
        if (isDialogShowing) return
        // A negative type means either list 0 or list 1 holding stock is enough.
        val toShow = if (requestType < 0) {
            hasStockInList(0) || hasStockInList(1)
        } else {
            hasStockInList(requestType)
        }
        isDialogShowing = toShow
        if (toShow) {
            DialogUtils.showDialog(
                activity, message, "关闭", conform, cancel, listener,
                {
                    it?.cancel()
                    isDialogShowing = false
                }, false,
            )
        }
    }

    protected fun showStockAlterDialog(
        requestType: Int,
        conform: DialogInterface.OnClickListener,
        listener: DialogInterface.OnClickListener?,
    ) {
        if (isDialogShowing) return
        val toShow = if (requestType < 0) {
            hasStockInList(0) || hasStockInList(1)
        } else {
            hasStockInList(requestType)
        }
        isDialogShowing = toShow
        if (toShow) {
            val message = activity.getString(R.string.stockAlterDialogMsg)
            DialogUtils.showDialog(
                activity, message, conform, listener,
                {
                    it!!.cancel()
                    isDialogShowing = false
                }, false,
            )
        }
    }

    protected fun <T> FlowWarp<T>.bindToLifecycle(itemPosition: Int, selector: Int) {
        // Values are ignored; the row refreshes on completion.
        subscribe(activity.lifecycle, Consumers.emptyConsume(),
            getErrorConsumer(), { updateRow(itemPosition, selector) })
    }

    protected fun resolveQuantity(bean: BillItem?, isStockOut: Boolean): Int {
        // Elvis binds tighter than ">", so a null bean counts as 0 and falls through to the
        // model's style or unit; the "!!" is reached only when bean is non-null.
        return if (bean?.subCount ?: 0 > 0) bean!!.subCount
        else (if (isStockOut) getModel().style else getModel().unit)
    }

    /** Index of a line in the list that [item] can be merged into, or -1. */
    open fun findMatchingIndex(billType: Int, item: BillItem): Int {
        val list = getListByType(billType)
        val formulaItem = item.checkPermission(getModel().orderTypeId, billType, permiss["销售立账方式"],
            getModel().orderKind,
        )
        val zjFlag = item.hasDiscount(getModel().orderTypeId)
        // With stock checks off, nothing merges and -1 is returned.
        return if (isStockCheckEnabled) {
            list.forEachIndexed { index, bill ->
                if (bill.getLevel() == item.getLevel() && bill.getIndex() == item.getIndex()) {
                    if (item.offsetRoll > 0) {
                        // max(..., 0) treats every non-positive id as equal, so -1 and 0 still
                        // match; the check runs only when the item has a positive offsetRoll.
                        if (Math.max(bill.Bill_ID, 0) != Math.max(item.Bill_ID, 0) ||
                            Math.max(bill.offsetRoll, 0) != Math.max(item.offsetRoll, 0)
                        ) return@forEachIndexed
                    }
                    if (zjFlag) {
                        val billWarehouseId = StockUtils.resolveWarehouseId(bill, getModel(), billType)
                        val itemWarehouseId = StockUtils.resolveWarehouseId(item, getModel(), billType)
                        if (billWarehouseId != itemWarehouseId) return@forEachIndexed
                    }
                    val billQuantity = resolveQuantity(bill, isSaleType(billType))
                    val itemQuantity = resolveQuantity(item, isSaleType(billType))
                    // The first line in list order whose level, index and quantity match wins;
                    // formula items must also agree on all four price fields.
                    if (billQuantity == itemQuantity) {
                        if (formulaItem && (bill.attributeValue != item.attributeValue || bill.commission != item.commission ||
                                bill.costUnitPrice != item.costUnitPrice ||
                                bill.formula3 != item.formula3)
                        ) return@forEachIndexed
                        return index
                    }
                }
            }
            -1
        } else -1
    }

    protected fun isSaleType(billType: Int): Boolean {
        return getModel().hasFlag(billType)
    }

    protected open fun loadDetailRecords(item: BillItem): FlowWarp<List<BillItem>> {
        // A failed lookup is turned into onLoadError's result, so the stream does not end in
        // error.
        return queryInventory(item, 0)
            .concatMap { stocks ->
                buildItemStock(item, this, stocks)
            }.onErrorReturn { onLoadError(this, it) }
    }

    protected fun filterEditableItems(): List<BillItem> {
        val result = mutableListOf<BillItem>()
        getListByType(0).iterator().also { iterator ->
            val allowZeroQty = getModel().isAllowZeroQty
            while (iterator.hasNext()) {
                val v = iterator.next()
                var fg = v.groupId
                if (v.checkPermission(getModel().orderTypeId, 0, permiss["销售立账方式"], getModel().orderKind,
                    )
                ) {
                    // Only non-negative groups are reset to the model's warehouse and returned;
                    // negative groups go straight to the keep-or-remove step.
                    if (fg >= 0) {
                        v.warehouseId = getModel().getMaskedValue(0)
                        v.warehouseName = getModel().customName
                        v.locationName = ""
                        v.locationId = 0
                        v.outTray = getModel().isPosted
                        v.inTray = getModel().isLocked
                        if (v.hasDiscount(getModel().orderTypeId)) {
                            v.serialNo = ""
                        }
                        result.add(v)
                    }
                    // Kept lines are marked with a negative id instead of being removed
                    if (allowZeroQty && fg != 0) {
                        if (fg > 0) fg = -fg
                        v.listId = fg
                    } else {
                        iterator.remove()
                    }
                }
            }
        }
        getItemsAt(0)
        controllers[0].reset()
        setSelectedItem(null, 0)
        adapter.setData(getListByType(0), "0")
        return result
    }

    open fun applyKeys(mode: Int, keys: Array<String>) {
        getItemsAt(mode).forEach { bill -> bill.removeMapKeys(keys) }
    }

    protected open fun fillCostPrice(item: BillItem, resultItem: MutableMap<String, String>, type: Int) {
        val costUnitPrice = if (item.checkPermission(getModel().orderTypeId, type, permiss["销售立账方式"], getModel().orderKind)) {
            // Permitted lines use their own cost, formatted to 8 decimals.
            DecimalFormatter.format(item.costUnitPrice, 8)
        } else StringUtils.toStringOrEmpty(resultItem["成本单价"])
        resultItem["成本价"] = costUnitPrice
        item.applyPriceMap(activity, resultItem, getModel().orderTypeId)
    }

    open fun recalculatePrice(item: BillItem, billType: Int) {
        item.recalculate(activity, 10000.0, getModel(), permiss)
        // A positive markup is kept; otherwise the unit conversion rate is used.
        item.priceMarkup = (if (item.priceMarkup > 0.0) item.priceMarkup
        else AppUtils.toBigDecimal(item.get("单位换算率")).toDouble())
        // A non-positive discount becomes the configured value but never below 100, e.g. 80 gives
        // 100 and 120 stays 120.
        if (item.discountRate <= 0.0) item.discountRate = Math.max(100.0, AppUtils.toBigDecimal(ConfigLoader.getValueCache().get("允许修改折扣" + getModel().orderTypeId)).toDouble())
        // Warehouse and tray are filled in only for lines without a unit count; sale types set
        // outTray, others inTray.
        if (item.unitCount <= 0) {
            item.warehouseName = StockUtils.resolveWarehouseName(item, getModel(), billType)
            item.warehouseId = StockUtils.resolveWarehouseId(item, getModel(), billType)
            if (getModel().hasFlag(billType)) item.outTray = getModel().isPosted
            else item.inTray = getModel().isLocked
        }
        // Archived lines use the label as is; type 1002 takes the larger of label and
        // calculationRound; otherwise a non-positive calculationRound falls back to defaultNum
        // when the quantity permission is set. The permission key gets "out"/"in" only for type
        // 14.
        val price: Double =
            if (item.isBillArchived(getModel().orderTypeId)) StringUtils.toDoubleOrZero(item.label)
            else (if (getModel().orderTypeId == 1002) Math.max(StringUtils.toDoubleOrZero(item.label), item.calculationRound)
            else Math.max(
                StringUtils.toDoubleOrZero(item.label),
                if (item.calculationRound <= 0.0) if (permiss["允许修改数量${
                        if (getModel().orderTypeId == 14) (if (billType == 0) "out" else "in") else ""
                    }"]
                ) defaultNum
                else item.calculationRound
                else item.calculationRound,
            ))
        item.quantity = price
    }

    open fun submitBillSummary() {
        // Only positive IDs, each once; the sequence is walked again by each fold.
        val orders = getListByType(0).asSequence().filter { it.Bill_ID > 0 }.distinctBy { it.Bill_ID }
        val bundle = getModel().bundle
        // IDs are joined with commas and the trailing one removed, e.g. 5 and 7 give "5,7"; no
        // orders give "".
        val orderIds = orders.fold(StringBuilder()) { s, it -> s.append(it.Bill_ID).append(',') }
        if (orderIds.isNotEmpty()) orderIds.deleteCharAt(orderIds.lastIndex)
        bundle.putString("订单单据IDS", orderIds.toString())
        // Each source number, including the last, is followed by ';'.
        val stringAppend = orders.fold(StringBuilder()) { s, it -> s.append(it.源单据编号).append(';') }
        val prefix = if (stringAppend.length > 0) "原单据编号:" else ""
        stringAppend.insert(
            0,
            if (AppUtils.toBoolean(permiss["录入单据时单据自动生成摘要"]) && !prefix.contains("APP提交单据")) "APP提交单据:$prefix"
            else prefix,
        )
        // slice(0..120) is inclusive, so longer notes keep 121 characters, e.g. 150 becomes 121.
        getModel().notes = if (stringAppend.length > 120) stringAppend.slice(0..120) else stringAppend.toString()
    }
}
