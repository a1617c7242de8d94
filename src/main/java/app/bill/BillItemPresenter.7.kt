package app.bill

import androidx.fragment.app.Fragment

import com.fensatra.t1fxzyb.activity.BaseApplication

import callback.LoadCallback
import entry.SqlDataResponse
import helper.OrderInfoHelper

import java.math.BigDecimal

import reactive.Observable
import scheduler.SchedulerProvider
import app.util.AppUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import app.util.StringUtils

abstract class BillItemPresenter<P : BillView2, MASTER : BaseContract<BillItem?, in P>?, DETAIL : BillController<in P>>
    : BaseListPresenter<BillItem?, P, MASTER, DETAIL>(), BillView2 {

    private var amount: Double = 0.0

    /**
     * Calling this has side effects. When the order type map is not empty, the bill's point, card
     * and member fields and the listed bundle keys are cleared before returning false.
     */
    override fun isEditable(): Boolean {
        val editable: Boolean = bill().getOrderTypeMap().isEmpty()
        if (!editable) {
            bill().setPointmoney(BigDecimal.ZERO)
            bill().setPointvalue(BigDecimal.ZERO)
            bill().setCardpayvalue(BigDecimal.ZERO)
            bill().setVipCard(LinkedHashMap<String, String>())
            bill().setMemcardno("")
            OrderInfoHelper.removeBundleKeys(
                bill().getBundle(), arrayOf<String>(
                    "membership", "会员卡", "持卡人", "会员卡名称", "余额")
            )
        }
        return editable
    }

    /**
     * Index 0 selects the out items and any other index selects the in items. It also runs
     * updateItem for that index.
     */
    override fun getListByType(index: Int): List<BillItem?> {
        val bill = bill()
        val items: List<BillItem?> =
            if (0 == index) bill.getOutItems() else bill.getInItems()
        updateItem(null, index)
        return items
    }

    override fun bindData(data: OrderInfo) {
        view().refresh()
        super.bindData(data)
        for (i in controllers().indices) {
            val controller: DETAIL = controllers()[i]
            // Every controller is cast to Fragment. Only resumed ones are refreshed, so hidden
            // pages keep their old list until shown.
            if ((controller as Fragment).isResumed) {
                getListByType(i)
                controller.reload()
            }
        }
        // The bill is tied to the activity lifecycle only when at least one of the two lists has
        // items.
        if (!getItems(0).isEmpty() || !getItems(1).isEmpty()
        ) {
            bill()
                .observeLifecycle(activity().getLifecycle())
        }
        updateItem(null, 0)
    }

    override fun searchQRCode(code: String, index: Int, callback: Runnable?) {
        val controller: DETAIL = controllers()[index]
        // Returns without running the callback when the controller reports no changes.
        if (!controller.hasChanges()) return
        view().refresh()
        val storeId: Int = bill().getStoreId(index)
        val params: MutableList<Any?> = ArrayList()
        // Only a stored true counts. A missing or null preference means false.
        val append: Boolean = PrefsHelper.getBookValue<Boolean>(
            activity(), bill().getOrderTypeId(),
            "preferences_serial", false
        ) == true
        // The two branches send different positional parameter lists, 8 values or 12. The order
        // must match what the request expects.
        if (!append && !bill().isFlagged()) {
            params.add(195)
            params.add(code)
            params.add(bill().getWidth())
            params.add(storeId)
            params.add(0)
            params.add(bill().getOrderTypeId())
            params.add(bill().getItemLabel(index))
            params.add(BaseApplication.getUserID())
        } else {
            params.add(80)
            params.add(code)
            params.add(bill().getWidth())
            params.add(storeId)
            params.add(1)
            params.add(1)
            params.add(BaseApplication.getUserID())
            // Order type 1002 sends 3 in place of getRows().
            params.add(if (bill().getOrderTypeId() == 1002) 3 else bill().getRows())
            params.add(if (append) 1 else 0)
            params.add(0)
            params.add(bill().getOrderTypeId())
            params.add(bill().getItemLabel(index))
        }
        view().setEditable(false)
        getService().request(
            params, bill().isItemRefundable(index) && !append, object : LoadCallback {
                override fun loadItem(current: BillItem): Observable<BillItem?> {
                    return loadDetailRecords(current).flatMapIterator { obj: MutableList<BillItem?> -> obj.iterator() }
                }

                override fun onLoaded(items: List<BillItem>?) {
                    var observables: MutableList<Observable<*>?>? = null
                    if (items != null) {
                        observables = ArrayList(items.size)
                        for (result in items) {
                            // The stock check is skipped when the item has a positive cost (except
                            // for order type 7) or is not enabled for this index. Otherwise
                            // checkStockPolicy decides.
                            val value: Observable<Boolean?> = if ((result.getCost() > 0
                                                && bill().getOrderTypeId() != 7) || !result.isEnabledFor(
                                            bill(),
                                            index
                                        )
                                ) Observable.just(true) else checkStockPolicy(result, index)
                            observables.add(value
                                .map { _: Boolean? ->
                                    // 无修改数量权限时数量置零
                                    if (!((permissions() as HashMap<*, *>)["允许修改数量" +
                                                (if (bill().getOrderTypeId() == 14) (if (index == 0) "out" else "in") else "")] as Boolean)
                                    ) {
                                        result.setQuantity(0.0)
                                    }
                                    findPosition(index, result) to result
                                }
                                .subscribeOn(SchedulerProvider.io())
                                .map { (position, item): Pair<Int, BillItem> ->
                                    item.setIndex(index)
                                    // The insert offset is -1 when inserting at the top, otherwise
                                    // 0.
                                    val triple = addItem(index, item, if (isInsertAtTop()) -1 else 0, position)
                                    val (count, insertItem, inserted) = triple
                                    // A new row updates the count. An existing (merged) row is
                                    // only refreshed.
                                    if (inserted) {
                                        controllers()[index].setCount(count)
                                    } else {
                                        controllers()[index].refreshItem(count)
                                    }
                                    insertItem.setIndex(index)
                                    triple
                                }
                                .flatMap { triple: Triple<Int, BillItem, Boolean> ->
                                    val insertItem = triple.second
                                    (if (insertItem["可用数量"] == null) loadAvailableQty(insertItem, index)
                                    else Observable.just(true))
                                        .flatMap { available: Boolean? ->
                                            // 无条码金额且已有价格时不再查询价格
                                            if (!insertItem.containsKey("条码金额")
                                                && (!(insertItem.getPrice() <= 0.0) || insertItem.getPriceType() > 0 || insertItem.isPriceLocked())
                                            ) Observable.just(available)
                                            else queryPrice(insertItem, index, false).map { response: SqlDataResponse ->
                                                val resultItem = response.toMapList().firstOrNull()
                                                // An empty price result leaves the item unpriced,
                                                // but it is still inserted.
                                                if (resultItem == null) {
                                                    false
                                                } else {
                                                    applyPriceResult(insertItem, resultItem, index)
                                                    Unit
                                                }
                                            }
                                        }
                                        .flatMap { _: Any? -> dao().insert(insertItem, index.toString()) }
                                        .map { _: Long -> triple }
                                })
                        }
                    }
                    if (!StringUtils.isEmpty(observables)) {
                        // concat keeps scan order, so data.last() belongs to the last scanned
                        // item. Data is non-empty here because observables is.
                        Observable.concat(observables!!)
                            .collectInto(ArrayList())
                            .subscribe(
                                activity().getLifecycle(),
                                { data: MutableList<Any?> ->
                                    if (PrefsHelper.getBookValue<Boolean>(
                                            activity(), bill().getOrderTypeId(),
                                            "scanToEdit", false
                                        ) == true
                                    ) {
                                        val recodes: MutableList<BillItem?> =
                                            ArrayList<BillItem?>(data.size)
                                        for (value in data) {
                                            recodes.add((value as Triple<Int, BillItem, Boolean>).second)
                                        }
                                        applyGoodsList(index, recodes)
                                    }
                                    updateItem(null, index)
                                    val remaining: Int = getService()
                                        .remaining()
                                    // Selection is re-enabled only when no requests remain.
                                    view().setSelectable(remaining <= 0)
                                    if (remaining <= 0) {
                                        val controller: DETAIL = controllers()[index]
                                        controller.setCount((data.last() as Triple<Int, BillItem, Boolean>).first)
                                    }
                                },
                                { error: Throwable ->
                                    DialogUtils.showError(activity(), error)
                                    updateItem(null, index)
                                    val remaining: Int = getService()
                                        .remaining()
                                    view().setSelectable(remaining <= 0)
                                    if (remaining <= 0) {
                                        controllers()[index].reload()
                                    }
                                })
                    } else {
                        val remaining: Int = getService().remaining()
                        view().setSelectable(remaining <= 0)
                    }
                    // Runs once per onLoaded, whether or not any items came back.
                    if (callback != null) callback.run()
                }
            })
    }

    override fun getTotal(): Observable<BigDecimal?> {
        val raw = bill().getPayments()

        val list = raw.filter { item ->
            AppUtils.toInt(item["PayType"]) == 0
        }

        // The total stays zero unless there are photos, flag 64 is set, flag 2048 is clear, and
        // exactly one payment has PayType 0.
        if (!hasBillPhotos() ||
            !bill().hasIntFlag(64) ||
            bill().hasIntFlag(2048) ||
            list.size != 1) {

            return Observable.just(BigDecimal.ZERO)
        }

        // There is one masked value per controller, in index order. Order matters for the
        // subtraction below.
        val amountsList = controllers().mapIndexed { index, _ ->
            getMaskedValue(index)
        }

        return Observable.concat(amountsList)
            .map { clampTaxMoney(it) }
            .reduce(BigDecimal::subtract)
            .map { remainder: BigDecimal ->
                applyPaymentRemainder(list, remainder)
            }
    }

}
