/*
 * Presenter for a bill screen that registers itself with the master and goods views and changes
 * several BillItemPresenter steps. These steps cover adding goods lines, saving lines, filling
 * cost prices, updating items, picking batches and changing warehouse. Saving, cost filling and
 * updating all depend on matchesRange, together with whether 成本价 is missing or unitPrice ×
 * quantity differs from the stored 成本金额. Saving requires matchesRange to be true, while cost
 * filling and updating require it to be false. A warehouse change clears the goods lines, either
 * after the user confirms or, in load, straight away.
 */
package app.bill

import android.os.Bundle
import app.report.BatchSelectSheet
import app.util.AppUtils
import app.util.DialogUtils
import app.util.ParcelableList
import app.util.ParcelableMap
import app.util.getPersonalBillSpValue
import com.fensatra.t1fxzyb.activity.BillActivity
import entry.SqlDataResponse
import flow.FlowWarp

class BillDetailPresenter(
    activity: BillActivity,
    billData: BillOrder,
    private val masterView: BillGoodsSource,
    private val goodsList: BillItemSource
) : BillItemPresenter<BillContract, BillGoodsSource, BillItemSource>(activity, billData, masterView, goodsList), BillContract {

    /**
     * Runs after the superclass constructor, so both views receive a fully constructed presenter.
     */
    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    override fun requestAmounts(parentItemReplace: Boolean) {
        if (canSubmit()) {
            startSubmit(parentItemReplace, true)
        } else {
            fallbackLoad()
        }
    }

    override fun refresh() {
        super.refresh()
        billData.clearAfter("departid")
        billData.clearAfter("outstockid")
        billData.resetValue("outstockid")
    }

    /**
     * Lines without 基本单位ID are added here and never reach the parent. They get a new order key and
     * are recalculated with a fixed 10000.0. They are then inserted at the end in append mode, or
     * at index 0 otherwise; appending to a list of 3 returns index 3.
     */
    override fun addGoodsItem(startIndex: Int, item: BillItem, endIndex: Int, targetIndex: Int): Triple<Int, BillItem, Boolean> {
        if (!item.containsKey("基本单位ID")) {
            // A discount of 12 becomes the conversion rate; a discount of 0 falls back to 单位换算率,
            // so "6" gives 6.0.
            if (item.discount > 0){
                item.conversionRate = item.discount
            }else{
            item.conversionRate = AppUtils.toBigDecimal(item["单位换算率"]).toDouble()
            }
            val elements = getListByType(startIndex)
            item.orderKey = nextOrderKey()
            item.pos = startIndex
            item.recalculate(
                activity,
                10000.0,
                billData,
                permiss
            )
            // Quantity is reset only after recalculate, so the recalculation used the quantity the
            // item arrived with.
            item.quantity = 0.0
            val insertIndex = if (isAppendMode()) {
                elements.add(item)
                elements.lastIndex
            } else {
                elements.add(0, item)
                0
            }
            return Triple(insertIndex, item, false)
        }
        // When the resolved store is not billData.primaryId, the message is shown and -1 is
        // returned with nothing added.
        if (item.isZero(1002)) {
            val storeId = resolveStoreId(item, billData, startIndex)
            if (storeId != billData.primaryId) {
                DialogUtils.showMessage(activity, "本仓库并不包含该序列号商品")
                return Triple(-1, item, false)
            }
        }
        return super.addGoodsItem(startIndex, item, endIndex, targetIndex)
    }

    override fun buildSaveRequest(item: BillItem, endIndex: Int, isParentItemReplace: Boolean): FlowWarp<SqlDataResponse> {
        if (item.matchesRange(billData.orderTypeId, endIndex, permiss["销售立账方式"] as Boolean, billData.accountType)) {
            // Both amounts pass through formatDecimal before comparing, so with unitPrice 2.5,
            // quantity 4 and 成本金额 "10" the totals match, no save is sent and the empty response
            // below is returned.
            if (!item.containsKey("成本价") || ((item.unitPrice * item.quantity).formatDecimal() != AppUtils.toBigDecimal(item["成本金额"]).toDouble().formatDecimal())) {
                return super.buildSaveRequest(item, endIndex, isParentItemReplace)
            }
        }
        // Nothing to save: answer with an empty successful response
        return FlowWarp.just(SqlDataResponse(emptyList(), emptyList()).apply { success = 1 })
    }

    /**
     * Only lines carrying SN_Syb are matched by the parent; every other line gets -1.
     */
    override fun findMatchingIndex(elements: Int, item: BillItem): Int {
        if (item.containsKey("SN_Syb")) {
            return super.findMatchingIndex(elements, item)
        } else {
            return -1
        }
    }

    /**
     * For each inventory result a BatchSelectSheet is shown, and the flow emits only when the user
     * finishes a selection. The selected rows are then wrapped as BillItems, and success and
     * completion follow.
     */
    override fun loadDetailRecords(item: BillItem): FlowWarp<List<BillItem>> {
        return queryInventory(item, 0).concatMap { inventory ->
            FlowWarp.create<List<BillItem>> { emitter ->
                val dialog = BatchSelectSheet()
                dialog.setOnInputFinish(object : BatchSelectSheet.OnInputFinishListener {
                    override fun onFinish(selectList: List<Map<String, String>>) {
                        val billItems = selectList.map {
                            // Each selected row map is cast and passed to BillItem as it is, with
                            // no copy made here.
                            BillItem(it as MutableMap<String, Any>)
                        }
                        emitter.onSuccess(billItems)
                        emitter.onComplete()
                    }
                })
                dialog.showCost = false
                val bundle = Bundle()
                bundle.putInt("goodsid", item.level)
                bundle.putParcelable("item", ParcelableMap(item.data))
                bundle.putParcelable("select", ParcelableList(inventory))
                // Uses the user's per-order-type scanBaseUnit setting, which defaults to false.
                bundle.putBoolean("scanBaseUnit", getPersonalBillSpValue(activity, billData.orderTypeId, "scanBaseUnit", false))
                val stockId = resolveStoreId(item, billData, 0)
                bundle.putInt("stockid", stockId)
                bundle.putInt("ordertypeid", billData.orderTypeId)
                dialog.setArguments(bundle)
                dialog.show(activity.supportFragmentManager, "input")
            }
        }
    }

    /**
     * This uses the opposite matchesRange test from buildSaveRequest, so the parent fills cost
     * only when matchesRange is false.
     */
    override fun fillCostPrice(item: BillItem, resultItem: MutableMap<String, String>, costPrice: Int) {
        if (!item.matchesRange(billData.orderTypeId, costPrice, permiss["销售立账方式"] as Boolean, billData.accountType)) {
            if (!item.containsKey("成本价") || ((item.unitPrice * item.quantity).formatDecimal() != AppUtils.toBigDecimal(item["成本金额"]).toDouble().formatDecimal())) {
                super.fillCostPrice(item, resultItem, costPrice)
            }
        }

    }

    /**
     * Same two-part test as fillCostPrice, so the parent update is skipped for lines that match
     * the range.
     */
    override fun updateItem(item: BillItem, newPrice: Int) {
        if (!item.matchesRange(billData.orderTypeId, newPrice, permiss["销售立账方式"] as Boolean, billData.accountType)) {
            if (!item.containsKey("成本价") || ((item.unitPrice * item.quantity).formatDecimal() != AppUtils.toBigDecimal(item["成本金额"]).toDouble().formatDecimal())) {
                super.updateItem(item, newPrice)
            }
        }
    }

    /**
     * Only the 62 case is handled here, and it always returns true whatever the parent returns.
     */
    override fun handleResult(code: Int, quantity: Int, price: Int, extraData: Bundle): Boolean {
        if (quantity != 62) {
            return super.handleResult(code, quantity, price, extraData)
        }
        // Switching to another warehouse clears the goods lines after confirmation
        val storeId = AppUtils.toInt(extraData.getString("仓库ID"))
        // With 仓库ID "5", primaryId 3 and existing lines, the confirm dialog is shown; with "3", or
        // no lines, the parent runs at once.
        if (storeId > 0 && storeId != billData.primaryId && !getListByType(0).isEmpty()) {
            DialogUtils.showConfirm(activity, "更换仓库将会清空商品明细，是否继续?", { dialog, _ ->
                filterBy(0, BillPresenter5.matchAll())
                // Runs only inside the confirm callback and after the lines are cleared;
                // cancelling leaves both the lines and the warehouse as they were.
                super.handleResult(code, quantity, price, extraData)
            }, null, false)
            return true
        }
        super.handleResult(code, quantity, price, extraData)
        return true
    }

    override fun load() {
        // The lines are cleared before the message and before the parent load, with no
        // confirmation.
        filterBy(0) {
            true
        }
        DialogUtils.showMessage(activity, "仓库信息变动，清空商品明细")
        super.load()
    }

    override fun bindData(data: OrderInfo) {
        super.bindData(data)
        val goodsList = getListByType(0)
        if (!goodsList.isEmpty()) {
            // Lifecycle observation is attached only when goods lines exist after the parent bind.
            billData.observeLifecycle(activity.lifecycle)
        }
        updateItem(null, 0)
    }

}
