/*
 * Manages the goods lines of a bill. List 0 is bill.items and every other list type is
 * bill.selected. A line goes in through addGoodsItem, which merges it into a matching row when
 * findMatchingIndex finds one. It is then usually priced by buildSaveRequest (command 94), given
 * its stock by buildGoodsRequest (command 164) and written to dataHolder, the bill's cache, before
 * updateItem(null, type) reloads the amounts from that cache. Activity results, scans through
 * ScanService, member-card checks and the intercepts that setMessage installs all write to the
 * same lists and bill fields. Flows are FlowWarp chains subscribed on a lifecycle, and
 * isDialogShowing and ScanService.pending act as shared gates.
 */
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
import dialog.InputDialogFragment
import flow.FlowCallback
import flow.FlowEmitter
import helper.createQueryCallback
import helper.toCashAmount
import unnamed.roundMoney
import app.util.ParcelableMap
import util.SpUtils
import util.UiUtils
import app.api.LoaderFactory
import app.order.BillSubmitter
import app.util.AppUtils
import app.util.StringUtils
import java.text.ParseException
import androidx.lifecycle.Lifecycle
import lookup.createQueryCallback
import lookup.createSearchCallback
import lookup.removeMapKeys
import app.util.BuildFlags
import app.util.PrefsHelper
import DecimalFormatter
import app.order.removeMapKeys
import app.util.ConfigLoader
import com.fensatra.pro.R
import flow.Consumers
import java.util.Locale
import flow.Consumer
import scheduler.SchedulerProvider
import util.CollectionUtils
import androidx.fragment.app.Fragment
import callback.LoadCallback
import helper.OrderInfoHelper
import flow.FlowWarp as Observable
import java.math.RoundingMode
import unnamed.format

// Presenter for a bill made of goods items. It loads goods, prices, stock and card data
// for the items of the bill.
abstract class BillItemPresenter<P, MASTER : BaseContract<*, *>, DETAIL : BillController<*>>(
    activity: BillActivity,
    billData: BillOrder,
    master: MASTER,
    vararg detailList: DETAIL
) : BaseListPresenter<BillItem, P, MASTER, DETAIL>(activity, billData, master, *detailList),
    BillView2, DataListView {

    /**
     * Default quantity for a new line. initSettings reads it from the book's "defaultnum" setting,
     * falling back to the user's, and refreshPermissions sets it to 0 for bill types other than 14
     * when quantity editing is not allowed. recalculatePrice uses it when a line has no positive
     * calculationRound and the quantity-edit permission is true. ScanService keeps its own copy,
     * set through setDefaultNum.
     */
    private var defaultNum: Double = 0.0

    private val billHelper: BillHelper by lazy { BillHelper(activity, billData, this) }

    // Items without goods data are checked first and then loaded again.
    private fun prepareGoods(index: Int, item: BillItem): FlowWarp<BillItem> {
        // Only lines with no goods id that match the bill for list 0 go through the stock-policy
        // check and the stock query. Any other line is emitted unchanged, so callers can chain
        // this for every line without filtering first.
        return if (item.goodsId <= 0 && item.matchesBill(billData, 0)) {
            checkStockPolicy(item, index).flatMap { checked -> loadGoods(item, index, checked) }
        } else {
            FlowWarp.just(item)
        }
    }

    /**
     * Runs the stock query (command 164), which writes the available and stock quantities into
     * item, then emits the same item instance. The checked flag from checkStockPolicy does not
     * change the request.
     */
    private fun loadGoods(item: BillItem, index: Int, checked: Boolean): FlowWarp<BillItem> {
        return buildGoodsRequest(item, index).map { found -> keepItem(item, found) }
    }

    /**
     * Adds item to list index with insertIndex -1 on a return bill and 0 otherwise. In
     * addGoodsItem, -1 is never a valid position, so the line goes to the end in append mode or to
     * the top otherwise. 0 puts it at the top of a non-empty list; on an empty list it falls to
     * the same end-or-top rule.
     */
    private fun addWithDefaultSign(index: Int, item: BillItem): Triple<Int, BillItem, Boolean> {
        return addGoodsItem(index, item, if (isReturnMode()) -1 else 0)
    }

    private fun insertAddedItem(
        index: Int,
        added: Triple<Int, BillItem, Boolean>
    ): FlowWarp<Triple<Int, BillItem, Boolean>> {
        // Writes the added line into the cache under the list key (index as text) and passes the
        // triple on unchanged; attachRowId drops the new row id.
        return dataHolder.updateGoodsItem(added.second, index.toString()).map { rowId -> attachRowId(added, rowId) }
    }

    /**
     * Prices item for list 0 through loadGoodsInfo (command 94 unless a subclass overrides it) and
     * copies the first result row onto it. The checked flag does not affect the request.
     */
    private fun loadPrice(item: BillItem, checked: Boolean): FlowWarp<Unit> {
        return buildGoodsPriceReq(item, 0).map { response -> applyPrice(item, response) }
    }

    private fun applyPrice(item: BillItem, response: SqlDataResponse) {
        fillCostPrice(item, response.toMapList()[0], 0)
    }

    /**
     * The Unit argument only lets this follow loadPrice in a chain, so the stock query for list 0
     * starts once pricing has finished.
     */
    private fun loadStockAfterPrice(item: BillItem, unit: Unit): FlowWarp<Boolean> {
        return buildGoodsRequest(item, 0)
    }

    /**
     * Stores the line in the cache of list 0 once its stock is known. The found flag is not
     * consulted, so the line is written even when the stock query returned no row.
     */
    private fun insertAfterStock(item: BillItem, found: Boolean): FlowWarp<Long> {
        return dataHolder.updateGoodsItem(item, "0")
    }

    /**
     * Batches are chosen again only when there are lines to re-choose; otherwise list passes
     * through untouched, with no request.
     */
    private fun reChooseIfNeeded(reChooseList: List<BillItem>, list: List<BillItem>): FlowWarp<List<BillItem>> {
        return if (reChooseList.isNotEmpty()) reChooseGoods(reChooseList) else FlowWarp.just(list)
    }

    /**
     * With withPrice, each line gets the price query and its first row applied, and the lines are
     * then collected into a new ArrayList. Without it, the list passes through unpriced.
     */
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

    /**
     * Mutates item in place and returns it, so the collected list holds the same instances as the
     * input.
     */
    private fun applyPriceTo(item: BillItem, response: SqlDataResponse): BillItem {
        fillCostPrice(item, response.toMapList()[0], 0)
        return item
    }

    /**
     * Clears the selection of list 0 and redraws it. refresh() runs first, and only when the
     * presenter is not already listening.
     */
    private fun onGoodsAdded(list: List<BillItem>) {
        if (!listening) refresh()
        onItemChanged(null, 0)
        detailList[0].refreshList()
        // The added lines go into the bill's cache, which the totals count.
        dataHolder.updateGoodsList(getListByType(0), "0").subscribe(activity.lifecycle, { updateItem(null, 0) }, errorHandler)
    }

    /** The picked orders' partner becomes the bill's, before their lines come in (a new partner drops the lines' source links). */
    private fun takePartner(row: Map<String, Any>) {
        val id = AppUtils.toInt(row["往来单位ID"])
        // The partner changes only for a positive id that differs from the current one. A row with
        // id 0, or with the bill's own partner id, leaves both name and id untouched. A missing
        // name becomes an empty string.
        if (id > 0 && id != bill.partnerId) { bill.partnerName = row["往来单位名称"]?.toString() ?: ""; bill.partnerId = id }
    }

    private fun saveBillExtras(response: SqlDataResponse) {
        // Only the first row of the response is copied, and an empty response adds nothing. Each
        // key goes into billData.extras as a string, overwriting an earlier value under the same
        // key.
        val map = response.toMapList().firstOrNull()
        for ((key, value) in map ?: emptyMap()) {
            billData.extras.putString(key, value)
        }
    }

    /**
     * The Unit parameter is the result of saveBillExtras in the map step. That makes this query
     * (sql 11, with the customer id and the user id) run only after the first query's row is
     * stored.
     */
    private fun queryCustomerBalance(unit: Unit): FlowWarp<SqlDataResponse> {
        return api.query(
            sqlId = 11,
            body = FormRequestBody(billData.customerId, BaseApplication.getUserID())
        )
    }

    // Cumulative receivable = receivable balance - payable balance.
    private fun onCustomerBalance(reload: Boolean, response: SqlDataResponse) {
        val bundle = billData.extras
        val map = response.toMapList().firstOrNull() ?: emptyMap()
        // Worked example: balances of 500 and 120 store the formatted text of 380 under the key in
        // the escaped literal. A response without rows gives an empty map, so both balances are
        // read from absent entries.
        bundle.putString(
            "\u7d2f\u8ba1\u5e94\u6536",
            Misc.formatString(
                Misc.toDecimal(map["\u5e94\u6536\u4f59\u989d"])
                    .subtract(Misc.toDecimal(map["\u5e94\u4ed8\u4f59\u989d"]))
            )
        )
        onBalanceReady(reload, true)
    }

    /**
     * A failure in either query (57 or 11) ends here. The error is shown and loading is hidden,
     * while extras keeps whatever saveBillExtras had already stored.
     */
    private fun onCustomerBalanceError(e: Throwable) {
        DialogUtils.showError(activity, e)
        onLoadFailed()
    }

    private fun loadStockAfterCheck(item: BillItem, index: Int, checked: Boolean): FlowWarp<Boolean> {
        return buildGoodsRequest(item, index)
    }

    /**
     * True when at least one line has a quantity of zero or more. A list holding only negative
     * quantities gives false, and so does an empty list.
     */
    private fun hasQuantity(index: Int): Boolean {
        return getItemsAt(index).any { it.quantity >= 0 }
    }

    private fun onPriceLoaded(item: BillItem, index: Int, response: SqlDataResponse) {
        // Applies the first result row as the line's price, then reports that line as the changed
        // one for its list.
        fillCostPrice(item, response.toMapList()[0], index)
        onItemChanged(item, index)
    }

    /**
     * Shows a message built around the goods name and does nothing else, so the line keeps its
     * previous price.
     */
    private fun onPriceFailed(item: BillItem, e: Throwable) {
        DialogUtils.showMessage(activity, "\u5546\u54c1" + item.goodsName + "\u63d0\u53d6\u4ef7\u683c\u5931\u8d25")
    }

    // Applies the default warehouse and location when the result is marked as top.
    private fun applyDefaultWarehouse(item: BillItem, index: Int, response: SqlDataResponse): Boolean {
        // With no result row nothing changes and false is emitted. A row not marked isTop still
        // returns true but leaves the line's warehouse and location as they were.
        val map = response.toMapList().firstOrNull() ?: return false
        if (Misc.toInt(map["isTop"]) == 1) {
            item.warehouseId = Misc.toInt(map["\u4ed3\u5e93ID"])
            item.warehouseName = map["\u4ed3\u5e93\u540d\u79f0"] ?: ""
            item.locationId = Misc.toInt(map["\u8d27\u4f4dID"])
            item.locationName = map["\u8d27\u4f4d\u540d\u79f0"] ?: ""
            // Which fixed flag is set depends on whether the list is inbound. The flag becomes
            // true only for a line that already has a goods id: with goodsId 0 it stays false even
            // though the warehouse was taken.
            if (billData.isInbound(index)) {
                item.inStockFixed = item.goodsId > 0
            } else {
                item.outStockFixed = item.goodsId > 0
            }
        }
        return true
    }

    /**
     * Builds the positional body for sql 300, in this order: card code, two empty values, server
     * date, user id and bill type. The valid flag from the card check does not change the body.
     */
    private fun queryCard(cardCode: String, valid: Boolean): FlowWarp<SqlDataResponse> {
        val list = ArrayList<Any>()
        list.add(cardCode)
        list.add("")
        list.add("")
        list.add(BaseApplication.getServerDate())
        list.add(BaseApplication.getUserID())
        list.add(billData.billType)
        return api.query(sqlId = 300, body = FormRequestBody(list))
    }

    private fun onCardLoaded(order: OrderInfo?, response: SqlDataResponse) {
        // The first row becomes the bill's card data. The paid, discount and points amounts come
        // from order when it is a BillOrder, and fall back to zero for null or any other type.
        billData.cardInfo = response.toMapList()[0]
        billData.paidAmount = (order as? BillOrder)?.paidAmount ?: BigDecimal.ZERO
        billData.discountAmount = (order as? BillOrder)?.discountAmount ?: BigDecimal.ZERO
        billData.pointsAmount = (order as? BillOrder)?.pointsAmount ?: BigDecimal.ZERO
        // Without an order, the member-card re-pricing dialog is offered for list 0, and
        // confirming it resets mode 0. With an order, nothing more happens here.
        if (order == null) {
            showConfirmDialog(0, DialogInterface.OnClickListener { _, _ -> setMode(0) })
        }
    }

    private fun onCardFailed(order: OrderInfo?, e: Throwable) {
        // On failure, the card data, the code and all three amounts are cleared. Mode 0 is reset
        // only when an order was given, which is the opposite of onCardLoaded: that one prompts
        // only when there is no order.
        DialogUtils.showError(activity, e)
        billData.cardInfo = LinkedHashMap<String, String>()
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

    /**
     * The save response is not read here; it only makes the stock query run after the caller has
     * applied the price.
     */
    private fun loadStockAfterSave(item: BillItem, index: Int, response: SqlDataResponse): FlowWarp<Boolean> {
        return buildGoodsRequest(item, index)
    }

    private fun insertAfterCheck(
        added: Triple<Int, BillItem, Boolean>,
        index: Int,
        checked: Boolean
    ): FlowWarp<Long> {
        // Writes the added line (the second value of the triple) into the cache of list index once
        // the stock-policy check has finished. The checked value is not consulted.
        return dataHolder.updateGoodsItem(added.second, index.toString())
    }

    private fun addGoodsOf(index: Int, list: List<BillItem>): FlowWarp<Triple<Int, BillItem, Boolean>> {
        return addGoodsList(index, list)
    }

    private fun scrollToAdded(index: Int, added: Triple<Int, BillItem, Boolean>) {
        // Scrolls to the triple's first value, which is the row position addGoodsItem returned:
        // either the merged row or the inserted one.
        detailList[index].scrollTo(added.first)
    }


    private fun clearSelection(index: Int) {
        onItemChanged(null, index)
    }

    // Replaces the items with the copied source bill rows.
    @Suppress("UNCHECKED_CAST")
    private fun copyFromContainer(container: ParcelableList<Map<String, Any>>, dialog: DialogInterface, which: Int) {
        // Strips List_ID, Bill_ID and the escaped source-number key from every line already in
        // list 0 before the copied rows are added, so those lines no longer point at their source
        // rows.
        clearColumns(0, arrayOf("List_ID", "Bill_ID", "\u6e90\u5355\u636e\u7f16\u53f7"))
        val list = ArrayList<BillItem>()
        for (map in container.list) {
            list.add(BillItem(map as MutableMap<String, Any>))
        }
        // The partner comes from the first copied row only, and is taken before addItems runs.
        container.list.firstOrNull()?.let { takePartner(it) }
        // The size flag is true only for bill type 1. With listType false, priceGoods gives the
        // lines it adds directly only a stock query, instead of the full check, price and stock
        // chain.
        addItems(list, billData.billType == 1, false)
    }

    private fun superHandleResult(requestCode: Int, resultCode: Int, index: Int, extraData: Bundle) {
        // Forwards to the superclass handleResult with the arguments in the order received.
        // onActivityResultForward calls it when request 64's department dialog is answered.
        super.handleResult(requestCode, resultCode, index, extraData)
    }

    /**
     * The checked result of the stock policy only orders this price query after the check.
     */
    private fun loadPriceAfterCheck(item: BillItem, index: Int, checked: Boolean): FlowWarp<SqlDataResponse> {
        return buildGoodsPriceReq(item, index)
    }

    private fun onPriceReloaded(item: BillItem, index: Int, response: SqlDataResponse) {
        // After the price is applied, the line is reported as changed and the whole list is
        // redrawn, so the new price shows at once.
        fillCostPrice(item, response.toMapList()[0], index)
        onItemChanged(item, index)
        detailList[index].refreshList()
    }

    private fun onReloadPriceFailed(item: BillItem, e: Throwable) {
        DialogUtils.showMessage(activity, "\u5546\u54c1" + item.goodsName + "\u63d0\u53d6\u4ef7\u683c\u5931\u8d25")
    }

    companion object {
        /** The amount of the presenter's goods list (list 0). */
        fun totalAmount(presenter: BillItemPresenter<*, *, *>): Double = presenter.getListByType(0).sumOf { it.totalAmount }

        private fun formatQuantities(response: SqlDataResponse): List<Map<String, String>> {
            // Mutates each row map in place and returns the same maps. The quantities are parsed
            // with CommonData.NUMBERDECIMAL and written back as formatted text.
            return response.toMapList().map { map ->
                map["\u53ef\u7528\u6570\u91cf"] =
                    Misc.formatString(Misc.parse(map["\u53ef\u7528\u6570\u91cf"], CommonData.NUMBERDECIMAL))
                // The second key is filled from a different source column than its own, so each
                // row then carries both the formatted available quantity and the formatted value
                // of that other column.
                map["\u5e93\u5b58\u6570\u91cf"] =
                    Misc.formatString(Misc.parse(map["\u5b9e\u9645\u6570\u91cf"], CommonData.NUMBERDECIMAL))
                map
            }
        }

        private fun applySerialNumber(item: BillItem, response: SqlDataResponse): BillItem {
            // Takes the serial number from the first row, defaulting to empty. With no row,
            // first() throws, and fetchGoodsDetail's onErrorReturn keeps the item unchanged.
            item.serialNumber = MapExt.getString(response.toMapList().first(), "\u5e8f\u5217\u53f7", "")
            return item
        }

        private fun applyAvailableQuantity(item: BillItem, response: SqlDataResponse): Boolean {
            val map = response.toMapList().firstOrNull()
            // Both the available quantity and the stock quantity take the first row's
            // available-quantity column. The result is true only when a row came back.
            item.availableQuantity = Misc.toDecimal(map?.get("\u53ef\u7528\u6570\u91cf")).toDouble()
            item.stockQuantity = Misc.toDecimal(map?.get("\u53ef\u7528\u6570\u91cf")).toDouble()
            return map != null
        }

        private fun checkCardResult(response: SqlDataResponse): Boolean {
            // require throws IllegalArgumentException with the escaped message when the first
            // row's result code is not true. In loadBills, that error skips the card query and
            // ends in onCardFailed.
            require(Misc.toBoolean(response.toMapList().first()["\u7ed3\u679c\u7f16\u7801"])) {
                "\u5305\u542b\u65e0\u6548\u7684\u5361\uff0c\u8981\u91cd\u65b0\u63d0\u53d6\u4ef7\u683c\u4fe1\u606f"
            }
            return true
        }

        private fun updateAmounts(detailView: BillController<*>, amounts: BillAmounts) {
            detailView.showAmounts(amounts)
        }
    }


	/**
	 * Redraws after lines were added, for request code 3 (summary), 2 (open the lines for editing)
	 * or any other code; list holds the triples from addGoodsItem. setLoading(true) is called at
	 * the end on every path.
	 */
	private fun handleResult(requestCode: Int, presenter: BillItemPresenter<*, *, *>, position: Int, list: List<Triple<Int, BillItem, Boolean>>) {
		val items: MutableList<BillItem>
		when (requestCode) {
			3 -> {
				presenter.view.setLoading(true)
				presenter.bindings[position].clearSelection()
				presenter.updateItem(null, position)
				// Code 3 also rebuilds the source order ids and the notes from the lines' source
				// bills, through submitBillSummary.
				presenter.submitBillSummary()
			}
			2 -> {
				items = ArrayList(list.size)
				for (pair in list) {
					items.add(pair.second)
				}
				presenter.openInputActivity(position, items)
			}
			else -> {
				presenter.updateItem(null, position)
				presenter.view.setLoading(true)
				// A single added line is selected when it was merged into an existing row (third
				// is true); when it was inserted, only its row is redrawn. Several lines clear the
				// selection instead.
				if (list.size == 1) {
					val pair = list.single()
					if (pair.third) {
						presenter.bindings[position].selectRow(pair.first)
					} else {
						presenter.bindings[position].refreshRow(pair.first)
					}
				} else {
					presenter.bindings[position].clearSelection()
				}
			}
		}
		presenter.view.setLoading(true)
	}

	// Looks up the cost price only for items that have none yet
	private fun loadCostPriceIfMissing(presenter: BillItemPresenter<*, *, *>, position: Int, triple: Triple<Int, BillItem, Boolean>): FlowWarp<Triple<Int, BillItem, Boolean>> {
		// A line is queried only when costPrice is zero or less and hasCostPrice() is false. For
		// example, costPrice 0 with hasCostPrice() true keeps the triple without a request.
		return if (triple.second.costPrice <= 0.0 && !triple.second.hasCostPrice()) {
			presenter.queryCostPrice(triple.second, position).map { response -> applyResponse(triple, presenter, position, response) }
		} else {
			FlowWarp.just(triple)
		}
	}

	private fun applyResponse(triple: Triple<Int, BillItem, Boolean>, presenter: BillItemPresenter<*, *, *>, position: Int, response: SqlDataResponse): Triple<Int, BillItem, Boolean> {
		val list = response.toMapList()
		val map = list.firstOrNull()

		// With no result row the line stays unpriced; the triple is emitted either way, so the
		// chain continues.
		if (map == null) {
			return triple
		}
		presenter.fillCostPrice(triple.second, map, position)
		return triple
	}

	private fun handleSaveError(complete: FlowCallback<List<BillItem>>, presenter: BillItemPresenter<*, *, *>, e: Throwable?) {
		// The completion callback receives an empty list before the error is shown, so the
		// caller's flow ends with no lines instead of waiting.
		complete.onResult(emptyList())
		presenter.view.setLoading(true)
		UiUtils.showError(presenter.activity, e)
	}

	private fun checkPermission(item: BillItem, presenter: BillItemPresenter<*, *, *>, list: List<Map<String, Any?>>): FlowWarp<List<BillItem>> {
		val obs: FlowWarp<List<BillItem>>
		// Cases by the number of stock rows: none, for a batch-managed line, gives one copy with
		// an empty 批号; exactly one gives one copy filled from that row; any other count goes to
		// the picker dialog.
		if (list.isEmpty() && item.isBatchManaged()) {
			// The copy starts from a new HashMap of the line's data, so putting or removing keys
			// on it leaves the original line's map as it was.
			val newItem = BillItem(HashMap(item.data))
			newItem["批号"] = ""
			// indexID is removed so the copy does not carry the original line's row key.
			newItem.remove("indexID")
			obs = FlowWarp.just(listOf(newItem))
		} else if (list.size == 1) {
			val select = list.single()
			val newItem = BillItem(HashMap(item.data))
			newItem.remove("indexID")
			// The batch row's 数量 is the batch sheet's typed quantity (0); the line keeps its own.
			newItem.putAll((select - "数量") as Map<String, Any>)
			// 可用数量 and 库存数量 are replaced with formatted values parsed from the row's 可用数量 and
			// 实际数量, overwriting what putAll copied.
			val stock = Misc.formatString(Misc.parse(select["可用数量"]), CommonData.NUMBERDECIMAL)
			newItem["可用数量"] = stock
			val actualStock = Misc.formatString(Misc.parse(select["实际数量"]), CommonData.NUMBERDECIMAL)
			newItem["库存数量"] = actualStock
			obs = FlowWarp.just(listOf(newItem))
		} else {
			// Several batches: let the user pick them
			obs = FlowWarp.create { emitter: FlowEmitter<List<BillItem>> -> showGoodsSelect(item, list, presenter, emitter) }
		}
		return obs
	}

	private fun showGoodsSelect(item: BillItem, list: List<Map<String, Any?>>, presenter: BillItemPresenter<*, *, *>, emitter: FlowEmitter<List<BillItem>>) {
		// The flow stays open until the dialog finishes: onFinish emits the picked rows as new
		// lines and completes. setCancelable(false) means the dialog cannot be dismissed by
		// cancelling it.
		val inputDialogFragment = InputDialogFragment()
		inputDialogFragment.setOnInputFinishListener(object : InputDialogFragment.OnInputFinishListener {
			override fun onFinish(selectList: List<Map<String, String>>) {
				val list = ArrayList<BillItem>(selectList.size)
				for (map in selectList) {
					list.add(BillItem(map as MutableMap<String, Any>))
				}
				emitter.onNext(list)
				emitter.onComplete()
			}
		})
		inputDialogFragment.setCancelable(false)
		// The dialog reads these arguments: the goods id, the line's data, the stock rows, the
		// scanBaseUnit book setting, the line's warehouse id and the bill type.
		val bundle = Bundle()
		bundle.putInt("goodsid", item.goodsId)
		bundle.putParcelable("item", ParcelableMap(item.data))
		bundle.putParcelable("select", ParcelableList(list))
		bundle.putBoolean("scanBaseUnit", SpUtils.getPersonalBillSpValue(presenter.activity, presenter.order.orderTypeId, "scanBaseUnit", false) as Boolean)
		bundle.putInt("stockid", StockUtils.getStockId(item, presenter.order, 0))
		bundle.putInt("ordertypeid", presenter.order.orderTypeId)
		inputDialogFragment.setArguments(bundle)
		inputDialogFragment.show(presenter.activity.getSupportFragmentManager(), "input")
	}

	private fun loadOnError(presenter: BillItemPresenter<*, *, *>, e: Throwable?): List<BillItem> {
		// The error is shown and an empty list is returned, so a failed stock lookup adds no lines
		// but does not end the caller's chain with an error.
		UiUtils.showError(presenter.activity, e)
		return listOf<BillItem>()
	}

	private fun onDialogDismiss(presenter: BillItemPresenter<*, *, *>, di: DialogInterface?) {
		// Closing the batch dialog by dismissing or cancelling it clears confirmEnabled.
		presenter.confirmEnabled = (false)
	}

	private fun onDialogCancel(presenter: BillItemPresenter<*, *, *>, di: DialogInterface?) {
		presenter.confirmEnabled = (false)
	}

	private fun runOnConfirm(runnable: Runnable, di: DialogInterface?, which: Int) {
		runnable.run()
	}

	private fun runThenRefresh(runnable: Runnable, requestType: Int, presenter: BillItemPresenter<*, *, *>, di: DialogInterface?, which: Int) {
		// The action runs first. Then the mode is reset for every list when requestType is
		// negative, or for that one list otherwise.
		runnable.run()
		if (requestType < 0) {
			for (type in presenter.bindings.indices) {
				presenter.setMode(type)
			}
		} else {
			presenter.setMode(requestType)
		}
	}

	private fun addFilteredItems(requestType: Int, presenter: BillItemPresenter<*, *, *>, di: DialogInterface?, which: Int) {
		// Each list (or only requestType's list) is re-priced for lines that are not excluded and
		// carry no batch number. Lines that have a batch keep their warehouse and price.
		if (requestType < 0) {
			for (type in presenter.bindings.indices) {
				val filtered = ArrayList<BillItem>()
				for (item in presenter.getListByType(type)) {
					if (!item.isExcluded(presenter.order.orderTypeId, requestType, presenter.permiss["销售立账方式"] as Boolean, presenter.order.settleMode)) {
						if (item.batchNumber.isEmpty()) {
							filtered.add(item)
						}
					}
				}
				// prepareGoods resets each kept line to the bill's warehouse and re-prices it.
				// When the chain completes, subscribeObs clears the selection of requestType's
				// list, or of all lists when requestType is negative.
				presenter.subscribeObs(presenter.prepareGoods(filtered, type), requestType)
			}
		} else {
			val filtered = ArrayList<BillItem>()
			for (item in presenter.getListByType(requestType)) {
				if (!item.isExcluded(
						presenter.order.orderTypeId,
						requestType,
						presenter.permiss["销售立账方式"] as Boolean,
						presenter.order.settleMode
					)) {
					if (item.batchNumber.isEmpty()) {
						filtered.add(item)
					}
				}
			}
			presenter.subscribeObs(presenter.prepareGoods(filtered, requestType), requestType)
		}
	}

	private fun loadChooseList(requestType: Int, presenter: BillItemPresenter<*, *, *>, di: DialogInterface?, which: Int) {
		// For each list, when the bill re-chooses batches for it, the editable lines of list 0 are
		// first taken out and their batches chosen again by queryItems. Then the non-excluded
		// lines are re-priced, and only a true result goes on to checkGoodsExists.
		if (requestType < 0) {
			for (type in presenter.bindings.indices) {
				presenter.subscribeObs(
					presenter.queryItems(if (presenter.order.isReChoose(type)) {
						presenter.filterEditableItems()
					} else {
						emptyList<BillItem>()
					})
						.concatMap { items ->
							val filtered = ArrayList<BillItem>()
							for (item in presenter.getListByType(type)) {
								if (!item.isExcluded(
										presenter.order.orderTypeId,
										requestType,
										presenter.permiss["销售立账方式"] as Boolean,
										presenter.order.settleMode
									)) {
									filtered.add(item)
								}
							}
							presenter.prepareGoods(filtered, type)
						}
						.filter { it }
						.concatMap { presenter.checkGoodsExists(type) }, requestType)
			}
		} else {
			presenter.subscribeObs(
				presenter.queryItems(if (presenter.order.isReChoose(requestType)) {
					presenter.filterEditableItems()
				} else {
					emptyList<BillItem>()
				})
					.concatMap { items ->
						val filtered = ArrayList<BillItem>()
						for (item in presenter.getListByType(requestType)) {
							if (!item.isExcluded(
									presenter.order.orderTypeId,
									requestType,
									presenter.permiss["销售立账方式"] as Boolean,
									presenter.order.settleMode
								)) {
								filtered.add(item)
							}
						}
						presenter.prepareGoods(filtered, requestType)
					}
					.filter { it }
					.concatMap { presenter.checkGoodsExists(requestType) }, requestType)
		}
	}

	private fun loadAfterConfirm(presenter: BillItemPresenter<*, *, *>, requestType: Int, di: DialogInterface?, which: Int) {
		// Like loadChooseList, but it stops after re-pricing: there is no existence check, and
		// subscribeObs gets requestType as the list to clear when the chain completes.
		presenter.subscribeObs(
			presenter.queryItems(if (presenter.order.isReChoose(requestType)) presenter.filterEditableItems() else emptyList<BillItem>())
				.concatMap { list ->
					val filtered = ArrayList<BillItem>()
					for (item in presenter.getListByType(requestType)) {
						if (!item.isExcluded(
								presenter.order.orderTypeId,
								requestType,
								presenter.permiss["销售立账方式"] as Boolean,
								presenter.order.settleMode
							)) {
							filtered.add(item)
						}
					}
					presenter.prepareGoods(filtered, requestType)
				}, requestType)
	}

	private fun loadItemsFromList(presenter: BillItemPresenter<*, *, *>, list: List<BillItem>): FlowWarp<BillItem> {
		// Adds the loaded lines to list 0, merging where findMatchingIndex finds a row, and keeps
		// only the line from each triple.
		return presenter.batchAddGoods(0, list).map { m -> extractItem(m) }
	}

	private fun extractItem(m: Triple<Int, BillItem, Boolean>): BillItem {
		return m.second
	}

	private fun openInputActivity(index: Int, list: List<BillItem>) {
		// Loading is hidden before the list editor is launched with the lines and the list index.
		hideLoading()
		activity.launchStartup(BillActivity.Mode.ListMode(list, index), 0)
	}

	private fun updateRowOrCell(type: Int, row: Int, presenter: BillItemPresenter<*, *, *>) {
		// Cases by sign. A negative type with any row clears every list's selection and reloads
		// its amounts. A valid type with a negative row clears only that list. Both non-negative
		// select the row and show that line. For example, (1, -1) clears list 1 and (0, 3) selects
		// row 3 of list 0. A type beyond the lists, with a negative row, does nothing.
		if (type < 0 || row < 0) {
			if (type >= 0) {
				if (type < presenter.bindings.size) {
					presenter.bindings[type].clearSelection()
					presenter.updateItem(null, type)
				}
			} else {
				var index = 0
				for (billController in presenter.bindings) {
					billController.clearSelection()
					presenter.updateItem(null, index)
					index++
				}
			}
		} else {
			presenter.bindings[type].selectRow(row)
			presenter.updateItem(presenter.getListByType(type)[row], type)
		}
	}

	private fun showAccountPicker() {
		val activity = this.activity
		// Takes the first account whose 账户ID is 56 or 57 and whose 金额 is above zero. That row
		// replaces every 56/57 row in the payment list and becomes the bill's account. With no
		// such row, nothing changes.
		val accountSelectCallback = { info: List<Map<String, String>>, _: Array<String> ->
			var slot: Map<String, String>? = null
			for (item in info) {
				val typeId = Misc.toInt(item["账户ID"])
				if (typeId in 56..57 && Misc.parse(item["金额"]).toDouble() > 0.0) {
					slot = item
					break
				}
			}
			if (slot != null) {
				order.account = slot["账户名称"] ?: ""
				order.accountid = Misc.toInt(slot["账户ID"])
				order.listOfMaps.removeAll { Misc.toInt(it["账户ID"]) in 56..57 }
				order.listOfMaps.add(slot)
			}
		}
		// Query 75 is sent with the bill type, 1 for a return bill or 0 otherwise, the bill id and
		// the user; the callback above receives the rows.
		soundManager.query(activity.createQueryCallback(accountSelectCallback), 75, order.orderTypeId, if (order.isReturn()) 1 else 0, order.billId, BaseApplication.getUserID())
	}

	private fun clampTaxMoney(amounts: BillAmounts): BigDecimal {
		return if (amounts.taxMoney.compareTo(BigDecimal.ZERO) < 0) BigDecimal.ZERO else amounts.taxMoney
	}

	private fun applyPaymentRemainder(presenter: BillItemPresenter<*, *, *>, costAccounts: List<MutableMap<String, Any>>, decimal: BigDecimal): BigDecimal {
		// Cash is what is left after the discount, deposit and other money. For example, 250 - 10
		// - 50 - 0 leaves 190, which is rounded and converted to a cash amount. Any result of zero
		// or less becomes zero.
		var cash = decimal.subtract(presenter.order.discountMoney)
		cash = cash.subtract(presenter.order.depositMoney)
		cash = cash.subtract(presenter.order.otherMoney)
		if (cash.compareTo(BigDecimal.ZERO) > 0) {
			cash = toCashAmount(cash.roundMoney())
		} else {
			cash = BigDecimal.ZERO
		}
		// single() requires exactly one cash row; getTotal calls this only when its filtered list
		// has size 1.
		val primaryCostAccount = costAccounts.single()
		primaryCostAccount["支付金额"] = cash.roundMoney()
		// payMoney receives the cash value, while the function returns the incoming total
		// unchanged.
		presenter.order.payMoney = cash
		return decimal
	}

	override fun queryItems(reChooseList: List<BillItem>): FlowWarp<List<BillItem>> {
		// No lines gives an empty list without a request. Only the first line's warehouse is
		// checked: when it has none, a toast asks for one and nothing is queried.
		val item = reChooseList.firstOrNull()
		if (item == null) {
			return FlowWarp.just(emptyList<BillItem>())
		}
		if (StockUtils.getStockId(item, order, 0) <= 0) {
			UiUtils.showToast(activity, "请先选择仓库")
			return FlowWarp.just(emptyList<BillItem>())
		} else {
			// The re-choose cache is cleared first. Then each line's stock rows are loaded in
			// turn, the lines built from them are added to list 0 through batchAddGoods, and all
			// added lines are collected into one list.
			CommonData.reChooseCache = null
			val collection = ArrayList<FlowWarp<List<BillItem>>>(reChooseList.size)
			for (goods in reChooseList) {
				collection.add(queryGoodsStock(goods))
			}
			return FlowWarp.concat(collection)
				.concatMap { items -> loadItemsFromList(this, items) }
				.collectInto(ArrayList<BillItem>())
		}
	}



    open fun requestAmounts(reset: Boolean) {
        // Runs only while the screen is at least CREATED; otherwise loading is hidden and no query
        // is made.
        if (isAttached) {
            // submitFlag records whether the submitter's selected type is BILL_SUBMIT, compared by
            // reference, before the queries start.
            bill.submitFlag = submitter.getSelectedType() === BillSubmitter.SubmitType.BILL_SUBMIT
            val loader = LoaderFactory.getInstance(activity(), 3)
            // Query 57 stores its first row into extras, then query 11 fetches the partner
            // balances. reset is sent as 1 or 0, and onCustomerBalance also uses it to decide
            // whether the amounts are reloaded.
            loader.requestSqlData(
                sqlId = 57,
                body = FormRequestBody(
                    bill.orderTypeId,
                    if (reset) 1 else 0,
                    bill.payCount,
                    BaseApplication.getUserID()
                )
            )
                .map { response ->
                    saveBillExtras(response)
                }
                .flatMap { response -> queryCustomerBalance(response) }
                .also { flow ->
                    flow.subscribe(this.activity().getLifecycle(),
                        { response ->
                            onCustomerBalance(reset, response)
                        },
                        { error ->
                            onCustomerBalanceError(error)
                        })
                }
        } else {
            onNotAttached()
        }
    }

    override fun onDataChanged(base: OrderInfo, login: Boolean) {
        super.onDataChanged(base, login)
        // Looks for the first goods row with a positive Former_Type; when there is none,
        // serialFormerType keeps its old value. The cast requires base to be a BillOrder.
        val goods = (base as BillOrder).goodsList.firstOrNull {
            AppUtils.toInt(it?.get("Former_Type")) > 0
        }
        if (goods != null) {
            bill.serialFormerType = AppUtils.toInt(goods.get("Former_Type"))
        }
    }

    open fun getListByType(type: Int): MutableList<BillItem> {
        // Type 0 is bill.items; any other value, including a negative one, is bill.selected.
        // Callers that mean both lists handle a negative type themselves before calling this.
        return if (type == 0) bill.items else bill.selected
    }

    override fun refreshPermissions() {
        super.refreshPermissions()
        // The account picker opens only for a bill with a source that is neither locked nor
        // editable, and only when the permission named by the escaped key is granted.
        if (bill.orderSourceId > 0 && !bill.isLocked && !bill.isEditable()) {
            val flag = permissions["\u5f55\u5165\u5355\u636e\u65f6\uff0c\u6709\u9884\u6536\u9884\u4ed8\u4f59\u989d\u7684\u5f80\u6765\u5355\u4f4d\u9ed8\u8ba4\u9884\u6536\u9884\u4ed8\u8d26\u6237"] as Boolean
            if (flag) {
                showAccountPicker()
            }
        }
        bill.setMessageKey(
            null,
            "\u5141\u8bb8\u5fc5\u987b\u6309\u6210\u4ea4\u91d1\u989d\u6536\u4ed8\u6b3e",
            permissions["\u5141\u8bb8\u5fc5\u987b\u6309\u6210\u4ea4\u91d1\u989d\u6536\u4ed8\u6b3e"]
        )
        // Bill type 14 keeps its default quantity; other bill types without the quantity-edit
        // permission get 0.
        if (bill.orderTypeId != 14 && !(permissions["\u5141\u8bb8\u4fee\u6539\u6570\u91cf"] as Boolean)) {
            defaultNum = 0.0
        }
    }

    open fun refreshAt(index: Int) {
        // index is a list type here: all lines of that list are re-priced and re-stocked through
        // prepareGoods.
        clearInternal(getItemsAt(index), index)
    }

    override fun applyDefaultValues(defaultList: List<Map<String, String>>) {
        super.applyDefaultValues(defaultList)
        // defaultList is read by position: the partner at 3 for a stock order or 2 otherwise, the
        // out warehouse at 4, the in warehouse at 5, and the bank at 6 for a read-only bill or 7
        // otherwise. An index past the end of the list throws.
        val defaultCustomer =
            defaultList[if (bill.isStockOrder()) 3 else 2]
        val id = AppUtils.toInt(defaultCustomer["基本信息ID"])
        // The partner changes only for a positive id that differs from the current one; its
        // address goes into the bundle under 往来单位地址.
        if (id > 0 && id != bill.orderSourceId) {
            bill.orderSourceId = id
            bill.sourceName = defaultCustomer["名称"] ?: ""
            bill.bundle.putString(
                "往来单位地址",
                defaultCustomer["add"]
            )
        }
        // The out warehouse is filled when the bill takes stock out of list 0 and has none yet.
        // The in warehouse is filled only when that branch is not taken, and then only if
        // secondaryId is 0 or less.
        if (bill.isOutStock(0) && bill.primaryId <= 0) {
            val defaultDepot =
                defaultList[4]
            val tein_id = AppUtils.toInt(defaultDepot["基本信息ID"])
            bill.primaryId = tein_id
            bill.outstock = defaultDepot["名称"] ?: ""
            bill.outTray = AppUtils.toBoolean(defaultDepot["outTray"])
        } else if (bill.secondaryId <= 0) {
            val defaultDepot =
                defaultList[5]
            val tein_id = AppUtils.toInt(defaultDepot["基本信息ID"])
            bill.storeid = tein_id
            bill.stock = defaultDepot["名称"] ?: ""
            bill.inTray = AppUtils.toBoolean(defaultDepot["inTray"])
        }
        val defaultBank =
            defaultList[if (bill.isReadOnly()) 6 else 7]
        val bankId = AppUtils.toInt(defaultBank["基本信息ID"])
        // The default bank becomes the only payment account, and status 8 is set, only on a bill
        // without lines.
        if (bankId > 0 && bill.items.isEmpty()) {
            applyDetailFields(defaultBank["名称"] ?: "", bankId, "")
            bill.setStatus(8)
        }
    }

    override fun initListeners() {
        super.initListeners()
        val partnerDelegate =
            bill.getDefaults("partnerid") as ValueDelegate
        // Partner change: for a positive id while no load is running, every list is re-priced.
        // With flag 128, the partner's balance is also loaded again, with reset true.
        partnerDelegate.addAfter(
            "partnerid"
        ) { _: Int?, i: Int ->
            if (i > 0 && !isLoading) {
                for (row in itemList.indices) {
                    refreshAt(row)
                }
                if (bill.hasFlag(128)) {
                    reloadPartnerData(true)
                }
            }
        }
        // Each new preferential amount is compared with the taxMoney of list 0. A larger value
        // shows a message but is kept.
        bill.addAfter(
            "preferential"
        ) { _: Any?, d: Any ->
            requestAmountsFlow(0).subscribe(activity.lifecycle,
                { amounts: BillAmounts ->
                    if (AppUtils.toBigDecimal(d).toDouble() > amounts.taxMoney.toDouble() && !isLoading) {
                        DialogUtils.showMessage(activity(),
                            "\u4f18\u60e0\u91d1\u989d\u5927\u4e8e\u6210\u4ea4\u91d1\u989d")
                    }
                } ,
                { onAmountError(it) })
        }

        val departDelegate =
            bill.getDefaults("departid") as ValueDelegate
        // Department change: for a positive id on a bill not flagged editable, a dialog offers to
        // re-price every list. Separately, a selected card name is checked again through
        // loadBills.
        departDelegate.addAfter(
            "departid"
        ) { _: Int?, integer: Int ->
            if (integer > 0 && !bill.isEditableFlag()) {
                showDepartConfirm(-1,
                    { _, _ ->
                        for (row in itemList.indices) {
                            refreshAt(row)
                        }
                    })
            }
            if (bill.selectedName.isNotEmpty()) {
                loadBills(bill.selectedName, bill)
            }
        }
        val storeDelegate =
            bill.getDefaults("storeid") as ValueDelegate
        // Warehouse change: an editable bill re-chooses batches and re-prices list 0 at once,
        // while any other bill asks first through promptStockDialog. Ids of 0 or less are ignored.
        storeDelegate.addAfter(
            "storeid"
        ) { _: Int?, i: Int ->
            if (i > 0) {
                if (bill.isEditableFlag()) {
                    changeStore(0)
                } else {
                    promptStockDialog(0)
                }
            }
        }
        val depotDelegate =
            bill.getDefaults("outstockid") as ValueDelegate
        // A change of out warehouse prompts for list 0 only when no load is running, so values set
        // while a bill loads do not open the dialog.
        depotDelegate.addAfter(
            "outstockid"
        ) { _: Int?, i: Int ->
            if (i > 0 && !isLoading) {
                promptStockDialog(0)
            }
        }
        // The validator returns true in every case, so the card value itself is accepted; an
        // invalid card only has cardNo cleared afterwards. An empty card map counts as invalid and
        // shows no message.
        val vip = bill.addValidator("vipCard") { _: Map<String, String>?, card: Map<String, String> ->
            var result = !card.isEmpty()
            if (result) {
                // s_Syb is the card state. An expiry date before the bill's sortOrderDate turns it
                // into 4 whatever it was, and an unparsable date leaves it as read.
                var state = AppUtils.toInt(card["s_Syb"])

                try {
                    val format = StringUtils.DATE_FORMAT
                    val date = format.parse(card["有效日期"] ?: "")
                    val expired = date != null &&
                        date.compareTo(format.parse(bill.sortOrderDate)) == -1
                    // an expired card is handled like state 4
                    if (expired) {
                        state = 4
                    }
                } catch (e: ParseException) {
                }
                // Each state other than 1 shows one message, except that the limit states -3 and
                // -2 stay silent on bill type 4. An unlisted state shows nothing but still counts
                // as invalid below.
                when (state) {
                    1 -> {}
                    -3 -> if (bill.orderTypeId != 4) {
                        DialogUtils.showMessage(activity(), "\u6b64\u4f1a\u5458\u5361\u8d85\u51fa\u91d1\u989d\u6d88\u8d39\u9650\u5236")
                    }

                    -2 -> if (bill.orderTypeId != 4) {
                        DialogUtils.showMessage(activity(), "\u6b64\u4f1a\u5458\u5361\u8d85\u51fa\u6b21\u6570\u6d88\u8d39\u9650\u5236")
                    }

                    -1 -> DialogUtils.showMessage(
                        activity(),
                        "\u6b64\u5361\u5df2\u7ecf\u4f5c\u5e9f"
                    )

                    0 -> DialogUtils.showMessage(
                        activity(),
                        "\u6b64\u4e3a\u521d\u59cb\u5316\u5361\u7247\uff0c\u672a\u80fd\u4f7f\u7528"
                    )

                    2 -> DialogUtils.showMessage(
                        activity(),
                        "\u6b64\u5361\u5df2\u7ecf\u505c\u7528"
                    )

                    3 -> DialogUtils.showMessage(
                        activity(),
                        "\u6b64\u5361\u5df2\u7ecf\u6302\u5931"
                    )

                    4 -> DialogUtils.showMessage(
                        activity(),
                        "\u6b64\u4f1a\u5458\u5361\u8fc7\u671f\uff0c\u5237\u5361\u65e0\u6548"
                    )

                    5 -> DialogUtils.showMessage(
                        activity(),
                        "\u6b64\u4f1a\u5458\u5361\u5df2\u5931\u6548"
                    )
                }
                // valid cards, or cards over their limits on order type 4
                result =
                    !(state != 1 && (bill.orderTypeId != 4 || state !in -3 until -1))
            }
            // Examples of the rule above: state 1 is valid, and so is -2 on bill type 4. State -2
            // on type 7, state -1, or an expired card is invalid, and then cardNo is cleared.
            if (!result) {
                bill.cardNo = ""
            }
            true
        }
        vip.addAfter(
            "vipCard"
        ){ _: Map<String, String>?, after: Map<String, String> ->
            setVipLoading(true)
            // The card's data is copied while the loading state is on: card number, then partner,
            // delivery fields, contact, department and default account.
            bill.cardNo = after["卡号"] ?: ""
            view().refreshView()
            val from_id = AppUtils.toInt(after["往来单位ID"])
            // The card's partner is taken only when the bill has none, and its balance is reloaded
            // only while status is 0 or less.
            if (bill.orderSourceId <= 0 && from_id > 0) {
                bill.sourceName = StringUtils.nullToEmpty(after["往来单位名称"])
                bill.orderSourceId = from_id
                if (bill.status <= 0) {
                    reloadPartnerData(true)
                }
            }
            // Each delivery field is copied only when its flag bit (2, 4, 2048 or 4096) is set on
            // the bill.
            if (bill.hasFlag(2)) {
                bill.deliveryadd = StringUtils.nullToEmpty(after["送货地址|地址"])
            }
            if (bill.hasFlag(4)) {
                bill.deliveryman = StringUtils.nullToEmpty(after["送货地址|联系人"])
            }
            if (bill.hasFlag(2048)) {
                bill.deliveryMobile = StringUtils.nullToEmpty(after["送货地址|手机"])
            }
            if (bill.hasFlag(4096)) {
                bill.deliveryPhone = StringUtils.nullToEmpty(after["送货地址|电话"])
            }
            val pId = AppUtils.toInt(after["对口联系人ID"])
            // The contact person is copied only when orderCount is 0 or less, and the department
            // only when fallbackId is 0 or less.
            if (pId > 0 && bill.orderCount <= 0) {
                bill.partnerid = pId
                bill.staff = StringUtils.nullToEmpty(after["对口联系人"])
                bill.staffPhone = StringUtils.nullToEmpty(after["对口联系人联系电话"])
                bill.staffMobile = StringUtils.nullToEmpty(after["对口联系人手机号码"])
            }
            val cId = AppUtils.toInt(after["对口联系人部门ID"])
            if (cId > 0 && bill.fallbackId <= 0) {
                bill.departid = cId
                bill.depart = StringUtils.nullToEmpty(after["对口联系人部门"])
            }
            // A stock order uses the card's default payment account, and any other bill its
            // default receiving account. With flag 8 and a positive id, the payment list is
            // emptied and one row with 金额 0 is added for that account.
            val payer = if (bill.isStockOrder()) "默认付款账户" else "默认收款账户"
            val bankId = AppUtils.toInt(after[payer + "ID"])
            if (bill.hasFlag(8) && bankId > 0) {
                bill.account = after[payer + "名称"] ?: ""
                bill.listOfMaps.removeAll { true }
                val newItem = mapOf(
                    "金额"  to "0",
                    "账户名称" to bill.accountName,
                    "账户编码" to "",
                    "账户ID" to bankId.toString(),
                    "支付金额" to ""
                )
                bill.listOfMaps.add(newItem)
            }
            setVipLoading(false)
        }
    }

    override fun initSettings() {
        super.initSettings()
        // The book setting for this bill type takes precedence over the user setting. The text is
        // scaled to StringUtils.DEFAULT_SCALE before it becomes a Double.
        defaultNum = AppUtils.toScaledBigDecimal(
            PrefsHelper.getBookValue(
                activity,
                order.orderTypeId,
                "defaultnum",
                PrefsHelper.getUserValue(activity, "defaultnum", "") // 单据默认值's 默认数量
            ), StringUtils.DEFAULT_SCALE
        ).toDouble()
        // The scan service receives the scanBaseUnit setting and the default quantity; a null
        // setting counts as false there.
        val b = PrefsHelper.getBookValue(activity, order.orderTypeId, "scanBaseUnit", false)
        service.setScanBaseUnit(b)
        service.setDefaultNum(defaultNum)
    }

    // Looks up the card's address and contact details; clears them when the lookup fails
    override fun loadDeliveryInfo() {
        loader.query(
            createSearchCallback(activity,
                { map: List<Map<String, String>>, _: Array<String> ->
                    val m = map[0]
                    // Only fields made visible on the bill are filled. An error shows the sql text
                    // and empties the same visible fields, leaving hidden ones as they were.
                    if (order.isFieldVisible(2))
                        order.deliveryadd = m["地址"] ?: ""
                    if (order.isFieldVisible(4))
                        order.deliveryman = m["联系人"] ?: ""
                    if (order.isFieldVisible(2048))
                        order.deliveryMobile = m["手机"] ?: ""
                    if (order.isFieldVisible(4096))
                        order.deliveryPhone = m["联系电话"] ?: ""
                }, { sql: String, error: Exception? ->
                    if (error != null) DialogUtils.showError(activity, sql)
                    if (order.isFieldVisible(2)) order.deliveryadd = ""
                    if (order.isFieldVisible(4))
                        order.deliveryman = ""
                    if (order.isFieldVisible(2048))
                        order.deliveryMobile = ""
                    if (order.isFieldVisible(4096))
                        order.deliveryPhone = ""
                }), 107, 20, 1, order.width,
            StringUtils.asText(order.orderTypeMap.get("卡ID"))
        )
    }

    open fun addGoodsItem(
        listType: Int,
        item: BillItem,
        insertIndex: Int,
        matchIndex: Int = -1
    ): Triple<Int, BillItem, Boolean> {
        // recalculatePrice runs before anything else, so the quantity, warehouse and discount are
        // settled before the line is compared or stored.
        recalculatePrice(item, listType)
        val list = getListByType(listType)
        item.bindService(amountsService)
        item.pos = listType
        // Status bit 2048 is set on every call, whether the line is merged or inserted.
        order.setStatus(2048)
        // Merging: a line with a serial label appends it to the matching row's serials,
        // comma-separated ("A1" then "A2" gives "A1,A2"), or shows a message when the row already
        // contains it. A line without a label adds its tax to the row's, or 1 when its own tax is
        // 0 or less, so 2 and 0 give 3. The triple then reports the matching row, with true.
        if (matchIndex >= 0) {
            // Merge into the matching row: append the serial number, or add to the quantity
            val existing = list[matchIndex]
            if (item.label.length > 0) {
                if (existing.label.contains(item.label)) {
                    DialogUtils.showMessage(
                        activity,
                        StringUtils.joinAll("商品\"", existing.name, "\"已包含序列号", item.label),
                        null
                    )
                } else
                    existing.serialNo = existing.label + (if (existing.label.length > 0) "," else "") + item.label
            } else existing.quantity =
                existing.tax + (if (item.tax > 0) item.tax else 1.0)
            return Triple(matchIndex, existing, true)
        }
        // Inserting: a position inside the list is used as given. Anything else, such as -1 or any
        // index on an empty list, goes to the end in append mode or to the top otherwise. For
        // example, insertIndex 0 on [a, b] gives position 0.
        if (insertIndex in 0..list.lastIndex) {
            list.add(insertIndex, item)
            return Triple(insertIndex, item, false)
        } else if (isAppendMode()) {
            list.add(item)
            return Triple(list.lastIndex, item, false)
        } else {
            list.add(0, item)
            return Triple(0, item, false)
        }
    }

    protected fun batchAddGoods(
        listType: Int,
        goodsList: List<BillItem>
    ): FlowWarp<Triple<Int, BillItem, Boolean>> {
        // Lines are handled one after another. A line without a positive price is priced first,
        // then added (merged when findMatchingIndex finds a row), and then its stock is queried;
        // each triple is emitted after its stock query.
        return FlowWarp.sourceOf(goodsList)
            .concatMap { fetchPriceIfNeeded(this, listType, it) }
            .map { data: BillItem -> addGoodsItemAt(this, listType, data) }
            .concatMap { data -> queryStockByIndex(this, listType, data) }
    }

    override fun updateItem(data: MapExprNode?, position: Int) {
        super.updateItem(data, position)
        // Amounts are loaded only when the list's controller is at least CREATED; before that,
        // neither the amounts nor the total are refreshed.
        if (controllers.get(position).lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            val controller = controllers.get(position)
            val list = getListByType(position)
            // An empty list shows BillAmounts.EMPTY without a request; otherwise the amounts are
            // shown when they arrive. refreshTotal then recomputes the cash row.
            if (!list.isEmpty()) loadAmounts(position)
                .subscribe(
                    controller.lifecycle,
                    { value: BillAmounts ->
                        applyAmountsToDetail(
                            controller,
                            value
                        )
                    },
                    { t: Throwable -> onAmountsError(t) })
            else controller.showAmounts(BillAmounts.EMPTY)
            refreshTotal()
        }
    }

    open fun saveBill(list: List<BillItem>, size: Boolean, listType: Boolean) {
        // list must not be empty, because its first line supplies the Bill_ID sent with query 57.
        // The value 2 is sent for a special status type and 1 otherwise.
        val first = list.get(0)
        val orderStatus = order.status
        val ctx = activity
        LoaderFactory.create(
            activity,
            3
        )
            .query(
                createQueryCallback(ctx, BillCalcSendOrder(orderStatus, this, list as List<Map<String, String>>, size, listType)),
                57, orderStatus, if (StringUtils.isSpecialType(orderStatus)) 2 else 1,
                AppUtils.toInt(first["Bill_ID"]),
                BaseApplication.getUserID()
            )
    }

    open fun priceGoods(list: List<BillItem>, size: Boolean, listType: Boolean) {
        val ctx = activity
        val activated: MutableList<BillItem> = ArrayList()
        // First pass: each line is recalculated. A line whose warehouse resolves and for which
        // canAccess is true is held back in activated, so its batches can be chosen later; every
        // other line is added to list 0 at once.
        for (item in list) {
            item.recalculate(ctx, 10000.0, order, permissions)
            if (resolveStoreId(item, order, if (!size) 1 else 0) > 0
                && item.canAccess(
                    order.orderTypeId,
                    0, permissions["销售立账方式"] as Boolean,
                    order.orderKind
                )
            ) {
                activated.add(item)
                continue
            }
            // Append mode passes -1, so the line goes to the end. Otherwise 0 puts it at the top,
            // and on an empty list it also lands at the top.
            if (isAppendMode()) addGoodsItem(0, item, -1)
            else addGoodsItem(0, item, 0)
            // With listType true, each directly added line runs the stock-policy check, price
            // query, price fill, stock query and cache write, in that order. With false, it only
            // gets its stock queried.
            if (listType) subscribeTracked(
                checkStockPolicy(item, 0)
                    .concatMap { goodsId -> fetchGoodsPriceDetails(this, item, goodsId) }
                    .concatMap { response -> reloadItemPrice(this, item, response) }
                    .concatMap { found -> queryItemStock(this, item, found) }
            )
            else subscribeTracked(buildGoodsRequest(item, 0))
        }
        val afterFilter: MutableList<BillItem> = ArrayList()
        // Second pass over all input lines, whether added or held back: those applicable to the
        // bill type get their serial number loaded (command 181).
        for (item in list) {
            if (item.isApplicableTo(order.orderTypeId)) afterFilter.add(item)
        }
        val fetches: MutableList<FlowWarp<BillItem>> = ArrayList(afterFilter.size)
        for (item in afterFilter) {
            fetches.add(fetchGoodsDetail(item))
        }
        val source: FlowWarp<List<BillItem>>
        // When there are lines to load, the held-back lines join them after their batches are
        // chosen. Otherwise the held-back lines are chosen and optionally priced, and with neither
        // the result is an empty list.
        if (!fetches.isEmpty()) {
            source = FlowWarp.concat(fetches)
                .collectIntoList(ArrayList())
                .concatMap { loaded -> chooseGoodsList(activated, this, loaded) }
        } else if (!activated.isEmpty()) source = queryItems(activated)
            .concatMap { loaded -> fetchPricesForList(listType, this, loaded) }
        else source = FlowWarp.just(activated)
        view.show()
        // Subscribed on the first list's lifecycle. refreshAfterLoad adds only lines that are not
        // already in list 0 by identity, so lines added in the first pass are not added twice.
        source.subscribe(
            controllers[0].lifecycle,
            { nodes -> refreshAfterLoad(this, nodes) },
            errorHandler()
        )
    }

    protected open fun buildSaveRequest(
        item: BillItem,
        listType: Int,
        refresh: Boolean = false
    ): FlowWarp<SqlDataResponse> {
        // The order of args is the positional body of command 94. The value -1 is sent for an
        // empty note, for no batch document and for a missing 批次赠送标识; when the gift flag is
        // present it is sent as 1 or 0.
        val args = ArrayList<Any?>()
        val operatorId = order.operatorId
        args.add(order.orderTypeId)
        args.add(AppUtils.toInt(item.level))
        args.add(order.width)
        args.add(AppUtils.toInt(item.index))
        args.add(resolveStoreId(item, order, listType))
        args.add(order.orderCount)
        args.add(order.retries)
        args.add(order.creator)
        args.add(BaseApplication.getUserID())
        args.add(operatorId)
        args.add(order.category)
        args.add(order.sortOrder)
        args.add(StringUtils.nowText())
        args.add(item.tax)
        args.add(item.subCount)
        if (item.note.length > 0) args.add(item.note) else args.add(-1)
        if (item.batchDocId > 0) args.add(item.batchDocId) else args.add(-1)
        if (item["批次赠送标识"] != null) args.add(if (AppUtils.toBoolean(item["批次赠送标识"])) 1 else 0) else args.add(
            -1
        )
        args.add(item.code)
        args.add(item.label)
        args.add(order.status)
        args.add(item.listRecordId)
        return loader.postForm(command = 94, body = FormRequestBody(args), refresh = refresh)
    }

    protected fun checkGoodsExists(listType: Int = -1): FlowWarp<Boolean> {
        // A negative list type checks both lists, with list 0's lines before list 1's. Only lines
        // that pass discountableFilter are sent.
        val items = if (listType >= 0) getListByType(listType)
        else getListByType(0) + getListByType(1)
        return FlowWarp.concat(items.asSequence().filter(BillCalcPaidFilter.discountableFilter).map { item ->
            buildSaveRequest(item, listType)
                .map { response ->
                    val row = response.toMapList().firstOrNull()
                    // No row gives false; otherwise the price is applied and requireSuccess
                    // decides the emitted value. The requests run one after another through
                    // concat.
                    if (row == null) false
                    else {
                        fillCostPrice(item, row, listType)
                        response.requireSuccess()
                    }
                }
        }.toList())
    }

    protected fun prepareGoods(list: Iterable<BillItem>, listType: Int): FlowWarp<Boolean> {
        // scanMode is the bill's flag for this list type; when it is set, a discountable line
        // loses its serial number before re-pricing.
        val scanMode = order.hasFlag(listType)
        val tasks: MutableList<FlowWarp<Boolean>> = ArrayList()
        for (item in list) {
            // Every line is reset to the bill's warehouse for this list and loses its location,
            // including lines that are not re-priced below.
            item.warehouseId = order.getMaskedValue(listType)
            item.warehouseName =
                if (isSaleType(listType)) order.customName else order.defaultMenu
            item.locationName = ""
            item.locationId = 0
            item.outTray = order.isPosted
            item.inTray = order.isLocked
            // Only lines with a positive level, a groupId of 0 or more and no billId are
            // re-priced: stock-policy check, price query, stock query and cache write. Other lines
            // emit true without a request.
            val task =
                if (item.level > 0 && item.groupId >= 0 && item.billId <= 0) {
                    if (scanMode && item.isDiscountableFor(order.orderTypeId))
                        item.serialNo = ""
                    checkStockPolicy(item, listType).concatMap { original ->
                        fetchItemPriceWithIndex(
                            this,
                            item,
                            listType,
                            original
                        )
                    }
                } else FlowWarp.just(true)
            tasks.add(task)
        }
        // An empty input still emits one true, so chains that filter on the result continue.
        return if (tasks.isEmpty()) FlowWarp.just(true) else FlowWarp.concat(tasks)
    }

    protected fun applyDetailFields(listType: Int, arrays: Array<String>) = getListByType(listType)
        .forEach { item -> removeMapKeys(item, arrays) }

    /** A line taken out (BasePresenterImpl.removeItem: the swipe's delete, a line the server refused). */
    override fun setItem(i: Int, item: BillItem) = removeGoods(i, item)

    open fun removeGoods(listType: Int, item: BillItem) {
        item.pos = listType
        val list = getListByType(listType)
        // item must be in the list as the same instance, because idx is found by identity, not by
        // equality.
        val idx = list.indexOfFirst { it === item }
        // A line from a group is kept for deletion: listId becomes minus groupId (7 gives -7) and
        // the line is added to deleteList2. Any other line has its indexID negated (12 gives -12).
        if (item.groupId > 0) {
            item.listId = -item.groupId
            order.deleteList2.add(item)
        } else item.put("indexID", AppUtils.toInt(item["indexID"]) * -1)
        val lifecycle = activity.lifecycle
        item.bindLifecycle(lifecycle)
        // The line is removed only after it has been marked, so the instance in deleteList2
        // already carries its negative id; status 2048 follows.
        getListByType(listType).removeAt(idx)
        order.setStatus(2048)
    }

    /**
     * Query 90 sends the line's level, warehouse, server date, user, 20, 0, the line's index, the
     * unit from resolveQuantity and the bill type. Each returned row has its quantities
     * reformatted.
     */
    open fun queryInventory(item: BillItem, listType: Int): FlowWarp<List<Map<String, String>>> =
        loader.fetchData(
            command = 90,
            body = FormRequestBody(
                item.level,
                resolveStoreId(item, order, listType), BaseApplication.getServerDate(),
                BaseApplication.getUserID(),
                20, 0, item.index,
                resolveQuantity(item, isSaleType(listType)),
                order.orderTypeId
            )
        ).map { response: SqlDataResponse -> formatStockQuantities(response) }

    /**
     * Command 181 returns a line's serial number. Any error is printed and the line is emitted as
     * it was, so one failing line does not stop the others in priceGoods.
     */
    protected fun fetchGoodsDetail(item: BillItem): FlowWarp<BillItem> = loader.fetchData(
        command = 181,
        body = FormRequestBody(
            order.status, order.orderTypeId, item.billId,
            item.listRecordId, BaseApplication.getUserID()
        )
    )
        .map { data -> applySerialNumber(item, data) }
        .onErrorReturn { t -> keepItemOnError(item, t) }

    override fun loadBills(cardCode: String, info: OrderInfo?) {
        // Offline mode skips the server-side card check
        val card = if (BaseApplication.isOffMode()) FlowWarp.just(true)
        else loader.fetchData(
            command = 305,
            body = FormRequestBody(cardCode, order.sortOrder, BaseApplication.getUserID())
        ).map { response -> validateCardResponse(response) }
        // The card query (sql 300) runs only after the check passed. A failed check goes straight
        // to onCardFailed, as does a failed card query.
        val full = card.concatMap { data -> requestCardInfo(cardCode, this, data) }
        val lifecycle = activity.lifecycle
        full.subscribe(lifecycle,
            { result: SqlDataResponse ->
                applyBillAmounts(
                    this,
                    info,
                    result
                )
            },
            { t: Throwable -> handleAmountsError(this, info, t) }
        )
    }

    open fun buildGoodsRequest(item: BillItem, listType: Int): FlowWarp<Boolean> {
        // Positional body of command 164: goods id, index, warehouse, location, batch, canAccess
        // as 1 or 0, brand, code, shelf-life end, unit price, batch document id, batch gift as 1
        // or 0, and user id. The emitted Boolean says whether a stock row came back.
        val args = ArrayList<Any?>()
        args.add(AppUtils.toInt(item["商品ID"]))
        args.add(item.index)
        args.add(resolveStoreId(item, order, listType))
        args.add(AppUtils.toInt(item["货位ID"]))
        args.add(AppUtils.toInt(item["批次"]))
        args.add(if (item.canAccess(order.orderTypeId, listType, permissions["销售立账方式"] as Boolean, order.orderKind)) 1 else 0)
        args.add(item.brand)
        args.add(item.code)
        args.add(item.shelfLifeEnd)
        args.add(item.unitPrice)
        args.add(AppUtils.toInt(item["批次单据ID"]))
        args.add(if (item.batchGift) 1 else 0)
        args.add(BaseApplication.getUserID())
        return loader.fetchData(command = 164, body = FormRequestBody(args))
            .map { applyAvailableQuantity(item, it) }
    }

    open fun checkStockPolicy(item: BillItem, listType: Int): FlowWarp<Boolean> {
        // The server check (query 113) runs only when BuildFlags.isLocal; otherwise true is
        // emitted and the line is not touched. The result is false only when the query returns no
        // row.
        return if (BuildFlags.isLocal) loader.fetchData(
            command = 113,
            body = FormRequestBody(
                20,
                0, order.getMaskedValue(listType), item.level,
                "",
                1,
                0,
                BaseApplication.getUserID()
            )
        ).map { data -> applyWarehouseInfo(item, this@BillItemPresenter, listType, data) }
        else FlowWarp.just<Boolean>(true)
    }



    open fun showMasterDialog(requestType: Int, key: String, runnable: Runnable) {
        // The format string takes key three times.
        val message = String.format(
            Locale.CHINA, activity.getString(R.string.masterDialogMsg), key, key, key,
        )
        // Confirming runs the action, drops every invalid line from the list (or from all lists
        // when requestType is negative) and resets the mode. Cancelling only runs the action.
        showConfirmDialog(requestType, message, { _, _ ->
            runnable.run()
            if (requestType < 0) getContracts().indices.forEach { i -> filterBy(i) { !it.isValid } }
            else filterBy(requestType) { !it.isValid }
            setMode(requestType)
        }, { _, _ -> runnable.run() }, null)
    }

    fun promptStockChange(requestType: Int) {
        // Confirming re-prices the lines that have no batch number; there is no cancel action.
        showStockAlterDialog(requestType, { d, w ->
            addFilteredItems(requestType, this, d, w)
        }, null)
    }

    fun promptStockDialog(requestType: Int) {
        val message = activity.getString(R.string.stockDialogMsg)
        // Confirming re-chooses batches, re-prices the lines and checks them; cancelling only
        // re-prices them.
        showConfirmDialog(requestType, message, { d, w ->
            loadChooseList(requestType, this, d, w)
        }, { d, w -> loadAfterConfirm(this, requestType, d, w) }, null)
    }

    /**
     * A non-null BillItem argument selects this overload. Calls with null go to
     * updateItem(MapExprNode?, Int), which reloads the amounts instead.
     */
    override fun updateItem(item: BillItem, fgNm: Int) {
        // The price query and the lifecycle both use fgNm clamped to at least 0.
        requestSerialNumber(item, fgNm)
            .subscribe(
                controllers[fgNm.coerceAtLeast(0)].lifecycle,
                { applyPriceAndRefresh(item, fgNm, it) },
                { handlePriceError(item, it) },
            )
    }

    open fun createItem(map: Map<String, String>, mode: Int): BillItem {
        return BillItem(map as MutableMap<String, Any>)
    }

    protected fun showConfirmDialog(
        requestType: Int, message: String,
        conform: DialogInterface.OnClickListener,
        cancel: DialogInterface.OnClickListener,
        listener: DialogInterface.OnClickListener?,
    ) {
        // A dialog already showing blocks a second one. No dialog appears when the list (either
        // list, for a negative requestType) reports no stock lines. Only the dialog's close
        // callback clears isDialogShowing.
        if (isDialogShowing) return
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
        // Uses the same gate as showConfirmDialog, with a fixed message and no cancel action.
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
        // Items are ignored and errors go to errorConsumer; only completion updates the row or the
        // lists, through updateRowOrCell.
        subscribe(activity.lifecycle, Consumers.emptyConsume(),
            errorConsumer, { updateRow(itemPosition, selector) })
    }

    protected fun resolveQuantity(bean: BillItem?, isStockOut: Boolean): Int {
        // A positive subCount on the line takes precedence. Otherwise, or for a null line, the
        // model's style is used for stock out and its unit for stock in. For example, subCount 3
        // gives 3, and subCount 0 on an out list gives style.
        return if (bean?.subCount ?: 0 > 0) bean!!.subCount
        else (if (isStockOut) getModel().style else getModel().unit)
    }

    /** Index of a line in the list that [item] can be merged into, or -1. */
    open fun findMatchingIndex(billType: Int, item: BillItem): Int {
        val list = getListByType(billType)
        // formulaItem and zjFlag are computed once for the incoming line; they decide which extra
        // fields must also agree.
        val formulaItem = item.checkPermission(getModel().orderTypeId, billType, permiss["销售立账方式"],
            getModel().orderKind,
        )
        val zjFlag = item.hasDiscount(getModel().orderTypeId)
        // With merging off the result is -1, so every add inserts a new row.
        return if (isStockCheckEnabled) {
            list.forEachIndexed { index, bill ->
                if (bill.level == item.level && bill.index == item.index) {
                    // A candidate must share level and index. For a line with a positive
                    // offsetRoll, Bill_ID and offsetRoll must also agree, with negative values
                    // counting as 0, so -1 and 0 match.
                    if (item.offsetRoll > 0) {
                        if (Math.max(bill.Bill_ID, 0) != Math.max(item.Bill_ID, 0) ||
                            Math.max(bill.offsetRoll, 0) != Math.max(item.offsetRoll, 0)
                        ) return@forEachIndexed
                    }
                    // With a discount, the resolved warehouses must match too. After that the
                    // units from resolveQuantity must match, and for formula lines also
                    // attributeValue, commission, costUnitPrice and formula3.
                    if (zjFlag) {
                        val billWarehouseId = StockUtils.resolveWarehouseId(bill, getModel(), billType)
                        val itemWarehouseId = StockUtils.resolveWarehouseId(item, getModel(), billType)
                        if (billWarehouseId != itemWarehouseId) return@forEachIndexed
                    }
                    val billQuantity = resolveQuantity(bill, isSaleType(billType))
                    val itemQuantity = resolveQuantity(item, isSaleType(billType))
                    if (billQuantity == itemQuantity) {
                        if (formulaItem && (bill.attributeValue != item.attributeValue || bill.commission != item.commission ||
                                bill.costUnitPrice != item.costUnitPrice ||
                                bill.formula3 != item.formula3)
                        ) return@forEachIndexed
                        // return inside the inline forEachIndexed leaves findMatchingIndex, so the
                        // first matching row wins; return@forEachIndexed only skips a candidate.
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
        // The stock rows from query 90 decide the batch split in checkPermission. On error, the
        // error is shown and an empty list of lines is returned.
        return queryStockList(item, 0)
            .concatMap { stocks ->
                buildItemStock(item, this, stocks)
            }.onErrorReturn { onLoadError(this, it) }
    }

    protected fun filterEditableItems(): List<BillItem> {
        val result = mutableListOf<BillItem>()
        getListByType(0).iterator().also { iterator ->
            val allowZeroQty = getModel().isAllowZeroQty
            // Walks list 0 with its own iterator, so lines can be removed in place during the
            // walk.
            while (iterator.hasNext()) {
                val item = iterator.next()
                var groupId = item.groupId
                // Only lines that pass checkPermission are touched. Those with a groupId of 0 or
                // more are reset to list 0's warehouse, lose their location and, with a discount,
                // their serial number, and are returned for re-choosing.
                if (item.checkPermission(getModel().orderTypeId, 0, permiss["销售立账方式"], getModel().orderKind,
                    )
                ) {
                    if (groupId >= 0) {
                        item.warehouseId = getModel().getMaskedValue(0)
                        item.warehouseName = getModel().customName
                        item.locationName = ""
                        item.locationId = 0
                        item.outTray = getModel().isPosted
                        item.inTray = getModel().isLocked
                        if (item.hasDiscount(getModel().orderTypeId)) {
                            item.serialNo = ""
                        }
                        result.add(item)
                    }
                    // Kept lines are marked with a negative id instead of being removed
                    if (allowZeroQty && groupId != 0) {
                        // For example, when zero quantities are allowed, groupId 5 gives listId -5
                        // and -3 stays -3, and both lines are kept. A groupId of 0, or any line
                        // when zero quantities are not allowed, is removed.
                        if (groupId > 0) groupId = -groupId
                        item.listId = groupId
                    } else {
                        iterator.remove()
                    }
                }
            }
        }
        getItemsAt(0)
        // After the walk, the first list's view is reset, its selection cleared, and the remaining
        // lines are written to the cache.
        controllers[0].reset()
        setSelectedItem(null, 0)
        dataHolder.updateGoodsList(getListByType(0), "0").start(activity.lifecycle)
        return result
    }

    open fun applyKeys(mode: Int, keys: Array<String>) {
        getItemsAt(mode).forEach { bill -> bill.removeMapKeys(keys) }
    }

    protected open fun fillCostPrice(item: BillItem, resultItem: MutableMap<String, String>, type: Int) {
        // When checkPermission is true, the line's own costUnitPrice formatted to 8 decimals is
        // used; otherwise the server's 成本单价, or empty. The value is written into the result map as
        // 成本价 before applyPriceMap reads that map.
        val costUnitPrice = if (item.checkPermission(getModel().orderTypeId, type, permiss["销售立账方式"], getModel().orderKind)) {
            DecimalFormatter.format(item.costUnitPrice, 8)
        } else StringUtils.toStringOrEmpty(resultItem["成本单价"])
        resultItem["成本价"] = costUnitPrice
        item.applyPriceMap(activity, resultItem, getModel().orderTypeId)
    }

    open fun recalculatePrice(item: BillItem, billType: Int) {
        item.recalculate(activity, 10000.0, getModel(), permiss)
        // A positive priceMarkup is kept; otherwise the line's 单位换算率 is used.
        item.priceMarkup = (if (item.priceMarkup > 0.0) item.priceMarkup
        else AppUtils.toBigDecimal(item.get("单位换算率")).toDouble())
        // A discountRate of 0 or less becomes this bill type's 允许修改折扣 value from the configuration
        // cache, but never less than 100.
        if (item.discountRate <= 0.0) item.discountRate = Math.max(100.0, AppUtils.toBigDecimal(ConfigLoader.getValueCache().get("允许修改折扣" + getModel().orderTypeId)).toDouble())
        // Lines with no unitCount take the warehouse of the list and the tray flag of its side.
        if (item.unitCount <= 0) {
            item.warehouseName = StockUtils.resolveWarehouseName(item, getModel(), billType)
            item.warehouseId = StockUtils.resolveWarehouseId(item, getModel(), billType)
            if (getModel().hasFlag(billType)) item.outTray = getModel().isPosted
            else item.inTray = getModel().isLocked
        }
        // Quantity: an archived line uses its label as a number. Bill type 1002 uses the larger of
        // label and calculationRound. Other types use the larger of label and calculationRound, or
        // of label and defaultNum when calculationRound is 0 or less and the quantity-edit
        // permission (with an out/in suffix for type 14) is true. For example, an empty label,
        // calculationRound 0, permission true and defaultNum 1 give 1.
        val price: Double =
            if (item.isBillArchived(getModel().orderTypeId)) StringUtils.toDoubleOrZero(item.label)
            else (if (getModel().orderTypeId == 1002) Math.max(StringUtils.toDoubleOrZero(item.label), item.calculationRound)
            else Math.max(
                StringUtils.toDoubleOrZero(item.label),
                if (item.calculationRound <= 0.0) if (permiss["允许修改数量${
                        if (getModel().orderTypeId == 14) (if (billType == 0) "out" else "in") else ""
                    }"] == true
                ) defaultNum
                else item.calculationRound
                else item.calculationRound,
            ))
        item.quantity = price
    }

    open fun submitBillSummary() {
        // The source bills are the distinct positive Bill_IDs of list 0, in line order.
        val orders = getListByType(0).asSequence().filter { it.Bill_ID > 0 }.distinctBy { it.Bill_ID }
        val bundle = getModel().bundle
        // For example, Bill_IDs 12, 12 and 15 give "12,15" once the trailing comma is removed;
        // with no source bills the string is empty.
        val orderIds = orders.fold(StringBuilder()) { s, it -> s.append(it.Bill_ID).append(',') }
        if (orderIds.isNotEmpty()) orderIds.deleteCharAt(orderIds.lastIndex)
        bundle.putString("订单单据IDS", orderIds.toString())
        // Source numbers are joined with a trailing ';'. They get the 原单据编号: prefix when any
        // exist, and the whole text gets APP提交单据: in front when the summary permission is on.
        val stringAppend = orders.fold(StringBuilder()) { s, it -> s.append(it.源单据编号).append(';') }
        val prefix = if (stringAppend.length > 0) "原单据编号:" else ""
        stringAppend.insert(
            0,
            if (AppUtils.toBoolean(permiss["录入单据时单据自动生成摘要"]) && !prefix.contains("APP提交单据")) "APP提交单据:$prefix"
            else prefix,
        )
        // Notes longer than 120 characters keep slice(0..120), which is 121 characters.
        getModel().notes = if (stringAppend.length > 120) stringAppend.slice(0..120).toString() else stringAppend.toString()
    }


    override fun setPriceCallback(callback: (Double, Boolean) -> Unit) {
        val activity = getActivity()
        // The cart computes the member points of list 0. An error shows its message and reports
        // (0.0, false); a total stores 本单积分, 累计积分 and 可用积分 in the bundle and reports (total,
        // true).
        val cart = object : OrderCartPresenter<BillItem?>(activity) {
            override fun showError(message: String) {
                DialogUtils.showMessage(this@BillItemPresenter.getActivity(), message)
                callback(0.0, false)
            }

            override fun showTotal(total: Double) {
                this@BillItemPresenter.getOrder().bundle.putString("本单积分", total.toString())
                this@BillItemPresenter.getOrder().bundle.putString(
                    "累计积分",
                    this@BillItemPresenter.getOrder().vipCard["累计积分"] as String?
                )
                this@BillItemPresenter.getOrder().bundle.putString(
                    "可用积分",
                    this@BillItemPresenter.getOrder().vipCard["有效积分"] as String?
                )
                callback(total, true)
            }
        }
        // Member data sent with the lines: card number, preferential money and point money (zero
        // when null), order date and bill type.
        val memberInfo: MutableMap<String, Any> = HashMap()
        memberInfo["memcardno"] = getOrder().category
        memberInfo["preferential"] = getOrder().paid ?: BigDecimal.ZERO
        memberInfo["pointmoney"] = getOrder().cost ?: BigDecimal.ZERO
        memberInfo["orderdate"] = getOrder().creator ?: ""
        memberInfo["ordertypeid"] = getOrder().orderTypeId
        cart.setMemberInfo(memberInfo)
        cart.setItems(getListByType(0) as MutableList<BillItem?>)
        cart.submitOrder()
    }

    override fun handleResult(position: Int, requestCode: Int, tabPosition: Int, arguments: Bundle): Boolean {
        // Request 1 is handled in the else branch of this if, and requests 2, 9, 133 and 89 inside
        // it. Every other code falls through to the request checks further down.
        if (requestCode != 1) {
            if (requestCode == 2) {
                val ctx = getActivity()
                val bundle = CollectionUtils.transferBundle
                // A transferred bundle brings back the deleted lines and the flag from the list
                // editor; without one, both stay as they are.
                if (bundle != null) {
                    getOrder().deleteList = BillOrder(bundle).deleteList2
                    getOrder().flag = bundle.getInt("flag", getOrder().mask)
                }
                // Every line of the tab is recalculated and written to the cache before the tab is
                // selected and its amounts are reloaded.
                for (item in getListByType(tabPosition)) {
                    item.recalculate(ctx, 10000.0, getOrder(), getPermissions())
                }
                dataHolder.updateGoodsList(getListByType(tabPosition), tabPosition.toString())
                    .subscribe(getActivity().lifecycle, Consumers.emptyConsumer(), errorHandler)

                getItemsAt(tabPosition)
                getContracts()[tabPosition].select()
                updateItem(null, tabPosition)
                return true
            }
            when (requestCode) {
                9 -> {
                    val bundle = CollectionUtils.transferBundle
                    // The chosen rows come from CollectionUtils.transferBundle when it is set, and
                    // from the result arguments otherwise. With no rows, func is called with an
                    // empty list at once.
                    val parcelable = (bundle ?: arguments).getParcelable<ParcelableList<Map<String, Any>>>("selectedList")
                    val func = Consumer<List<BillItem>> { items -> applyChooseResult(position, this, tabPosition, items) }
                    if (parcelable != null && !parcelable.items.isNullOrEmpty()) {
                        val billItems = ArrayList<BillItem>()
                        for (row in parcelable.getItems()) {
                            billItems.add(BillItem(row as MutableMap<String, Any>))
                        }
                        loadingController.setLoading(false)
                        // Each picked line is priced, added, stocked and cached in order; all of
                        // them are then collected and handed to applyChooseResult. An error is
                        // shown and also ends with an empty list.
                        fetchGoodsStock(
                            tabPosition,
                            billItems
                        ).concatMap {
                            takeGoodsItem(this, tabPosition, it)
                        }.collectIntoList(ArrayList())
                            .subscribe(getActivity().lifecycle, func) { ex: Throwable ->
                                handleChooseError(
                                    func,
                                    this,
                                    ex
                                )
                            }
                    } else {
                        func.accept(emptyList())
                    }
                    return true
                }

                133 -> {
                    val bundle = CollectionUtils.transferBundle
                    val parcelable = (bundle ?: arguments).getParcelable<ParcelableList<Map<String, Any>>>("selected")
                    if (!CollectionUtils.isEmpty(parcelable?.items)) {
                        val item = parcelable!!.items[0]
                        // The bill's width is compared with the chosen bill's 往来单位ID. The
                        // permission that is checked depends on whether the bill type is 0.
                        val orderId = getOrder().width
                        val right = if (getOrder().orderTypeId == 0) "必须使用订单进货" else "必须使用订单销售"
                        val expectedOrderId = AppUtils.toInt(item["往来单位ID"])
                        val isOrderRight: Boolean = getPermissions()[right] as Boolean
                        // With the permission, a different partner stops here with a message.
                        // Without it, the user may confirm overwriting, which clears the source
                        // links and adds the lines.
                        if (isOrderRight && orderId > 0 && orderId != expectedOrderId) {
                            DialogUtils.showMessage(getActivity(), "订单往来单位和本单往来单位不一致", null)
                            return true
                        }
                        if (orderId > 0 && orderId != expectedOrderId) {
                            DialogUtils.confirm(
                                getActivity(), "所选单据的【往来单位】与现有单据中的不一致，是否覆盖?",
                                { dialog, which -> applyChosenBills(this, parcelable, dialog, which) },
                                null, false
                            )
                        } else {
                            // Same or unset partner: the partner is taken and the lines are added,
                            // with size true only for bill type 1.
                            takePartner(item)
                            val items =
                                parcelable.items.map { row ->
                                    BillItem(
                                        row as MutableMap<String, Any>
                                    )
                                }
                            applyDefaultValues(items, getOrder().orderTypeId == 1, false)
                        }
                    }
                    return true
                }

                else -> if (requestCode == 89) {
                    // Request 89 refreshes every contract before handing over to the superclass.
                    for (contract in getContracts()) {
                        contract.refresh()
                    }
                    super.handleResult(position, requestCode, tabPosition, arguments)
                    return true
                }
            }
        } else {
            // Request 1: after the superclass, the account picker opens for a bill with width
            // above 0, no pending order, not finalized, and with the permission granted.
            super.handleResult(position, requestCode, tabPosition, arguments)
            if (
                getOrder().width > 0
                && !getOrder().hasPendingOrder()
                && !getOrder().isFinalized()
                && getPermissions()["录入单据时，有预收预付余额的往来单位默认预收预付账户"] as Boolean
            ) {
                showAccountPicker()
            }
            return true
        }

        if (requestCode == 64) {
            // Request 64 goes straight to the superclass when neither list is editable; otherwise
            // it goes there after the department dialog.
            if (!applyIsEditableCheck(0) && !applyIsEditableCheck(1)) {
                super.handleResult(position, requestCode, tabPosition, arguments)
                return true
            }
            showMasterDialog(-1, "部门") { onActivityResultForward(this, position, requestCode, tabPosition, arguments) }
            return true
        }

        if (requestCode == 110) {
            // 序列号
            val locationBean = getListByType(tabPosition)[position]
            // Request 110 writes the returned serial number into the line at position in that tab.
            val serialNo = arguments.getString("result", "")
            locationBean.serialNo = serialNo
            // The footer counts the bill's cache: the line goes there first.
            dataHolder.updateGoodsItem(locationBean, tabPosition.toString())
                .subscribe(activity.lifecycle, { updateItem(null, tabPosition) }, errorHandler)
            return true

        }
        if (requestCode == 100) {
            val batchList = arguments.getParcelable<ParcelableList<Map<String, Any>>>("batchlist")
            if (batchList == null || CollectionUtils.isEmpty(batchList.items)) {
                return true
            }
            val refItem = getListByType(tabPosition)[position]
            // Request 100: a group line is kept with a negative listId, and any other reference
            // line is removed from the list. The reference's gift flag, second quantity, unit
            // price and location are cleared before the batch lines are built from it.
            val 组合品 = AppUtils.toInt(refItem.groupId)
            if (组合品 > 0) {
                refItem.listId = -组合品
            } else {
                getListByType(tabPosition).removeAt(position)
            }
            val rows = batchList.items
            refItem.gift = false
            refItem.quantity2 = 0.0
            refItem.unitPrice = 0.0
            refItem.locationId = 0
            refItem.locationName = ""

            // 倒序处理批次行
            for (i in rows.size - 1 downTo 0) {
                // Rows are walked from last to first. Inserting each one at the top leaves them in
                // batch order (rows A, B, C give A, B, C); in append mode they are appended as C,
                // B, A.
                val newValue = HashMap(refItem.data)
                newValue.putAll(rows[i])
                val rowItem = createRecord(newValue as MutableMap<String, Any>, tabPosition)
                // availableQty converts the reference quantity to the batch row's unit: quantity
                // 10, discount 12 and row discount 6 give 20.
                rowItem.availableQty = refItem.quantity * refItem.discount / rowItem.discount
                val priceTest = makePriceTest(
                    tabPosition,
                    rowItem,
                    if (isAppendMode()) -1 else 0
                )
                // Each batch line is priced, stocked and cached; on completion, updateRowOrCell
                // selects its row.
                bindToLifecycle(
                    buildSaveRequest(
                        rowItem,
                        tabPosition
                    )
                        .concatMap { response ->
                            fetchItemPriceAgain(
                                this,
                                rowItem,
                                tabPosition,
                                response
                            )
                        }
                        .concatMap { checked -> commitPriceTest(this, priceTest, tabPosition, checked) },
                    tabPosition,
                    priceTest.first
                )
            }
            updateItem(null, tabPosition)
            return true

        }

        if (requestCode == 113) {
            // Request 113 stores the chosen location. A line in range that has a note reloads its
            // batch rows and copies their stock figures to lines with the same goods and batch.
            // Other lines take 库存数量 from the arguments for both stock figures.
            val bean = getListByType(tabPosition)[position]
            bean.locationName = arguments.getString("货位名称", "")
            bean.locationId = AppUtils.toInt(arguments.getString("货位ID", ""))
            if (bean.matchesRange(
                    getOrder().orderTypeId,
                    tabPosition,
                    getPermissions()["销售立账方式"] as Boolean,
                    getOrder().orderKind
                ) && bean.note.isNotEmpty()
            ) {
                markItemPending(bean, tabPosition)
                loadDetailRecords(bean).concatMap { items ->
                    mapGoodsRecords(this, tabPosition, items)
                }.subscribe(getActivity().lifecycle, { goodsInfo ->
                    applyGoodsQuantity(this, tabPosition, goodsInfo)
                }, { error: Throwable -> handleGoodsError(this, error) }) {
                    reloadGoodsAt(this, tabPosition)
                }
            } else {
                bean.stockQty = AppUtils.toBigDecimal(arguments["库存数量"]).toDouble()
                bean.availableQty = AppUtils.toBigDecimal(arguments["库存数量"]).toDouble()
            }
            return true

        }

        if (requestCode == 65) {
            val findItem = getListByType(tabPosition)[position]
            // Request 65, new unit: a line without a billId is priced again after its stock query,
            // unless the gift-clearing permission is on and the line was assigned automatically.
            if (AppUtils.toInt(findItem.billId) <= 0
                && (!(getPermissions()["选赠品时将单价和金额清零"] as Boolean) || !findItem.isAutoAssigned)
            ) {
                findItem.unitName = arguments.getString("单位名称", "")
                findItem.barcode = arguments.getString("条码", "")
                findItem.unitId = AppUtils.toInt(arguments.getString("DWID"))
                findItem.conversionRate = AppUtils.toBigDecimal(arguments.getString("换算率", "1")).toDouble()
                buildGoodsRequest(findItem, tabPosition)
                    .concatMap { checked ->
                        queryUnitPrice(
                            this, findItem, tabPosition,
                            checked
                        )
                    }
                    .subscribe(getActivity().lifecycle, { response ->
                        applyUnitPrice(this, findItem, tabPosition, response)
                    }, { error: Throwable ->
                        handleUnitError(this, findItem, error)
                    })
                return true
            }
            val conversionRate = AppUtils.toBigDecimal(arguments.getString("换算率", "1")).toDouble()
            // Other lines are converted. With quantity 2, discount 12 and new rate 6, availableQty
            // becomes 4. unitPrice becomes unitPrice2 × rate ÷ discount, so 5 × 6 ÷ 12 gives 2.5.
            findItem.availableQty = findItem.quantity * findItem.discount / conversionRate
            findItem.stockQty = findItem.stockQty * findItem.discount / conversionRate
            findItem.unitPrice = findItem.unitPrice2 * conversionRate / findItem.discount
            // 单位名称, 条码, 换算率
            findItem.unitName = arguments.getString("单位名称", "")
            findItem.barcode = arguments.getString("条码", "")
            findItem.unitId = AppUtils.toInt(arguments.getString("DWID"))
            findItem.conversionRate = conversionRate
            updateItem(findItem, tabPosition)
            getContracts()[tabPosition].markSelected(position)
            return true

        } else if (requestCode == 300) {
            // 选择会员
            val selectedCard = arguments.getParcelable<ParcelableMap<String, String>>("membercard")
            // isEditable() is called for its side effect: on a bill whose orderTypeMap is not
            // empty, it clears the member-card fields.
            isEditable()
            // A missing membercard, or one that is not a map, keeps the current card.
            getOrder().vipCard = (selectedCard?.items as? Map<String, String>) ?: getOrder().vipCard
            showPickerDialog(0, { dialog, which ->
                onRetryConfirmed(
                    this,
                    dialog,
                    which
                )
            })

        } else {
            // Every other request code goes to the superclass, which decides the returned value.
            return super.handleResult(position, requestCode, tabPosition, arguments)
        }

        return true
    }

    override fun load() {
        // When the bill's lines can be edited, each list is first filtered with the default
        // filter.
        if (getOrder().canEditItems()) {
            var tabPosition = 0
            for (contract in getContracts()) {
                filterBy(tabPosition, ItemFilters.createDefault())
                tabPosition++
            }
        }
        super.load()
        // After the superclass load, stock is queried for the lines of each list, one list after
        // another. On completion, every list's selection is cleared.
        bind(FlowWarp.concat(getContracts().indices.map { refreshStock(getListByType(it), it) }), -1)
    }


    override fun clearCostPayments() {
        // Removes the payment rows that PayTypeTwoFilter matches, then zeroes the cost payment
        // amount and clears its account.
        getOrder().listOfMaps.removeAll { PayTypeTwoFilter(it) }
        getOrder().costpaymoney = BigDecimal.ZERO
        getOrder().costaccount = ""

    }

    override fun filterBy(listType: Int, filter: (BillEntry) -> Boolean) {
        // In edit mode, every line of the list with a non-zero amount is added, negated, to
        // deleteList2 before the list is replaced.
        if (getOrder().isEditMode()) {
            getOrder().deleteList2.addAll(
                getListByType(listType).asSequence()
                    .filter { NonZeroAmountFilter(it) }
                    .map(NegateAmount)
            )
        }
        // The list keeps the lines for which filter is false, so filterBy(i) { !it.isValid } keeps
        // only valid lines.
        if (listType == 0) {
            getOrder().list1 = getListByType(listType).filterNot(filter)
        } else {
            getOrder().list2 = getListByType(listType).filterNot(filter)
        }
        // The new list is written to the cache and errors are only printed; the view is then reset
        // and the amounts reloaded.
        dataHolder.updateGoodsList(getListByType(listType), listType.toString())
            .subscribe(getActivity().lifecycle, Consumers.emptyConsumer()) { it.printStackTrace() }

        getContracts()[listType].reset()
        updateItem(null, listType)

    }



    private var amount: Double = 0.0

    override fun isEditable(): Boolean {
        // The bill is editable only while orderTypeMap is empty. Otherwise the point, card-pay and
        // member-card values are cleared and false is returned.
        val editable: Boolean = bill().orderTypeMap.isEmpty()
        if (!editable) {
            bill().pointmoney = BigDecimal.ZERO
            bill().pointvalue = BigDecimal.ZERO
            bill().cardpayvalue = BigDecimal.ZERO
            bill().vipCard = LinkedHashMap<String, String>()
            bill().memcardno = ""
            OrderInfoHelper.removeBundleKeys(
                bill().bundle, arrayOf<String>(
                    "membership", "会员卡", "持卡人", "会员卡名称", "余额")
            )
        }
        return editable
    }


    override fun bindData(data: OrderInfo) {
        // The view refreshes before the superclass binds, and resumed controllers reload. The bill
        // observes the activity lifecycle only when a list has lines.
        view().refreshView()
        super.bindData(data)
        for (i in controllers().indices) {
            val controller: DETAIL = controllers()[i]
            if ((controller as Fragment).isResumed) {
                getListByType(i)
                controller.reload()
            }
        }
        if (!getItems(0).isEmpty() || !getItems(1).isEmpty()
        ) {
            bill()
                .observeLifecycle(activity().getLifecycle())
        }
        updateItem(null, 0)
    }

    override fun searchQRCode(code: String, index: Int, callback: Runnable?) {
        val controller: DETAIL = controllers()[index]
        // Nothing is scanned when the controller reports no changes.
        if (!controller.hasChanges()) return
        view().refreshView()
        val storeId: Int = bill().getStoreId(index)
        val params: MutableList<Any?> = ArrayList()
        // With the serial setting off and the bill not flagged, the code goes to query 195.
        // Otherwise it goes to query 80, which also sends the serial flag as 1 or 0, and 3 instead
        // of rows for bill type 1002.
        val append: Boolean = PrefsHelper.getBookValue<Boolean>(
            activity(), bill().orderTypeId,
            "preferences_serial", false
        ) == true
        if (!append && !bill().isFlagged) {
            params.add(195)
            params.add(code)
            params.add(bill().width)
            params.add(storeId)
            params.add(0)
            params.add(bill().orderTypeId)
            params.add(bill().getItemLabel(index))
            params.add(BaseApplication.getUserID())
        } else {
            params.add(80)
            params.add(code)
            params.add(bill().width)
            params.add(storeId)
            params.add(1)
            params.add(1)
            params.add(BaseApplication.getUserID())
            params.add(if (bill().orderTypeId == 1002) 3 else bill().rows)
            params.add(if (append) 1 else 0)
            params.add(0)
            params.add(bill().orderTypeId)
            params.add(bill().getItemLabel(index))
        }
        view().setEditable(false)
        // The stockOut argument is isItemRefundable for the list, and false whenever serial
        // appending is on.
        service.request(
            params, bill().isItemRefundable(index) && !append, object : LoadCallback {
                override fun loadItem(current: BillItem): Observable<BillItem?> {
                    // Each scanned row is split into its batch lines, which are emitted one by
                    // one.
                    return loadDetailRecords(current).flatMapIterator { items: List<BillItem> -> items.iterator() }
                }

                override fun onLoaded(items: List<BillItem>?) {
                    var observables: MutableList<Observable<Triple<Int, BillItem, Boolean>>>? = null
                    if (items != null) {
                        observables = ArrayList(items.size)
                        for (result in items) {
                            // The stock-policy check is skipped for a line with a positive cost on
                            // a bill type other than 7, and for a line not enabled for this list.
                            val value: Observable<Boolean> = if ((result.cost > 0
                                                && bill().orderTypeId != 7) || !result.isEnabledFor(
                                            bill(),
                                            index
                                        )
                                ) Observable.just(true) else checkStockPolicy(result, index)
                            observables.add(value
                                .map { _: Boolean? ->
                                    // 无修改数量权限时数量置零
                                    if (!((permissions() as HashMap<*, *>)["允许修改数量" +
                                                (if (bill().orderTypeId == 14) (if (index == 0) "out" else "in") else "")] as Boolean)
                                    ) {
                                        result.quantity = 0.0
                                    }
                                    // The merge position is computed before the add, so a repeated
                                    // scan can add to the matching row.
                                    findPosition(index, result) to result
                                }
                                .map { (position, item): Pair<Int, BillItem> ->
                                    item.pos = index
                                    val triple = addItem(index, item, if (isInsertAtTop()) -1 else 0, position)
                                    val (count, insertItem, inserted) = triple
                                    // third is true when addGoodsItem merged the line into an
                                    // existing row.
                                    if (inserted) {
                                        controllers()[index].showItemCount(count)
                                    } else {
                                        controllers()[index].refreshItem(count)
                                    }
                                    insertItem.pos = index
                                    triple
                                }
                                .flatMap { triple: Triple<Int, BillItem, Boolean> ->
                                    val insertItem = triple.second
                                    (if (insertItem["可用数量"] == null) loadAvailableQty(insertItem, index)
                                    else Observable.just(true))
                                        .flatMap { available: Boolean? ->
                                            // 无条码金额且已有价格时不再查询价格
                                            if (!insertItem.containsKey("条码金额")
                                                && (!(insertItem.price <= 0.0) || insertItem.priceType > 0 || insertItem.isPriceLocked())
                                            ) Observable.just(available)
                                            else queryPrice(insertItem, index, false).map { response: SqlDataResponse ->
                                                val resultItem = response.toMapList().firstOrNull()
                                                // No price row gives false and a row gives Unit;
                                                // both go on to the cache write.
                                                if (resultItem == null) {
                                                    false
                                                } else {
                                                    applyPriceResult(insertItem, resultItem, index)
                                                    Unit
                                                }
                                            }
                                        }
                                        // its 单价 written again runs the line's formulas (金额, 折后金额 …)
                                        .flatMap { _: Any? -> dataHolder.updateGoodsItem(insertItem.also { it.setField(null, "单价", it.单价) }, index.toString()) }
                                        .map { _: Long -> triple }
                                })
                        }
                    }
                    if (!StringUtils.isEmpty(observables)) {
                        Observable.concat(observables!!)
                            .collectInto(ArrayList())
                            .subscribe(
                                activity().getLifecycle(),
                                { data: List<Triple<Int, BillItem, Boolean>> ->
                                    if (PrefsHelper.getBookValue<Boolean>(
                                            activity(), bill().orderTypeId,
                                            "scanToEdit", false
                                        ) == true
                                    ) {
                                        // With scanToEdit on, the scanned lines are opened in the
                                        // list editor.
                                        val recodes: MutableList<BillItem?> =
                                            ArrayList<BillItem?>(data.size)
                                        for (value in data) {
                                            recodes.add((value as Triple<Int, BillItem, Boolean>).second)
                                        }
                                        applyGoodsList(index, recodes)
                                    }
                                    updateItem(null, index)
                                    // This scan is no longer counted, because ScanService
                                    // decrements pending before calling onLoaded. The view stays
                                    // non-selectable while other scans run, and the last triple's
                                    // position is shown once none are left.
                                    val remaining: Int = service
                                        .remaining()
                                    view().setSelectable(remaining <= 0)
                                    if (remaining <= 0) {
                                        val controller: DETAIL = controllers()[index]
                                        controller.showItemCount((data.last() as Triple<Int, BillItem, Boolean>).first)
                                    }
                                },
                                { error: Throwable ->
                                    DialogUtils.showError(activity(), error)
                                    updateItem(null, index)
                                    val remaining: Int = service
                                        .remaining()
                                    view().setSelectable(remaining <= 0)
                                    if (remaining <= 0) {
                                        controllers()[index].reload()
                                    }
                                })
                    } else {
                        val remaining: Int = service.remaining()
                        view().setSelectable(remaining <= 0)
                    }
                    // callback runs as soon as the flows are subscribed, not after they finish.
                    if (callback != null) callback.run()
                }
            })
    }

    /** Runs getTotal for its side effects, which write the paid amount back. */
    private fun refreshTotal() {
        getTotal().subscribe(activity.lifecycle, Consumers.emptyConsumer(), errorHandler)
    }

    override fun getTotal(): Observable<BigDecimal> {
        val raw = bill().payments

        // Only payment rows with PayType 0 count as cash rows.
        val list = raw.filter { item ->
            AppUtils.toInt(item["PayType"]) == 0
        }

        // Zero is emitted unless hasBillPhotos() is true, flag 64 is set, flag 2048 is not, and
        // there is exactly one cash row.
        if (!hasBillPhotos() ||
            !bill().hasIntFlag(64) ||
            bill().hasIntFlag(2048) ||
            list.size != 1) {

            return Observable.just(BigDecimal.ZERO)
        }

        val amountsList = controllers().mapIndexed { index, _ ->
            loadAmounts(index)
        }

        // The lists' taxMoney values, with negatives taken as 0, are subtracted in list order: 300
        // and 50 give 250. applyPaymentRemainder then writes that, less discounts, to the cash
        // row.
        return Observable.concat(amountsList)
            .map { clampTaxMoney(it) }
            .reduce(BigDecimal::subtract)
            .map { remainder: BigDecimal ->
                applyPaymentRemainder(this, list, remainder)
            }
    }



    override fun setMessage(key: String) {
        super.setMessage(key)
        when(key) {
            "costpaymoney" -> {
                // The intercept returns the value that gets stored. More decimals than
                // StringUtils.SCALE are reformatted with a toast, a value out of the default range
                // becomes 0, and without cost rows (PayType 2) the value is 0.
                val processNumber: (Any?) -> BigDecimal = {v ->
                    var result = AppUtils.toBigDecimal(v)
                    val costRecords = billData().records().filter {m ->
                        AppUtils.toInt(m["PayType"]) == 2
                    }
                    if(result.scale() > StringUtils.SCALE) {
                        DialogUtils.showToast(context(), "超过金额位数限制")
                        result = result.format().toBigDecimal()
                    } else if(AppUtils.checkDefaultNumberRange(result, context(), true)) {
                        DialogUtils.showToast(context(), "超过金额上限")
                        result = BigDecimal.ZERO
                    }
                    if (costRecords.isEmpty()) {
                        result = BigDecimal.ZERO
                    }
                    result
                }
                billData().addIntercept("costpaymoney") { _: Any?, v: Any? -> processNumber(v)}
                        .addAfter("costpaymoney") { _: Any?, v: Any? ->
                            val list = billData().records().filter {m ->
                                AppUtils.toInt(m["PayType"]) == 2
                            }
                            // a single cost account takes the whole amount
                            if (list.size == 1) {
                                // The single cost row's 支付金额 takes the formatted amount.
                                list.firstOrNull()?.apply {
                                    (this as MutableMap<String, String>)["支付金额"] = AppUtils.formatMoney(v)
                                }
                            }
                        }
            }
            "orderdate" ->
                billData().addAfter(key) { _: String, v: String ->
                    try {
                        // A chosen date later than billDate also moves billDate to that date, with
                        // a toast naming the arrivedate item. Unparsable dates are ignored.
                        val selectDate = StringUtils.DATE_FORMAT.parse(v)
                        val orderDate = StringUtils.DATE_FORMAT.parse(billData().billDate)
                        val item = shownItems().getShownItem("arrivedate")
                        if (selectDate?.after(orderDate) == true) {
                            DialogUtils.showToast(context(), "单据日期大于" + item?.title
                                    + ",已同步调整" + item?.title)
                            billData().billDate = v
                        }
                    } catch (e: ParseException) {}
                }
            "branchid" -> {
                (billData().register("branchid") as DataDelegate).addAfter(key) { _: Any?, v: Any? -> // the branch picker writes the ids as text
                    if(AppUtils.toInt(v) == 0 || isBatchMode())
                        // Zero ids and changes made while loading are ignored; otherwise each list
                        // is filtered again with the default filter.
                        return@addAfter
                    childViews().forEachIndexed{ i, _ ->
                        filterBy(i, ItemFilters.defaultFilter())
                    }
                }
            }
            "pointmoney" -> {
                billData().addIntercept(key) { _: Any?, v: Any? ->
                    var giveMoney = AppUtils.toBigDecimal(v)
                    val useMoney = AppUtils.toBigDecimal(billData().vipCard["抵现积分"])
                    val useScore = AppUtils.toBigDecimal(billData().vipCard["抵现金额"])
                    var givePoint = BigDecimal.ZERO
                    // The conversion uses the card's 抵现积分 and 抵现金额. If either is zero, a non-zero
                    // amount is refused with a toast and set to 0.
                    if(giveMoney.toDouble() != 0.0 && (useMoney.toDouble( )== 0.0 || useScore.toDouble() == 0.0)) {
                        DialogUtils.showToastRes(context(), R.string.pointsRateErr)
                        giveMoney = BigDecimal.ZERO
                    } else if (useMoney.toDouble() != 0.0 && useScore.toDouble() != 0.0 && giveMoney.toDouble() > 0) {
                        // The ratio is kept to StringUtils.SCALE decimals. With 抵现积分 100 and 抵现金额
                        // 1, an amount of 5 gives 500 points.
                        val hdbl = AppUtils.toBigDecimal(billData().vipCard["抵现积分"])
                                .divide(AppUtils.toBigDecimal(billData().vipCard["抵现金额"]), StringUtils.SCALE, RoundingMode.HALF_UP)
                        givePoint = giveMoney.multiply(hdbl)
                    }
                    val useLimit = AppUtils.toBigDecimal(billData().vipCard["有效积分"])
                    // For card type 1, points above 有效积分 are capped and the amount is derived back
                    // from them: a limit of 300 with the same ratio gives 3.
                    if(billData().cardType() == 1 && givePoint > useLimit) {
                        DialogUtils.showToastRes(context(), R.string.covertPointOverLimit)
                        givePoint = if(useLimit > BigDecimal.ZERO) useLimit else BigDecimal.ZERO
                        giveMoney = AppUtils.toBigDecimal(givePoint)
                                .multiply(AppUtils.toBigDecimal(billData().vipCard["抵现金额"]))
                                .divide(AppUtils.toBigDecimal(billData().vipCard["抵现积分"]), StringUtils.SCALE, RoundingMode.HALF_UP)
                    }
                    // The derived points go into the bundle and through addAfterValue, and the
                    // total is recomputed after the amount is set.
                    billData().bundle().putString("pointvalue", givePoint.format())
                    billData().addAfterValue("pointvalue", givePoint.format())
                    giveMoney
                }.addAfter(key) { _: Any?, _: Any? ->
                    refreshTotal()
                }
            }
            "pointvalue" -> {
                // The reverse intercept: without a valid ratio, or for zero or negative points,
                // the value becomes 0. Card type 1 is capped at 有效积分.
                billData().addIntercept(key) { _: Any?, v: Any? ->
                    var givePoint = AppUtils.toBigDecimal(v)
                    val useMoney = AppUtils.toBigDecimal(billData().vipCard["抵现积分"])
                    val useScore = AppUtils.toBigDecimal(billData().vipCard["抵现金额"])
                    val rateOk = useMoney.toDouble() != 0.0 && useScore.toDouble() != 0.0
                    if (givePoint.toDouble() != 0.0 && !rateOk) {
                        DialogUtils.showToastRes(context(), R.string.pointsRateErr)
                        givePoint = BigDecimal.ZERO
                    } else if(!rateOk || givePoint.toDouble() <= 0.0) {
                        givePoint = BigDecimal.ZERO
                    }
                    val enablePoint = AppUtils.toBigDecimal(billData().vipCard["有效积分"])
                    if(billData().cardType() == 1 && givePoint > enablePoint) {
                        DialogUtils.showToastRes(context(), R.string.vipPointOverLimit)
                        givePoint = if(enablePoint.toDouble() > 0) enablePoint else BigDecimal.ZERO
                    }
                    givePoint
                }.addAfter(key) { _: Any?, v: Any? ->
                    val givePoint = AppUtils.toBigDecimal(v)
                    // The amount follows the points: 200 points × 1 ÷ 100 gives 2, formatted. Zero
                    // points give an empty text.
                    val giveMoney = if(givePoint.toDouble() > 0) {
                        AppUtils.formatMoney(
                                givePoint.multiply(AppUtils.toBigDecimal(billData().vipCard["抵现金额"]))
                                        .divide(billData().vipCard["抵现积分"]?.toBigDecimal(), StringUtils.SCALE, RoundingMode.HALF_UP)
                        )
                    } else ""
                    billData().bundle().putString("pointmoney", String.format(giveMoney))
                    billData().addAfterValue("pointmoney", String.format(giveMoney))
                    refreshTotal()
                }
            }
            "cardpayvalue" -> {
                // For card type 1 with a positive limit, card pay is capped at the stored balance
                // plus the overdraft: 80 + 20 with 150 entered gives 100.
                billData().addIntercept("cardpayvalue") { _: Any?, v: Any? ->
                    var cardPayValue = AppUtils.toBigDecimal(v)
                    val limitPayValue = AppUtils.toBigDecimal(billData().vipCard["储值余额"])
                            .add(AppUtils.toBigDecimal(billData().vipCard["默认透支额度"]))
                    if(billData().cardType() == 1 && limitPayValue.toDouble() > 0.0 && limitPayValue < cardPayValue) {
                        DialogUtils.showToastRes(context(), R.string.overdraftWanning)
                        cardPayValue = limitPayValue
                    }
                    cardPayValue
                }.addAfter("cardpayvalue") { _: Any?, _: Any? ->
                    refreshTotal()
                }
            }
        }
    }

    // ---- The presenter's services and the helpers its flows call by name ----

    /** The server queries of this bill (all go through the presenter's loader). */
    protected val api get() = capture
    /**
     * api, loader, soundManager, dataLoader and apiUrl all return the same capture.
     */
    protected val loader get() = capture
    protected val soundManager get() = capture

    /** The bill's cache database: lines are written there and the amounts computed from it. */
    protected val amountsService get() = dataHolder

    /**
     * All three error accessors return the same errorCallback.
     */
    protected val errorConsumer: Consumer<Throwable> get() = errorCallback
    protected val errorHandler: Consumer<Throwable> get() = errorCallback
    protected fun errorHandler(): Consumer<Throwable> = errorCallback

    protected val loadingController get() = this

    /** The detail lists, one per list type. */
    protected val itemList: List<DETAIL> get() = controllers
    protected fun childViews(): List<DETAIL> = controllers
    protected fun shownItems(): MASTER = master

    /** Whether confirming the batch dialog is allowed (cleared when it closes). */
    var confirmEnabled = true

    /** Whether the bill's screen is still there to show results. */
    protected val isAttached: Boolean
        get() = activity.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)

    /**
     * Lines are merged into existing rows only when mergeGoods is on; otherwise findMatchingIndex
     * returns -1.
     */
    protected val isStockCheckEnabled: Boolean get() = mergeGoods

    /** New lines go to the end of the list ("insertEnd" setting), else to the top. */
    protected fun isAppendMode(): Boolean = insertEnd
    /**
     * isInsertAtTop is the negation of isAppendMode.
     */
    protected fun isInsertAtTop(): Boolean = !insertEnd
    /**
     * A load in progress counts as batch mode.
     */
    protected fun isBatchMode(): Boolean = isLoading
    protected fun isReturnMode(): Boolean = order.isReturn()
    /** The cash row takes the amount still to pay (setting read with the permissions). */
    protected fun hasBillPhotos(): Boolean = autoRecalculatePay
    /**
     * Shares the autoRecalculatePay flag with hasBillPhotos.
     */
    protected fun isSplitPayEnabled(): Boolean = autoRecalculatePay

    protected fun setVipLoading(loading: Boolean) = setLoading(loading)
    protected fun onNotAttached() = hideLoading()
    protected fun onLoadFailed() = hideLoading()

    /** 累计应收 is in the bill now: show it (and reload the amounts when asked). */
    protected fun onBalanceReady(reload: Boolean, loaded: Boolean) {
        hideLoading()
        master.onRefresh()
        if (reload) updateItem(null, 0)
    }

    protected fun reloadPartnerData(reset: Boolean) = requestAmounts(reset)
    protected fun requestAmountsFlow(index: Int): FlowWarp<BillAmounts> = loadAmounts(index)
    protected fun onAmountError(e: Throwable) = onAmountsError(e)
    protected fun applyAmountsToDetail(controller: BillController<*>, amounts: BillAmounts) =
        updateAmounts(controller, amounts)

    /** Runs a flow of the lists and refreshes the row (or the lists) when it ends. */
    protected fun subscribeObs(flow: FlowWarp<*>, index: Int) = flow.bindToLifecycle(index, -1)
    /**
     * subscribeTracked ends by clearing list 0's selection; bind clears the given list's
     * selection, or every list's for -1.
     */
    protected fun subscribeTracked(flow: FlowWarp<*>) = flow.bindToLifecycle(0, -1)
    protected fun bind(flow: FlowWarp<*>, index: Int) = flow.bindToLifecycle(index, -1)
    @JvmName("bindFlowToLifecycle")
    protected fun <T> bindToLifecycle(flow: FlowWarp<T>, itemPosition: Int, selector: Int) =
        flow.bindToLifecycle(itemPosition, selector)
    /**
     * updateRow treats itemPosition as the list type and selector as the row.
     */
    protected fun updateRow(itemPosition: Int, selector: Int) = updateRowOrCell(itemPosition, selector, this)

    protected fun setSelectedItem(item: BillItem?, index: Int) = updateItem(item, index)
    /**
     * An index beyond the controllers counts as not editable instead of failing.
     */
    protected fun applyIsEditableCheck(index: Int): Boolean =
        index < controllers.size && controllers[index].isEditable()

    protected fun clearColumns(listType: Int, keys: Array<String>) = applyDetailFields(listType, keys)

    /** Makes the account the bill's only payment account (default bank of a new bill). */
    protected fun applyDetailFields(name: String, accountId: Int, code: String) {
        bill.account = name
        bill.accountid = accountId
        // Every payment row is removed before the single row for this account, with 金额 0, is
        // added.
        bill.listOfMaps.removeAll { true }
        bill.listOfMaps.add(
            mapOf("金额" to "0", "账户名称" to name, "账户编码" to code, "账户ID" to accountId.toString(), "支付金额" to "")
        )
    }

    /** Re-prices the lines of list [index] (after the partner, card or department changed). */
    protected fun clearInternal(items: List<BillItem>, index: Int) = subscribeObs(prepareGoods(items, index), index)

    /** Asks before re-pricing the lines for a new [key] (部门, 会员卡 …). */
    private fun confirmReprice(requestType: Int, key: String, conform: DialogInterface.OnClickListener) =
        showConfirmDialog(requestType, activity.getString(R.string.billPriceDialogMsg, key), conform, { _, _ -> }, null)

    protected fun showDepartConfirm(requestType: Int, conform: DialogInterface.OnClickListener) =
        confirmReprice(requestType, "部门", conform)

    /**
     * This two-argument overload and showPickerDialog both open the member-card re-pricing dialog;
     * the five-argument overload takes its own message and buttons.
     */
    protected fun showConfirmDialog(requestType: Int, conform: DialogInterface.OnClickListener) =
        confirmReprice(requestType, "会员卡", conform)

    protected fun showPickerDialog(requestType: Int, conform: DialogInterface.OnClickListener) =
        confirmReprice(requestType, "会员卡", conform)

    /**
     * Resets mode 0 when the member-card dialog is confirmed.
     */
    private fun onRetryConfirmed(presenter: BillItemPresenter<*, *, *>, dialog: DialogInterface, which: Int) =
        resetMode(dialog, which)

    /** An editable bill takes the new warehouse at once: the out lines pick their batches again. */
    protected fun changeStore(requestType: Int) = loadChooseList(requestType, this, null, 0)

    /** Adds lines the user picked from source bills (the same as taking defaults from them). */
    protected open fun addItems(list: List<BillItem>, size: Boolean, listType: Boolean) = priceGoods(list, size, listType)
    /**
     * Differs from applyDefaultValues(List<Map<String, String>>) by its parameter types; this
     * overload adds lines through priceGoods.
     */
    fun applyDefaultValues(items: List<BillItem>, size: Boolean, listType: Boolean) = priceGoods(items, size, listType)

    protected fun addGoodsList(index: Int, list: List<BillItem>) = batchAddGoods(index, list)
    protected fun reChooseGoods(list: List<BillItem>): FlowWarp<List<BillItem>> = queryItems(list)
    protected fun queryGoodsStock(goods: BillItem): FlowWarp<List<BillItem>> = loadDetailRecords(goods)

    // The price (command 94) and stock (command 164) queries of a line under their callers' names.
    protected fun buildGoodsPriceReq(item: BillItem, listType: Int) = loadGoodsInfo(item, listType, false)
    /**
     * queryCostPrice and requestSerialNumber both run command 94; requestSerialNumber clamps a
     * negative list type to 0.
     */
    protected fun queryCostPrice(item: BillItem, listType: Int) = buildSaveRequest(item, listType)
    protected fun queryPrice(item: BillItem, listType: Int, refresh: Boolean) = loadGoodsInfo(item, listType, refresh)
    protected fun requestSerialNumber(item: BillItem, listType: Int) = buildSaveRequest(item, listType.coerceAtLeast(0))
    /** A FIFO/LIFO line changed (its serials): its cost is priced again. */
    open fun updateFifoItem(item: BillItem, index: Int) = fetchItemPrice(item, index)

    /** Prices a line again and redraws it. */
    open fun fetchItemPrice(item: BillItem, listType: Int) {
        // Prices the line and redraws the list on success; a failure shows a message.
        buildSaveRequest(item, listType).subscribe(activity.lifecycle,
            { onPriceReloaded(item, listType, it) }, { onReloadPriceFailed(item, it) })
    }
    protected fun loadAvailableQty(item: BillItem, listType: Int) = buildGoodsRequest(item, listType)
    protected fun applyPriceResult(item: BillItem, row: MutableMap<String, String>, listType: Int) =
        fillCostPrice(item, row, listType)
    protected fun applyPriceAndRefresh(item: BillItem, listType: Int, response: SqlDataResponse) =
        onPriceReloaded(item, listType, response)
    protected fun handlePriceError(item: BillItem, e: Throwable) = onReloadPriceFailed(item, e)
    protected fun formatStockQuantities(response: SqlDataResponse) = formatQuantities(response)
    protected fun validateCardResponse(response: SqlDataResponse) = checkCardResult(response)
    protected fun findPosition(listType: Int, item: BillItem): Int = findMatchingIndex(listType, item)
    protected fun addItem(listType: Int, item: BillItem, insertIndex: Int, matchIndex: Int) =
        addGoodsItem(listType, item, insertIndex, matchIndex)
    protected fun makePriceTest(listType: Int, item: BillItem, insertIndex: Int) = addGoodsItem(listType, item, insertIndex)
    /**
     * The new line records its list type in pos.
     */
    protected fun createRecord(map: MutableMap<String, Any>, listType: Int): BillItem = BillItem(map).also { it.pos = listType }

    /** The price and stock of every line of [list] again (after loading a bill). */
    protected fun refreshStock(list: List<BillItem>, listType: Int): FlowWarp<Boolean> =
        FlowWarp.concat(list.map { buildGoodsRequest(it, listType) })

    /** Opens the scanned lines for editing ("scanToEdit"). */
    protected fun applyGoodsList(index: Int, list: List<BillItem?>) = openInputActivity(index, list.filterNotNull())

    protected fun markItemPending(item: BillItem, listType: Int) = setLoading(true)

    /**
     * keepItem and attachRowId pass their input through, so the chains keep the same objects.
     */
    protected fun keepItem(item: BillItem, found: Boolean): BillItem = item
    protected fun attachRowId(added: Triple<Int, BillItem, Boolean>, rowId: Long) = added

    private fun keepItemOnError(item: BillItem, e: Throwable): BillItem {
        // The error is printed and the line kept, so the chain ends normally.
        e.printStackTrace()
        return item
    }

    /**
     * A positive price skips the query. Otherwise the first row, if any, is applied to the line,
     * and the line is emitted either way.
     */
    private fun fetchPriceIfNeeded(presenter: BillItemPresenter<*, *, *>, listType: Int, item: BillItem): FlowWarp<BillItem> =
        if (item.price > 0.0) FlowWarp.just(item)
        else buildSaveRequest(item, listType).map { response ->
            response.toMapList().firstOrNull()?.let { fillCostPrice(item, it, listType) }
            item
        }

    /**
     * The merge index comes from findMatchingIndex. A line that is not merged goes to the end in
     * append mode (-1), or to the top otherwise (0).
     */
    private fun addGoodsItemAt(presenter: BillItemPresenter<*, *, *>, listType: Int, item: BillItem) =
        addGoodsItem(listType, item, if (isAppendMode()) -1 else 0, findMatchingIndex(listType, item))

    /**
     * The triple is emitted after the stock query, whatever the query found.
     */
    private fun queryStockByIndex(
        presenter: BillItemPresenter<*, *, *>, listType: Int, added: Triple<Int, BillItem, Boolean>
    ): FlowWarp<Triple<Int, BillItem, Boolean>> = buildGoodsRequest(added.second, listType).map { added }

    private fun fetchGoodsPriceDetails(presenter: BillItemPresenter<*, *, *>, item: BillItem, checked: Boolean) =
        loadPriceAfterCheck(item, 0, checked)

    /**
     * Applies the price from the first row when there is one, then queries the stock for list 0.
     */
    private fun reloadItemPrice(presenter: BillItemPresenter<*, *, *>, item: BillItem, response: SqlDataResponse): FlowWarp<Boolean> {
        response.toMapList().firstOrNull()?.let { fillCostPrice(item, it, 0) }
        return loadStockAfterSave(item, 0, response)
    }

    private fun queryItemStock(presenter: BillItemPresenter<*, *, *>, item: BillItem, found: Boolean) =
        insertAfterStock(item, found)

    private fun fetchItemPriceWithIndex(
        presenter: BillItemPresenter<*, *, *>, item: BillItem, listType: Int, checked: Boolean
    ): FlowWarp<Boolean> = buildSaveRequest(item, listType).concatMap { response ->
        val row = response.toMapList().firstOrNull()
        // The line is priced when a row came back. The stock query and the cache write follow
        // either way, and the emitted value says whether a price row existed.
        if (row != null) fillCostPrice(item, row, listType)
        // as after a pick: the line's stock where it now is, and the line into the bill's cache, which the totals count
        buildGoodsRequest(item, listType).concatMap { dataHolder.updateGoodsItem(item, listType.toString()) }.map { row != null }
    }

    private fun fetchItemPriceAgain(
        presenter: BillItemPresenter<*, *, *>, item: BillItem, listType: Int, response: SqlDataResponse
    ): FlowWarp<Boolean> {
        response.toMapList().firstOrNull()?.let { fillCostPrice(item, it, listType) }
        return buildGoodsRequest(item, listType)
    }

    private fun commitPriceTest(
        presenter: BillItemPresenter<*, *, *>, added: Triple<Int, BillItem, Boolean>, listType: Int, checked: Boolean
    ): FlowWarp<Long> = dataHolder.updateGoodsItem(added.second, listType.toString())

    /** The held-back lines get their batches chosen and join the loaded ones. */
    private fun chooseGoodsList(
        activated: List<BillItem>, presenter: BillItemPresenter<*, *, *>, loaded: List<BillItem>
    ): FlowWarp<List<BillItem>> =
        if (activated.isEmpty()) FlowWarp.just(loaded) else queryItems(activated).map { loaded + it }

    private fun fetchPricesForList(withPrice: Boolean, presenter: BillItemPresenter<*, *, *>, list: List<BillItem>) =
        loadPrices(withPrice, list)

    /** The loaded lines go into list 0 and the lists are redrawn. */
    private fun refreshAfterLoad(presenter: BillItemPresenter<*, *, *>, nodes: List<BillItem>) {
        // Identity check: lines already in list 0, such as those added in priceGoods' first pass,
        // are not added again.
        for (item in nodes) {
            if (getListByType(0).none { it === item }) addGoodsItem(0, item, if (isAppendMode()) -1 else 0, findMatchingIndex(0, item))
        }
        hideLoading()
        // onGoodsAdded then redraws list 0, writes it to the cache and reloads the amounts.
        onGoodsAdded(nodes)
    }

    private fun requestCardInfo(cardCode: String, presenter: BillItemPresenter<*, *, *>, valid: Boolean) =
        queryCard(cardCode, valid)

    private fun applyBillAmounts(presenter: BillItemPresenter<*, *, *>, info: OrderInfo?, response: SqlDataResponse) =
        onCardLoaded(info, response)

    private fun handleAmountsError(presenter: BillItemPresenter<*, *, *>, info: OrderInfo?, e: Throwable) =
        onCardFailed(info, e)

    private fun applyWarehouseInfo(
        item: BillItem, presenter: BillItemPresenter<*, *, *>, listType: Int, response: SqlDataResponse
    ) = applyDefaultWarehouse(item, listType, response)

    private fun buildItemStock(item: BillItem, presenter: BillItemPresenter<*, *, *>, stocks: List<Map<String, String>>) =
        checkPermission(item, presenter, stocks)

    private fun onLoadError(presenter: BillItemPresenter<*, *, *>, e: Throwable) = loadOnError(presenter, e)

    /** The lines picked in the goods chooser (request 9) are in the list: redraw it. */
    private fun applyChooseResult(position: Int, presenter: BillItemPresenter<*, *, *>, listType: Int, items: List<BillItem>) {
        setLoading(false)
        hideLoading()
        updateItem(null, listType)
        // A single picked line scrolls to its matching row; -1 from findMatchingIndex is clamped
        // to 0.
        if (items.size == 1) controllers[listType].scrollTo(findMatchingIndex(listType, items[0]).coerceAtLeast(0))
    }

    private fun fetchGoodsStock(listType: Int, items: List<BillItem>) = batchAddGoods(listType, items)

    /**
     * A picked line is priced and totalled as priceGoods does (its 单价 written again runs the line's
     * formulas), written to the bill's cache (the totals are summed from there), then taken.
     */
    private fun takeGoodsItem(presenter: BillItemPresenter<*, *, *>, listType: Int, added: Triple<Int, BillItem, Boolean>) =
        dataHolder.updateGoodsItem(added.second.also { it.setField(null, "单价", it.单价) }, listType.toString()).map { added.second }

    private fun handleChooseError(func: Consumer<List<BillItem>>, presenter: BillItemPresenter<*, *, *>, e: Throwable) {
        showError(e)
        func.accept(emptyList())
    }

    private fun applyChosenBills(
        presenter: BillItemPresenter<*, *, *>, container: ParcelableList<Map<String, Any>>, dialog: DialogInterface, which: Int
    ) = copyFromContainer(container, dialog, which)

    private fun onActivityResultForward(
        presenter: BillItemPresenter<*, *, *>, position: Int, requestCode: Int, tabPosition: Int, arguments: Bundle
    ) = superHandleResult(position, requestCode, tabPosition, arguments)

    /** The batch rows of the chosen location (request 113) replace the line's stock figures. */
    private fun mapGoodsRecords(presenter: BillItemPresenter<*, *, *>, listType: Int, items: List<BillItem>) =
        FlowWarp.just(items)

    private fun applyGoodsQuantity(presenter: BillItemPresenter<*, *, *>, listType: Int, items: List<BillItem>) {
        val list = getListByType(listType)
        for (row in items) {
            // Each batch row updates the first line with the same goodsId and batchNo; rows with
            // no such line are ignored.
            list.firstOrNull { it.goodsId == row.goodsId && it.batchNo == row.batchNo }?.let {
                it.stockQuantity = row.stockQuantity
                it.availableQuantity = row.availableQuantity
            }
        }
    }

    private fun handleGoodsError(presenter: BillItemPresenter<*, *, *>, e: Throwable) {
        setLoading(false)
        showError(e)
    }

    /**
     * Ends the location reload: loading is turned off, the amounts are reloaded and the list is
     * redrawn.
     */
    private fun reloadGoodsAt(presenter: BillItemPresenter<*, *, *>, listType: Int) {
        setLoading(false)
        updateItem(null, listType)
        controllers[listType].reload()
    }

    /** The new unit's price (request 65): price the line again and redraw it. */
    private fun queryUnitPrice(presenter: BillItemPresenter<*, *, *>, item: BillItem, listType: Int, checked: Boolean) =
        buildSaveRequest(item, listType)

    private fun applyUnitPrice(presenter: BillItemPresenter<*, *, *>, item: BillItem, listType: Int, response: SqlDataResponse) =
        onPriceReloaded(item, listType, response)

    private fun handleUnitError(presenter: BillItemPresenter<*, *, *>, item: BillItem, e: Throwable) =
        onReloadPriceFailed(item, e)

    /**
     * The scan queue: each scanned code is one goods query (params[0] is the query, the rest its
     * positional values); the rows found become lines, are completed by the callback's loadItem
     * and handed to its onLoaded. remaining() counts the queries still running.
     */
    protected inner class ScanService {
        // Number of scan queries still running. It is incremented before posting, and decremented
        // before onLoaded is called, on success and on error.
        private var pending = 0
        private var scanBaseUnit = false
        private var defaultNum = 0.0

        // A null setting counts as false.
        fun setScanBaseUnit(value: Boolean?) {
            scanBaseUnit = value == true
        }

        fun setDefaultNum(value: Double) {
            defaultNum = value
        }

        fun remaining(): Int = pending

        @Suppress("UNCHECKED_CAST")
        /** [stockOut] is true for the out list of a sales-side bill (not a serial scan); its lines count what was read, as others do. */
        fun request(params: List<Any?>, stockOut: Boolean, callback: LoadCallback) {
            // params[0] selects the query, and the remaining values are sent as the body in order.
            pending++
            capture.postData(code = AppUtils.toInt(params[0]), body = FormRequestBody(params.drop(1)))
                .map { response ->
                    response.toMapList().map { row ->
                        val item = BillItem(HashMap<String, Any>(row as Map<String, Any>))
                        // A scan in the base unit counts base units; the default count applies
                        // when the row brings none.
                        if (scanBaseUnit) item.换算率 = 1.0
                        // For example, defaultNum 1 turns a row with quantity 0 into quantity 1; a
                        // positive quantity from the row is kept.
                        if (item.quantity <= 0.0 && defaultNum > 0.0) item.quantity = defaultNum
                        item
                    }
                }
                .concatMap { items -> FlowWarp.sourceOf(items).concatMap { callback.loadItem(it) }.toList() }
                .subscribe(activity.lifecycle, { items ->
                    pending--
                    callback.onLoaded(items.filterNotNull())
                }, { e ->
                    pending--
                    showError(e)
                    // On error, onLoaded receives null, and searchQRCode then builds no flows and
                    // only updates the selectable state.
                    callback.onLoaded(null)
                })
        }
    }

    /**
     * Created on first use and kept for the presenter's life.
     */
    protected val service: ScanService by lazy { ScanService() }

    /** The price query of a line (command 94 here; subclasses may ask another query). */
    protected open fun loadGoodsInfo(item: BillItem, index: Int, showProgress: Boolean): FlowWarp<SqlDataResponse> =
        buildSaveRequest(item, index, showProgress)

    /** The stock rows of a line's goods in its warehouse (command 90). */
    open fun queryStockList(item: BillItem, index: Int): FlowWarp<List<Map<String, String>>> = queryInventory(item, index)

    protected val dataLoader get() = capture

    protected fun canSubmit(): Boolean = isAttached
    protected fun fallbackLoad() = onNotAttached()

    /** Loads the partner's 累计应收 into the bill (query 57, then 11). */
    protected fun startSubmit(reset: Boolean, refresh: Boolean) {
        // Runs the same queries as requestAmounts, without the attached check and without setting
        // submitFlag.
        LoaderFactory.getInstance(activity(), 3).requestSqlData(
            sqlId = 57,
            body = FormRequestBody(bill.orderTypeId, if (reset) 1 else 0, bill.payCount, BaseApplication.getUserID())
        )
            .map { response -> saveBillExtras(response) }
            .concatMap { queryCustomerBalance(it) }
            .subscribe(activity.lifecycle, { onCustomerBalance(reset, it) }, { onCustomerBalanceError(it) })
    }

    protected fun resetKeys(listType: Int, keys: Array<String>) = applyDetailFields(listType, keys)
    protected fun FlowWarp<*>.bindFlow(index: Int = -1) = bindToLifecycle(index, -1)
    protected fun doSubmitItems(list: List<BillItem>, size: Boolean, listType: Boolean) = addItems(list, size, listType)
    protected fun updateItemCost(item: BillItem, listType: Int) = fetchItemPrice(item, listType)

    /** Each kind of spread's (cost or freight) last run, still waiting for its amounts or not: a new spread of the kind cancels it, so the shares of a spread whose amounts come late never land over a later spread's. */
    protected val spreads = mutableMapOf<Boolean, kotlinx.coroutines.Job>()

    /** Stores the bill and its lines after a spread, so the lines show their shares and the totals are counted again; errors are only printed. */
    protected fun storeSpreadLines() {
        // The bill header is stored first, then the details of list 0; list 0 is redrawn on
        // success.
        dataHolder.updateMainTable().concatMap { dataHolder.updateGoodsList(bill.details, "0") }
            .subscribe(activity.lifecycle, { detailList[0].refreshList() }, { it.printStackTrace() })
    }

    /** The location column of a list: 货位ID1 on the out side, 货位ID on the in side. */
    protected fun getStoreKey(listType: Int): String = if (isSaleType(listType)) "货位ID1" else "货位ID"
    protected fun getItemValue(item: BillItem, key: String): Int = AppUtils.toInt(item[key])

    /** Keeps the edited lines in the bill's cache (not while a load fills the lists). */
    protected fun doGuardedSubmit() {
        // Skipped while a load is running; otherwise list 0 and then list 1 are written to the
        // cache.
        if (isLoading) return
        dataHolder.updateGoodsList(getListByType(0), "0")
            .concatMap { dataHolder.updateGoodsList(getListByType(1), "1") }
            .start(activity.lifecycle)
    }

    // ---- Members the subclasses (BillEditPresenter, MemberCardBillPresenter …) call ----
    protected fun apiUrl() = capture

    /** Opens the order query of this bill type; the orders picked there come back as a result. */
    protected fun openOrderQuery() {
        // The order query screen receives the bill's bundle plus its type name, type id and
        // fragment class, and its result comes back with request code 0.
        val intent = android.content.Intent(activity, com.fensatra.t1fxzyb.activity.BaseFragmentActivity::class.java)
        intent.putExtras(bill.toBundle())
        intent.putExtra("name", bill.orderTypeName)
        intent.putExtra("ordertypeid", bill.orderTypeId)
        intent.putExtra("className", app.report.OrderQueryFragment::class.java.canonicalName)
        activity.startActivityForResult(intent, 0)
    }

    /** A row key no line of the bill uses yet. */
    protected fun nextOrderKey(): Int =
        (getListByType(0) + getListByType(1)).maxOfOrNull { Math.abs(it.orderKey) }?.plus(1) ?: 1

    /** Whether the partner's defaults were taken into the bill. */
    protected var isDefaultApplied = false

    /** Checks the member card [cardCode] again and takes its data into the bill. */
    protected fun queryMemberCard(cardCode: String, info: OrderInfo?) = loadBills(cardCode, info)

    /** Drops the given header values (member card fields …) from the bill. */
    protected fun clearFields(keys: Array<String>) = OrderInfoHelper.removeBundleKeys(bill.bundle, keys)
    /**
     * The vararg and Array versions would share one JVM signature, so this one gets its own JVM
     * name.
     */
    @JvmName("clearFieldList")
    protected fun clearFields(vararg keys: String) = clearFields(arrayOf(*keys))

    /** The order date or settlement days changed: the due date follows. */
    protected fun refreshDayOfBill() = updateArriveDate()

    /** Ends the editing: true submits the bill, false keeps it and releases its hooks. */
    protected fun commit(submit: Boolean) {
        // true submits the bill; false releases its hooks and keeps it.
        if (submit) onSubmit(true) else billData.release()
    }
}
