package app.bill

import androidx.lifecycle.Lifecycle
import app.api.FormRequestBody
import app.api.LoaderFactory
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.BillAmounts
import entry.SqlDataResponse
import flow.FlowWarp
import lookup.createQueryCallback
import lookup.createSearchCallback
import lookup.removeMapKeys
import app.util.AppUtils
import app.util.BuildFlags
import app.util.DialogUtils
import app.util.PrefsHelper
import app.util.StringUtils

abstract class BillItemPresenter<P : DataListView, MASTER : BillView4<BillItem, in P>, DETAIL : BillController<in P>>
    : BasePresenter<BillItem, P, MASTER, DETAIL>(), DataListView {
    private var defaultNum = 0.0
    override fun initSettings() {
        super.initSettings()
        defaultNum = AppUtils.toScaledBigDecimal(
            PrefsHelper.getBookValue(
                activity,
                order.orderTypeId,
                "defaultnum",
                ""
            ), StringUtils.DEFAULT_SCALE
        ).toDouble()
        val b = PrefsHelper.getBookValue(activity, order.orderTypeId, "scanBaseUnit", false)
        // Both settings are read per order type and pushed to the service before any item is
        // added.
        service.setScanBaseUnit(b)
        service.setDefaultNum(defaultNum)
    }

    // Looks up the card's address and contact details; clears them when the lookup fails
    override fun clear2() {
        loader.query(
            createSearchCallback(activity,
                { map: List<Map<String, String>>, _: Array<String> ->
                    val m = map[0]
                    // Each field is written only when its visibility flag is set; only the first
                    // returned row is read, and missing keys become empty strings.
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

    /**
     * Returns the row index, the row and whether the item was merged into an existing row.
     */
    open fun addGoodsItem(
        listType: Int,
        item: BillItem,
        insertIndex: Int,
        matchIndex: Int = -1
    ): Triple<Int, BillItem, Boolean> {
        recalculatePrice(item, listType)
        val list = getListByType(listType)
        item.bindService(amountsService)
        item.setPos(listType)
        // Every add marks the order status 2048, as removeGoods does.
        order.status = 2048
        // A non-negative matchIndex merges into that row and returns it flagged true; the new item
        // is never inserted.
        if (matchIndex >= 0) {
            // Merge into the matching row: append the serial number, or add to the quantity
            val existing = list[matchIndex]
            if (item.label.length > 0) {
                // A serial already on the row only raises a message; otherwise it is appended,
                // comma-separated after any existing serials.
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
        // An out-of-range insertIndex, such as -1, appends in append mode and otherwise inserts at
        // the front.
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
        // concatMap handles one item at a time in input order: price, add, then stock query.
        return FlowWarp.sourceOf(goodsList)
            .concatMap { fetchPriceIfNeeded(this, listType, it) }
            .map { data: BillItem -> addGoodsItemAt(this, listType, data) }
            .concatMap { data -> queryStockByIndex(this, listType, data) }
    }

    override fun updateItem(data: MapExprNode?, position: Int) {
        super.updateItem(data, position)
        // Nothing is refreshed, totals included, until this controller's lifecycle reaches
        // CREATED.
        if (controllers.get(position).lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            val controller = controllers.get(position)
            val list = getListByType(position)
            // An empty list shows empty amounts without querying the service.
            if (!list.isEmpty()) amountsService.getAmounts(position)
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
            getTotal()
        }
    }

    open fun saveBill(list: List<BillItem>, size: Boolean, listType: Boolean) {
        // Reads Bill_ID from the first item, so the list must be non-empty; the status is captured
        // before the asynchronous query runs.
        val first = list.get(0)
        val orderStatus = order.status
        val ctx = activity
        LoaderFactory.create(
            activity,
            3
        )
            .query(
                createQueryCallback(ctx, BillCalcSendOrder(orderStatus, this, list, size, listType)),
                57, orderStatus, if (StringUtils.isSpecialType(orderStatus)) 2 else 1,
                AppUtils.toInt(first["Bill_ID"]),
                BaseApplication.getUserID()
            )
    }

    open fun priceGoods(list: List<BillItem>, size: Boolean, listType: Boolean) {
        val ctx = activity
        val activated: MutableList<BillItem> = ArrayList()
        for (item in list) {
            item.recalculate(ctx, 10000.0, order, permissions)
            // Items with a store and access are held back for the batch load below; all others are
            // added to list 0 at once.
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
            if (isAppendMode()) addGoodsItem(0, item, -1)
            else addGoodsItem(0, item, 0)
            if (listType) subscribeTracked(
                checkStockPolicy(item, 0)
                    .concatMap { goodsId -> fetchGoodsPriceDetails(this, item, goodsId) }
                    .concatMap { o -> reloadItemPrice(this, item, o) }
                    .concatMap { o -> queryItemStock(this, item, o) }
            )
            else subscribeTracked(buildGoodsRequest(item, 0))
        }
        // This filter runs over the whole input list, not only the held-back items.
        val afterFilter: MutableList<BillItem> = ArrayList()
        for (item in list) {
            if (item.isApplicableTo(order.orderTypeId)) afterFilter.add(item)
        }
        val fetches: MutableList<FlowWarp<BillItem>> = ArrayList(afterFilter.size)
        for (item in afterFilter) {
            fetches.add(fetchGoodsDetail(item))
        }
        val source: FlowWarp<List<BillItem>>
        // Detail fetches take precedence; the held-back items are queried only when no item passed
        // the filter, and an empty list is emitted when neither applies.
        if (!fetches.isEmpty()) {
            source = FlowWarp.concat(fetches)
                .collectIntoList(ArrayList())
                .concatMap { loaded -> chooseGoodsList(activated, this, loaded) }
        } else if (!activated.isEmpty()) source = queryItems(activated)
            .concatMap { loaded -> fetchPricesForList(listType, this, loaded) }
        else source = FlowWarp.just(activated)
        // The view is shown before loading starts; results are tied to the first controller's
        // lifecycle.
        view.show()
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
        // Arguments are positional for command 94; -1 stands for an absent note, batch document or
        // gift flag.
        if (item.note.length > 0) args.add(item.note) else args.add(-1)
        if (item.batchDocId > 0) args.add(item.batchDocId) else args.add(-1)
        // The gift flag is three-valued: 1, 0, or -1 when the key is absent.
        if (item["批次赠送标识"] != null) args.add(if (AppUtils.toBoolean(item["批次赠送标识"])) 1 else 0) else args.add(
            -1
        )
        args.add(item.code)
        args.add(item.label)
        args.add(order.status)
        args.add(item.listRecordId)
        return loader.postForm(command = 94, body = FormRequestBody(args), refresh = refresh)
    }

    protected fun checkGoodsExists(listType: Int): FlowWarp<Boolean> {
        // A negative listType checks lists 0 and 1 together.
        val items = if (listType >= 0) getListByType(listType)
        else getListByType(0) + getListByType(1)
        return FlowWarp.concat(items.asSequence().filter(BillCalcPaidFilter.getDiscountableFilter()).map { item ->
            buildSaveRequest(item, listType)
                .map { response ->
                    val row = response.toMapList().firstOrNull()
                    // An empty response yields false without touching the cost price.
                    if (row == null) false
                    else {
                        fillCostPrice(item, row, listType)
                        response.requireSuccess()
                    }
                }
        }.toList())
    }

    protected fun prepareGoods(list: Iterable<BillItem>, listType: Int): FlowWarp<Boolean> {
        val scanMode = order.hasFlag(listType)
        val tasks: MutableList<FlowWarp<Boolean>> = ArrayList()
        for (item in list) {
            item.warehouseId = order.getMaskedValue(listType)
            item.warehouseName =
                if (isSaleType(listType)) order.customName else order.defaultMenu
            item.locationName = ""
            item.locationId = 0
            item.outTray = order.isPosted()
            item.inTray = order.isLocked()
            val task =
                if (item.level > 0 && item.groupId >= 0 && item.billId <= 0) {
                    // In scan mode, discountable items drop their serial before the stock check.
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
        // With no items the result is a single true, not an empty flow.
        return if (tasks.isEmpty()) FlowWarp.just(true) else FlowWarp.concat(tasks)
    }

    protected fun applyDetailFields(listType: Int, arrays: Array<String>) = getListByType(listType)
        .forEach { item -> removeMapKeys(item, arrays) }

    override fun removeGoods(listType: Int, item: BillItem) {
        item.setPos(listType)
        val list = getListByType(listType)
        // The match is by identity, so the same instance must be in the list; a different but
        // equal item will not be found.
        val idx = list.indexOfFirst { it === item }
        // Grouped rows get listId set to the negated groupId (7 becomes -7) and are queued in
        // deleteList2; other rows have their indexID sign flipped instead.
        if (item.groupId > 0) {
            item.listId = -item.groupId
            order.deleteList2.add(item)
        } else item.put("indexID", AppUtils.toInt(item["indexID"]) * -1)
        val lifecycle = activity.lifecycle
        item.bindLifecycle(lifecycle)
        getListByType(listType).removeAt(idx)
        order.status = 2048
    }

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
        val args = ArrayList<Any?>()
        // Arguments are positional for command 164.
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
        // The stock policy is queried only in local builds; otherwise it passes as true.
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
}
