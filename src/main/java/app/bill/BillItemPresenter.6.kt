package app.bill

import android.os.Bundle
import flow.Consumer
import flow.Consumers
import flow.FlowWarp
import scheduler.SchedulerProvider
import app.util.AppUtils
import util.CollectionUtils
import app.util.DialogUtils
import app.util.ParcelableList
import app.util.ParcelableMap
import java.math.BigDecimal

abstract class BillItemPresenter<P : BaseUpdater, MASTER : BaseContract<BillItem, in P>, DETAIL : BillContract<in P>>
    : BaseListPresenter<BillItem, P, MASTER, DETAIL>(), BaseUpdater {
    private var defaultNum = 0.0

    override fun priceCallback(callback: (Double, Boolean) -> Unit) {
        val activity = getActivity()
        val cart = object : OrderCartPresenter<BillItem?>(activity) {
            override fun showError(message: String) {
                DialogUtils.showMessage(this@BillItemPresenter.getActivity(), message)
                // A failed calculation reports a total of 0.0 with false, after the message is
                // shown.
                callback(0.0, false)
            }

            // On success the points figures are copied into the order bundle before the callback
            // fires.
            override fun showTotal(total: Double) {
                this@BillItemPresenter.getOrder().bundle.putString("本单积分", total.toString())
                this@BillItemPresenter.getOrder().bundle.putString(
                    "累计积分",
                    this@BillItemPresenter.getOrder().getVipCard()["累计积分"] as String?
                )
                this@BillItemPresenter.getOrder().bundle.putString(
                    "可用积分",
                    this@BillItemPresenter.getOrder().getVipCard()["有效积分"] as String?
                )
                callback(total, true)
            }
        }
        val memberInfo: MutableMap<String, Any> = HashMap()
        memberInfo["memcardno"] = getOrder().getCategory()
        memberInfo["preferential"] = getOrder().getPaid()
        memberInfo["pointmoney"] = getOrder().getCost()
        memberInfo["orderdate"] = getOrder().getCreator()
        memberInfo["ordertypeid"] = getOrder().getOrderTypeId()
        cart.setMemberInfo(memberInfo)
        // Only list type 0 is submitted for the points calculation.
        cart.setItems(getListByType(0))
        cart.submitOrder()
    }

    override fun handleResult(position: Int, requestCode: Int, tabPosition: Int, arguments: Bundle): Boolean {
        if (requestCode != 1) {
            if (requestCode == 2) {
                val ctx = getActivity()
                val bundle = CollectionUtils.transferBundle
                if (bundle != null) {
                    getOrder().setDeleteList(BillOrder(bundle).deleteList2)
                    // The flag keeps the order's current mask when the transfer bundle has no
                    // "flag".
                    getOrder().setFlag(bundle.getInt("flag", getOrder().getMask()))
                }
                for (item in getListByType(tabPosition)) {
                    item.recalculate(ctx, 10000.0, getOrder(), getPermissions())
                }
                itemProcessor.buildFlow(getListByType(tabPosition), tabPosition.toString())
                    .subscribe(getActivity().lifecycle, Consumers.emptyConsumer(), errorHandler)

                getItemsAt(tabPosition)
                getContracts()[tabPosition].select()
                updateItem(null, tabPosition)
                return true
            }
            // Codes not matched here leave the when and are tested by the checks below. Every
            // branch down to 300 returns true; only unknown codes reach super.
            when (requestCode) {
                9 -> {
                    val bundle = CollectionUtils.transferBundle
                    // The shared transfer bundle takes precedence over the result arguments when
                    // it is present.
                    val parcelable = (bundle ?: arguments).getParcelable<ParcelableList>("selectedList")
                    val func = Consumer<List<BillItem>> { items -> applyChooseResult(position, this, tabPosition, items) }
                    if (parcelable != null && !parcelable.getItems().isNullOrEmpty()) {
                        val billItems = ArrayList<BillItem>()
                        for (row in parcelable.getItems()) {
                            billItems.add(BillItem(row as MutableMap<String, Any>))
                        }
                        getLoadingController().setLoading(false)
                        fetchGoodsStock(
                            tabPosition,
                            billItems
                        ).concatMap {
                            takeGoodsItem(this, tabPosition, it)
                        }.collectIntoList(ArrayList()).flowOn(SchedulerProvider.io())
                            .subscribe(getActivity().lifecycle, func) { ex: Throwable ->
                                handleChooseError(
                                    func,
                                    this,
                                    ex
                                )
                            }
                    } else {
                        // An empty or missing selection still goes through applyChooseResult, with
                        // an empty list.
                        func.accept(emptyList())
                    }
                    return true
                }

                133 -> {
                    val bundle = CollectionUtils.transferBundle
                    val parcelable = (bundle ?: arguments).getParcelable<ParcelableList>("selected")
                    if (!CollectionUtils.isEmpty(parcelable?.getItems())) {
                        // Only the first selected row's partner is checked, but every row is
                        // applied.
                        val item = parcelable!!.getItems()[0]
                        val orderId = getOrder().getWidth()
                        // Order type 0 checks the purchase rule; any other type checks the sales
                        // rule.
                        val right = if (getOrder().getOrderTypeId() == 0) "必须使用订单进货" else "必须使用订单销售"
                        val expectedOrderId = AppUtils.toInt(item["往来单位ID"])
                        val isOrderRight: Boolean = getPermissions()[right] as Boolean
                        // If an order is mandatory for this order type, a partner mismatch is a
                        // hard stop. Otherwise the user may overwrite. An orderId of 0 means no
                        // partner is set yet, so it never conflicts.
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
                            val items =
                                parcelable.getItems().map { row ->
                                    BillItem(
                                        row as MutableMap<String, Any>
                                    )
                                }
                            applyDefaultValues(items, getOrder().getOrderTypeId() == 1, false)
                        }
                    }
                    return true
                }

                else -> if (requestCode == 89) {
                    for (contract in getContracts()) {
                        contract.refresh()
                    }
                    super.handleResult(position, requestCode, tabPosition, arguments)
                    return true
                }
            }
        } else {
            // Super runs first, so the picker sees the order as super left it. The picker opens
            // only for an order with a partner, no pending order, not finalized, and the
            // permission enabled.
            super.handleResult(position, requestCode, tabPosition, arguments)
            if (
                getOrder().getWidth() > 0
                && !getOrder().hasPendingOrder()
                && !getOrder().isFinalized()
                && getPermissions()["录入单据时，有预收预付余额的往来单位默认预收预付账户"] as Boolean
            ) {
                showAccountPicker()
            }
            return true
        }

        if (requestCode == 64) {
            // The department dialog appears only if at least one of lists 0 and 1 is still
            // editable.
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
            val serialNo = arguments.getString("result", "")
            locationBean.setserialno(serialNo)
            return true

        }
        if (requestCode == 100) {
            val batchList = arguments.getParcelable<ParcelableList>("batchlist")
            if (batchList == null || CollectionUtils.isEmpty(batchList.getItems())) {
                return true
            }
            val refItem = getListByType(tabPosition)[position]
            val 组合品 = AppUtils.toInt(refItem.getGroupId())
            // A grouped item stays in the list, marked by the negated group id. An ungrouped one
            // is removed at position, so position must still index this tab's list.
            if (组合品 > 0) {
                refItem.listId = -组合品
            } else {
                getListByType(tabPosition).removeAt(position)
            }
            val rows = batchList.getItems()
            // These resets happen before the copy, so no batch row inherits gift status,
            // quantity2, unit price or location from the original item.
            refItem.setGift(false)
            refItem.quantity2 = 0.0
            refItem.setUnitPrice(0.0)
            refItem.locationId = 0
            refItem.locationName = ""

            // 倒序处理批次行
            for (i in rows.size - 1 downTo 0) {
                // A fresh map per row starts from the reset copy of the original item, and putAll
                // lets each batch row's fields override it.
                val newValue = HashMap(refItem.values)
                newValue.putAll(rows[i])
                val rowItem = createRecord(newValue as MutableMap<String, Any>, tabPosition)
                // The batch row gets the original quantity rescaled by the ratio of the two
                // discount values. For example, quantity 2, original discount 12 and row discount
                // 6 give 2 × 12 / 6 = 4.
                rowItem.setAvailableQty(refItem.getQuantity() * refItem.getDiscount() / rowItem.getDiscount())
                val priceTest = makePriceTest(
                    tabPosition,
                    rowItem,
                    if (isAppendMode()) -1 else 0
                )
                bindToLifecycle(
                    fetchItemPrice(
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
            val bean = getListByType(tabPosition)[position]
            bean.setLocationName(arguments.getString("货位名称", ""))
            bean.setLocationId(AppUtils.toInt(arguments.getString("货位ID", "")))
            // The detail reload runs only for items in range that have a non-empty note. Otherwise
            // stock and available quantity both take "库存数量".
            if (bean.matchesRange(
                    getOrder().getOrderTypeId(),
                    tabPosition,
                    getPermissions()["销售立账方式"] as Boolean,
                    getOrder().getOrderKind()
                ) && bean.getNote().isNotEmpty()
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
                bean.setStockQty(AppUtils.toBigDecimal(arguments["库存数量"]).toDouble())
                bean.setAvailableQty(AppUtils.toBigDecimal(arguments["库存数量"]).toDouble())
            }
            return true

        }

        if (requestCode == 65) {
            val findItem = getListByType(tabPosition)[position]
            // Repricing applies only to items with no bill id. When the zero-gift-price permission
            // is on, auto-assigned items are also excluded.
            if (AppUtils.toInt(findItem.getBillId()) <= 0
                && (!(getPermissions()["选赠品时将单价和金额清零"] as Boolean) || !findItem.isAutoAssigned())
            ) {
                findItem.setUnitName(arguments.getString("单位名称", ""))
                findItem.setBarcode(arguments.getString("条码", ""))
                findItem.setUnitId(AppUtils.toInt(arguments.getString("DWID")))
                findItem.setConversionRate(AppUtils.toBigDecimal(arguments.getString("换算率", "1")).toDouble())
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
            // Items that are not repriced are rescaled to the new unit instead. For example,
            // quantity 10, discount 1 and rate 5 give available 2, and unit price2 3 becomes 15.
            findItem.setAvailableQty(findItem.getQuantity() * findItem.getDiscount() / conversionRate)
            findItem.setStockQty(findItem.getStockQty() * findItem.getDiscount() / conversionRate)
            findItem.setUnitPrice(findItem.getUnitPrice2() * conversionRate / findItem.getDiscount())
            // 单位名称, 条码, 换算率
            findItem.setUnitName(arguments.getString("单位名称", ""))
            findItem.setBarcode(arguments.getString("条码", ""))
            findItem.setUnitId(AppUtils.toInt(arguments.getString("DWID")))
            // The new rate is stored only after it has been used above. The rescaling reads it
            // from the arguments, not from the item.
            findItem.setConversionRate(conversionRate)
            updateItem(findItem, tabPosition)
            getContracts()[tabPosition].markSelected(position)
            return true

        } else if (requestCode == 300) {
            // 选择会员
            val selectedCard = arguments.getParcelable<ParcelableMap>("membercard")
            isEditable()
            // The existing card is kept when nothing was selected or the selection is not a map.
            getOrder().setVipCard((selectedCard?.items as? MutableMap<String, Any>) ?: getOrder().getVipCard())
            showPickerDialog(0, { dialog, which ->
                onRetryConfirmed(
                    this,
                    dialog,
                    which
                )
            })

        } else {
            return super.handleResult(position, requestCode, tabPosition, arguments)
        }

        return true
    }

    override fun load() {
        // The default filter runs on every tab before super.load, and only when items are
        // editable. The stock refresh then runs for every tab in sequence.
        if (getOrder().canEditItems()) {
            var tabPosition = 0
            for (contract in getContracts()) {
                filterBy(tabPosition, ItemFilters.createDefault())
                tabPosition++
            }
        }
        super.load()
        bind(FlowWarp.concat(getContracts().indices.map { refreshStock(getListByType(it), it) }), -1)
    }


    override fun refresh2() {
        // Clearing the second pay type rows also resets the cost payment amount to zero and the
        // cost account to empty.
        getOrder().getRows().removeAll(PayTypeTwoFilter)
        getOrder().setCostpaymoney(BigDecimal.ZERO)
        getOrder().setCostaccount("")

    }

    override fun filterBy(listType: Int, filter: (BaseItem) -> Boolean) {
        if (getOrder().isEditMode()) {
            // In edit mode, every nonzero-amount item in the list is appended in negated form to
            // the delete list before the list is replaced.
            getOrder().getDeleteList2().addAll(
                getListByType(listType).asSequence()
                    .filter(NonZeroAmountFilter)
                    .map(NegateAmount)
            )
        }
        if (listType == 0) {
            // filterNot keeps the items for which the filter is false, so the filter selects the
            // items to drop.
            getOrder().setList1(getListByType(listType).filterNot(filter))
        } else {
            getOrder().setList2(getListByType(listType).filterNot(filter))
        }
        itemProcessor.buildFlow(getListByType(listType), listType.toString())
            .subscribe(getActivity().lifecycle, Consumers.emptyConsumer()) { it.printStackTrace() }

        getContracts()[listType].reset()
        updateItem(null, listType)

    }

}
