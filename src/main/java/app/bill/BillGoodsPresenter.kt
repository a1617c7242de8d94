/*
 * Keeps the goods rows of a two-warehouse bill in step with the bill's in and out warehouses. It
 * tracks each row's storage positions, stock figures and cost price. The shared documentPanel
 * holds the warehouse ids, tray flags and rows, and nearly every override reads or writes it.
 * refreshPermissions sets hasPermission, which later decides which price fields fillCostPrice
 * uses. refresh registers handlers that reload positions and goods when a warehouse id changes.
 * handleResult routes returned screens by resultCode and may change warehouses or rows only after
 * the user confirms in a dialog.
 */
package app.bill

import android.os.Bundle
import app.api.FormRequestBody
import app.order.BillSubmitter
import app.order.createSearchCallback
import app.util.CommonData
import app.util.DialogUtils
import app.util.Misc
import app.util.ParcelableList
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity
import entry.SqlDataResponse
import flow.FlowWarp
import DecimalFormatter

/**
 * 单据商品列表展示层：按出库/入库仓库维护商品的货位、库存与成本价。
 *
 * @param activity 单据界面
 * @param billData 单据数据
 * @param masterView 单据表头视图
 * @param goodsList 商品列表视图
 */
class BillGoodsPresenter(
    activity: BillActivity,
    billData: BillOrder,
    masterView: ExpressionVisitor,
    goodsList: BillListContract
) : BillItemPresenter<ExprResult, ExpressionVisitor, BillListContract>(activity, billData, masterView, goodsList), ExprResult {

    /** 权限 0001400008 的值；为 true 时单价与折扣取带 `_1` 后缀的字段 */
    private var hasPermission: Boolean = false

    /**
     * Both views get this presenter at construction, so their callbacks can reach the overrides
     * below before any other call is made.
     */
    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    /** 可提交时按提交类型开始提交，否则走不可提交的处理 */
    override fun requestAmounts(multipleItems: Boolean) {
        // documentPanel.submit is recomputed from the submitter's current type on every request,
        // just before startSubmit runs.
        if (canSubmit()) {
            documentPanel.submit = submitter.getSelectedType() == BillSubmitter.SubmitType.BILL_SUBMIT
            startSubmit(multipleItems, true)
        } else {
            fallbackLoad()
        }
    }

    /** 单条数据且业务类型为 1 时，用数据中的仓库、托盘信息覆盖单据中不一致的仓库 */
    override fun onDataChanged(data: OrderInfo, multipleItems: Boolean) {
        // The base update runs first. The warehouse overwrite applies only to a single-item change
        // with businessKind 1.
        super.onDataChanged(data, multipleItems)
        if (!multipleItems && documentPanel.businessKind == 1) {
            // The mapping is crossed: data.primaryId goes to panel.fallbackId with the in-side
            // name and tray fields. Each side is rewritten only when its id differs, so a name
            // never stays paired with another warehouse's id.
            if (documentPanel.fallbackId != data.primaryId) {
                documentPanel.fallbackId = data.primaryId
                documentPanel.stock = data.customName
                documentPanel.inTray = data.isPosted
                documentPanel.inTrayId = data.style
            }
            // data.fallbackId goes to panel.primaryId along with defaultMenu, isLocked and unit,
            // the out-side fields.
            if (documentPanel.primaryId != data.fallbackId) {
                documentPanel.primaryId = data.fallbackId
                documentPanel.outstock = data.defaultMenu
                documentPanel.outTray = data.isLocked
                documentPanel.outTrayId = data.unit
            }
        }
    }

    /** 额外查询权限 0001400008，决定是否使用 `_1` 单价与折扣 */
    override fun refreshPermissions() {
        super.refreshPermissions()
        // The base permission query runs first. This one adds a single extra permission lookup
        // with its own fixed positional arguments.
        dataLoader.query(
            createSearchCallback(
                activity,
                { rows, _ ->
                    hasPermission = Misc.toBoolean(rows[0]["权限值"])
                    // The flag is also copied into the panel's extras under "useInStock", so code
                    // that only sees the panel can read it.
                    documentPanel.extras.putBoolean("useInStock", hasPermission)
                },
                { text, error ->
                    if (error != null) {
                        // Only failures are shown to the user. Text that arrives without an error
                        // is ignored.
                        DialogUtils.showMessage(activity, text)
                    }
                }), 140, 20, 1,
            "0001400008", "00014", BaseApplication.getUserID()
        )
    }

    /** 单据仓库未设置时取默认值中的仓库，并带出托盘标识 */
    override fun applyDefaultValues(defaultList: List<Map<String, String>>) {
        super.applyDefaultValues(defaultList)
        // A fixed entry, the sixth row, is used, so defaultList must hold at least six rows.
        val row = defaultList[5]
        val fallbackId = Misc.toInt(row["基本信息ID"])
        // A warehouse the bill already has is never replaced. For example, a default of 7 fills a
        // bill at 0 but leaves a bill at 3 as it is.
        if (fallbackId > 0 && documentPanel.fallbackId <= 0) {
            documentPanel.fallbackId = fallbackId
            documentPanel.stock = row["名称"] ?: ""
        }
        // inTray is taken from the row even when the warehouse id above was not applied.
        documentPanel.inTray = Misc.toBoolean(row["inTray"])
    }

    /** 重新注册仓库变更监听，仓库变更后重新带出商品货位 */
    override fun refresh() {
        super.refresh()
        // Clearing the key before adding means each refresh call replaces the handler instead of
        // stacking another one.
        documentPanel.clearAfter("storeid")
        // A change only acts when the new id is positive and isEditable() is false. Resetting to 0
        // does nothing.
        documentPanel.addAfter("storeid") { _: Int?, newVal: Int ->
            if (newVal > 0 && !isEditable()) {
                // 入库仓库变更：清空入库货位后重新查询默认货位
                resetKeys(0, arrayOf("货位ID1", "货位名称1"))
                // Every row in list 0 that matches the panel gets its default positions checked.
                // The resulting flows are combined with concat and bound to list 0.
                FlowWarp.concat(getItemsAt(0).filter { item -> item.matchesItem(documentPanel, 0) }
                    .map { item -> checkStockPolicy(item, 0) })
                    .bindFlow(0)
                // setMode(0) is called only when the permission flag from refreshPermissions is
                // set.
                if (hasPermission) {
                    setMode(0)
                }
            }
        }
        documentPanel.clearAfter("outstockid")
        documentPanel.addAfter("outstockid") { _: Int?, newVal: Int ->
            if (newVal > 0 && !isEditable()) {
                // The editable rows are captured when the change fires. Preparing, querying and
                // the existence check then run in that order through concatMap.
                val chain = filterEditableItems()
                prepareGoods(getListByType(0), 0)
                    .concatMap { queryItems(chain) }
                    .concatMap { checkGoodsExists(0) }
                    .bindFlow()
            }
        }
    }

    /** 加入商品前清空其库存数量与仓库信息 */
    override fun addItems(list: List<BillItem>, isOutStock: Boolean, refresh: Boolean) {
        // Each incoming row drops its stock and warehouse fields, including the _2 keys, so the
        // base addItems starts with no carried-over warehouse data.
        for (item in list) {
            item.stockQuantity = 0.0
            item.warehouseId = 0
            item.warehouseName = ""
            item["仓库ID_2"] = 0
            item["仓库名称_2"] = ""
        }
        super.addItems(list, isOutStock, refresh)
    }

    /** 查询商品信息（请求 141）；批号、批次、批次赠送标识缺省时传 -1 */
    protected override fun loadGoodsInfo(item: BillItem, index: Int, showProgress: Boolean): FlowWarp<SqlDataResponse> {
        // Parameters are positional for request 141. Inserting or reordering one shifts every
        // later argument.
        val params = ArrayList<Any?>()
        params.add(documentPanel.orderTypeId)
        params.add(item.goodsId)
        params.add(documentPanel.clientId)
        params.add(item.unitId)
        // The masked value for the row's own index comes first, followed by the one at fixed index
        // 1.
        params.add(documentPanel.getMaskedValue(index))
        params.add(documentPanel.getMaskedValue(1))
        params.add(documentPanel.priceTypeId)
        params.add(documentPanel.employeeId)
        params.add(documentPanel.billDate)
        params.add(BaseApplication.getUserID())
        params.add(1)
        params.add(documentPanel.billNo)
        params.add(documentPanel.billId)
        params.add(CommonData.getNow())
        params.add(item.quantity)
        params.add(item.outPositionId)
        // The batch values are sent as one of three states. A missing value becomes -1, so a
        // batchId of 0 or an empty batchNo sends -1.
        if (item.batchNo.isNotEmpty()) {
            params.add(item.batchNo)
        } else {
            params.add(-1)
        }
        if (item.batchId > 0) {
            params.add(item.batchId)
        } else {
            params.add(-1)
        }
        // The gift flag sends 1 for true, 0 for false, and -1 only when the key is absent.
        if (item["批次赠送标识"] != null) {
            params.add(if (Misc.toBoolean(item["批次赠送标识"])) 1 else 0)
        } else {
            params.add(-1)
        }
        params.add(item.produceDate)
        params.add(item.expireDate)
        params.add(documentPanel.projectId)
        params.add(item.listRecordId)
        return dataLoader.queryData(sqlId = 141, body = FormRequestBody(params), showProgress = showProgress)
    }

    override fun onItemChanged(g: MapExprNode?, position: Int) {
        super.onItemChanged(g, position)
        // After the base handles the edited row, a guarded submit is attempted on every row
        // change.
        doGuardedSubmit()
    }

    /** 查询出库仓库中的库存（请求 90） */
    override fun queryStockList(item: BillItem, index: Int): FlowWarp<List<Map<String, String>>> {
        // Stock is always read from primaryId, the out warehouse. index only chooses which store
        // key of the item is sent.
        val storeId = documentPanel.primaryId
        return dataLoader.postData(
            sqlId = 90,
            body = FormRequestBody(
                item.goodsId,
                storeId,
                BaseApplication.getServerDate(),
                BaseApplication.getUserID(),
                20,
                0,
                item.unitId,
                getItemValue(item, getStoreKey(index)),
                documentPanel.orderTypeId
            )
        ).map { response -> formatStockList(response) }
    }

    /** 商品缺少出库/入库货位时查询仓库默认货位（isTop == 1）并回填 */
    override fun checkStockPolicy(item: BillItem, index: Int): FlowWarp<Boolean> {
        // One empty successful response is shared by both sides that skip a query. Its toMapList
        // is empty, so that side's position stays unchanged.
        val response = SqlDataResponse(emptyList(), emptyList())
        response.success = 1
        // The out side is queried only when the row has no out position and isPosted is set. The
        // in side needs no in position and isLocked. Both use request 113 and differ only in the
        // warehouse id.
        return FlowWarp.zip(
            if (item.outPositionId <= 0 && documentPanel.isPosted) dataLoader.postData(
                sqlId = 113,
                body = FormRequestBody(
                    20, 0, documentPanel.primaryId, item.goodsId, "", 1, 0, BaseApplication.getUserID()
                )
            ) else FlowWarp.just(response),
            if (item.inPositionId <= 0 && documentPanel.isLocked) dataLoader.postData(
                sqlId = 113,
                body = FormRequestBody(
                    20, 0, documentPanel.fallbackId, item.goodsId, "", 1, 0, BaseApplication.getUserID()
                )
            ) else FlowWarp.just(response)
        ) { outResponse: SqlDataResponse, inResponse: SqlDataResponse ->
            val outTop = outResponse.toMapList().firstOrNull() ?: emptyMap()
            // Only the first returned row counts. If its isTop is 0, nothing is applied, even when
            // a later row has 1.
            if (Misc.toInt(outTop["isTop"]) == 1) {
                item.outPositionId = Misc.toInt(outTop["货位ID"])
                item.outPositionName = outTop["货位名称"] as String? ?: ""
            }
            val inTop = inResponse.toMapList().firstOrNull() ?: emptyMap()
            if (Misc.toInt(inTop["isTop"]) == 1) {
                item.inPositionId = Misc.toInt(inTop["货位ID"])
                item.inPositionName = inTop["货位名称"] as String? ?: ""
            }
            // The flow always yields true once both sides finish.
            true
        }
    }

    override fun setLoading(show: Boolean) {
        // The panel's selection is emptied every time loading is shown or hidden.
        documentPanel.selected.clear()
        super.setLoading(show)
    }

    /** 重算价格后清空仓库信息，并带入单据的出库/入库托盘标识 */
    override fun recalculatePrice(item: BillItem, orderTypeId: Int) {
        super.recalculatePrice(item, orderTypeId)
        // Warehouse data is cleared after the base recalculation. The tray flags follow the bill:
        // outTray comes from isPosted and inTray from isLocked.
        item.warehouseId = 0
        item.warehouseName = ""
        item.outTray = documentPanel.isPosted
        item.inTray = documentPanel.isLocked
    }

    /** 填入单价、折扣与成本价后应用到商品 */
    protected override fun fillCostPrice(item: BillItem, resultItem: MutableMap<String, String>, orderTypeId: Int) {
        // The tax rate is always blanked. With permission, the _1 variants replace 单价 and 折扣, and
        // a missing value becomes "".
        resultItem["税率"] = ""
        resultItem["单价"] = CommonData.nullToEmpty(if (hasPermission) resultItem["单价_1"] else resultItem["单价"])
        resultItem["折扣"] = CommonData.nullToEmpty(if (hasPermission) resultItem["折扣_1"] else resultItem["折扣"])
        // 按销售立账方式决定成本价取商品单价还是查询结果中的成本单价
        resultItem["成本价"] = if (item.matchesRange(
                documentPanel.orderTypeId,
                orderTypeId,
                permiss["销售立账方式"]!!,
                documentPanel.businessKind
            )
        ) {
            // The row's own unit price is formatted to 8 decimals. Otherwise the query's 成本单价 is
            // used, with "" when it is missing.
            DecimalFormatter.format(item.unitPrice, 8)
        } else {
            CommonData.nullToEmpty(resultItem["成本单价"])
        }
        // Applied last so the item receives the adjusted map.
        item.applyPriceMap(activity, resultItem, documentPanel.orderTypeId)
    }

    /** 处理序列号扫描、源单据选择与仓库更换的返回结果 */
    override fun handleResult(requestCode: Int, resultCode: Int, tag: Int, extraData: Bundle): Boolean {
        // Results are dispatched by resultCode. Codes 110 and 133 always report handled, while 62
        // and any other code defer to the base.
        return when (resultCode) {
            110 -> {// 序列号扫描结果
                // requestCode is used as the row position within the list chosen by tag.
                val item = getListByType(tag)[requestCode]
                val serial = extraData.getString("result", "")
                item.serialNo = serial
                // FIFO and LIFO rows need their cost recomputed after a serial change. Other modes
                // only update the row.
                if (arrayOf("先进先出", "后进先出").contains(item.mode)) {
                    updateItemCost(item, tag)
                } else updateItem(item, tag)
                true
            }

            133 -> {// 选择源单据结果
                // The shared bundle, when non-null, takes priority over the returned extras.
                val container = (CommonData.sharedBundle ?: extraData).getParcelable<ParcelableList<Map<String, Any>>>("selected")
                if (!CommonData.isNullOrEmpty(container?.list)) {
                    val current: Int
                    val stock: String
                    // businessKind 1 compares against the out warehouse. Any other kind compares
                    // against the in warehouse.
                    if (documentPanel.businessKind == 1) {
                        current = documentPanel.primaryId
                        stock = "出库仓库"
                    } else {
                        current = documentPanel.fallbackId
                        stock = "入库仓库"
                    }
                    // Only the first selected row's 仓库ID is compared.
                    val newId = Misc.toInt((container!!.list.first() as Map<*, *>)["仓库ID"])
                    // A bill with no warehouse yet (0) accepts the selection directly. For
                    // example, current 5 and new 8 ask the user first, while current 0 adds
                    // without asking.
                    if (current != newId && current != 0) {
                        // 源单据仓库与现有单据不一致，确认后覆盖
                        DialogUtils
                            .showConfirm(activity, "所选单据的【" + stock + "】与现有单据中的不一致，是否覆盖?", { _, _ ->
                                if (documentPanel.businessKind == 1) {
                                    // When modifying, matching rows with a saved ListID are kept
                                    // but negated (42 becomes -42, and -42 stays -42). All other
                                    // matching rows are removed.
                                    val keepRecord = documentPanel.isModifying
                                    val iterator = getListByType(tag).iterator()
                                    while (iterator.hasNext()) {
                                        val item = iterator.next()
                                        var id = Misc.toInt(item["ListID"])
                                        if (item.matchesRange(
                                                documentPanel.orderTypeId,
                                                0,
                                                permiss["销售立账方式"]!!,
                                                documentPanel.businessKind
                                            )
                                        ) {
                                            // 已保存的明细改为负 ListID 保留，其余移除
                                            if (keepRecord && id != 0) {
                                                if (id > 0) {
                                                    id = -id
                                                }
                                                item["ListID"] = id.toString()
                                                continue
                                            }
                                            iterator.remove()
                                        }
                                    }
                                    // The out side resets the 货位ID keys. The in side resets the
                                    // 货位ID1 keys used for in positions in refresh.
                                    applyKeys(tag, arrayOf("List_ID", "Bill_ID", "货位ID", "货位名称"))
                                } else
                                    applyKeys(tag, arrayOf("List_ID", "Bill_ID", "货位ID1", "货位名称1"))
                                // The selected rows are added only after the user confirms.
                                // isOutStock follows businessKind 1, and refresh is requested.
                                this.doSubmitItems(container.list.map { item ->
                                    BillItem(
                                        item as MutableMap<String, Any>
                                    )
                                }, documentPanel.businessKind == 1, true)
                            }, null, false
                            )
                    } else {
                        // With no conflict, the selection is added immediately in the same way.
                        this.doSubmitItems(container.list.map { item ->
                            BillItem(
                                item as MutableMap<String, Any>
                            )
                        }, documentPanel.businessKind == 1, true)
                    }
                }
                // true is returned even while the dialog is still open. The work happens in its
                // callback.
                true
            }

            62 -> {// 更换仓库
                // requestCode 0 is checked only for businessKind 0. Any other requestCode is
                // checked only for businessKind 1. Both check list 0 whatever the tag is.
                if (requestCode == 0) {
                    if (documentPanel.businessKind == 0) {
                        val orig = getListByType(0)
                        // A row with a positive listRecordId means source-bill data exists. On
                        // confirm, the source keys are reset, a guarded submit runs, and then the
                        // base performs the change.
                        if (orig.stream().anyMatch { item -> item.listRecordId > 0 }) {
                            DialogUtils.showConfirm(
                                activity, "入库仓库将发生改变，是否清除调单信息并更改?", { _, _ ->
                                    applyKeys(0, arrayOf("List_ID", "Bill_ID", "源单据编号"))
                                    this.doGuardedSubmit()
                                    super.handleResult(requestCode, resultCode, tag, extraData)
                                }, null, false
                            )
                            // Handled now. The base change happens only on confirm.
                            return true
                        }
                    }
                } else {
                    if (documentPanel.businessKind == 1) {
                        val orig = getListByType(0)
                        if (orig.stream().anyMatch { item -> item.listRecordId > 0 }) {
                            DialogUtils.showConfirm(
                                activity, "出库仓库将发生改变，是否清除调单信息并更改?", { _, _ ->
                                    applyKeys(0, arrayOf("List_ID", "Bill_ID", "源单据编号"))
                                    this.doGuardedSubmit()
                                    super.handleResult(requestCode, resultCode, tag, extraData)
                                }, null, false
                            )
                            // Same deferral as the in-warehouse case.
                            return true
                        }
                    }
                }
                // With no source rows, or another businessKind, the change goes straight to the
                // base.
                super.handleResult(requestCode, resultCode, tag, extraData)
            }

            else ->
                super.handleResult(requestCode, resultCode, tag, extraData)
        }
    }

    /** 未选择仓库时不处理扫码 */
    override fun searchQRCode(code: String, qty: Int, refresh: Runnable?) {
        // qty is used as the index for getMaskedValue. A value of 0 or less stops the scan with a
        // message.
        if (documentPanel.getMaskedValue(qty) <= 0) {
            DialogUtils.showMessage(activity, "请先选择仓库")
        } else
            super.searchQRCode(code, qty, refresh)
    }

    /** 所有列表都使用单据中的商品行 */
    override fun getItemsAt(tag: Int): List<BillItem> {
        // tag is ignored, so every list lookup through getItemsAt shares the same row list.
        return documentPanel.items
    }


    companion object {
        /** 格式化库存查询结果中的可用数量，并把实际数量格式化后写入“库存数量” */
        private fun formatStockList(data: SqlDataResponse): List<Map<String, String>> {
            val items = data.toMapList()
            val result: MutableList<Map<String, String>> = ArrayList(items.size)
            var value: String
            for (item in items) {
                // put requires toMapList to return mutable maps.
                value = Misc.formatString(Misc.parse(item["可用数量"], CommonData.NUMBERDECIMAL))
                item.put("可用数量", value)
                value = Misc.formatString(Misc.parse(item["实际数量"], CommonData.NUMBERDECIMAL))
                item.put("库存数量", value)
                result.add(item)
            }
            return result
        }
    }
}
