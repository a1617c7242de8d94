/*
 * Spreads a freight amount across a bill's goods lines, writing either payableCost or freightTax
 * on each line. setAmounts builds a flow of weights and subscribes to it under the activity
 * lifecycle. On each emission it divides total in proportion, skips free lines and pushes the
 * rounding remainder onto the last line. Other overrides adjust partner defaults, item gift flags
 * and settlement data returned from a picker.
 */
package app.bill

import android.os.Bundle
import app.util.AppUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BillActivity
import entry.BillAmounts
import java.math.BigDecimal
import unnamed.round
import flow.FlowWarp

class FreightDistributionPresenter(
        activity: BillActivity,
        billData: BillOrder,
        masterView: AmountVisitor,
        goodsList: BillDetailContract,
) : BillItemPresenter<AmountCallback, AmountVisitor, BillDetailContract>(activity, billData, masterView, goodsList), AmountCallback {
    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    /**
     * Spreads total over the non-free items. isCost writes the payable cost, otherwise freightTax.
     * isAuto weights items by tax * discount.
     */
    override fun setAmounts(total: Double, isCost: Boolean, isAuto: Boolean) {
        val amountsFlow = if (isAuto) {
            // the sum is taken from the current list, not from the emitted value
            FlowWarp.asFlow(getListByType(0)).map { _ ->
                var sum = 0.0
                for (item in getListByType(0)) {
                    sum += item.tax * item.discount
                }
                BillAmounts(sum.toBigDecimal())
            }
        } else {
            amountsAt(0)
        }
        // spreads keeps one subscription per isCost key; put returns the previous one, which is
        // cancelled so only the latest spread stays live.
        spreads.put(isCost, amountsFlow.subscribe(activity.lifecycle, { amounts ->
            if (amounts.number == BigDecimal.ZERO) {
                return@subscribe
            }
            // Auto mode weights by the summed tax * discount; otherwise it weights by discount
            // plus gift money.
            val totalDiscount = if (isAuto) amounts.number else amounts.totalDisMoney + amounts.gitsMoney
            val isKeepTax = permiss["选赠品时将单价和金额清零"] as Boolean

            // Lines with billType 1, or auto-assigned lines when the clear-on-gift permission is
            // on, count as free and are taken out of the weight.
            val (freeItems, freight) = getListByType(0).partition {
                isKeepTax && it.isAutoAssigned || it.billType == 1
            }
            var freightSum = 0.0
            var ammo = totalDiscount.toDouble()
            if (isAuto) {
                freeItems.forEach {
                    with(it) {
                        freightTax = 0.0
                        payableCost = 0.0
                    }
                    ammo -= it.tax * it.discount
                }
            } else {
                freeItems.onEach { ammo -= it.discountedAmount }
            }
            if (ammo == 0.0) {
                return@subscribe
            }
            var err = false
            // k is freight per weight unit: total 30 over weights 100 and 200 gives k 0.1, so the
            // rates are 10 and 20.
            val k = total / ammo
            for (item in freight) {
                val rate = (if (isAuto) item.tax * k * item.discount else item.discountedAmount * k).round().toDouble()
                // A line whose new rate falls out of range against its other field keeps its old
                // values, is left out of freightSum and raises err.
                if (if (isCost) rate < item.freightTax else rate > item.payableCost) {
                    DialogUtils.showMessage(activity, "${item.name}分摊后运费税金大于应计成本费用,请检查商品录入信息或手动录入")
                    err = true
                    continue
                }
                freightSum += if (isCost) {
                    item.payableCost = rate
                    item.payableCost
                } else {
                    item.freightTax = rate
                    item.freightTax
                }
            }
            // The last freight line absorbs total minus freightSum, so rounded rates still add up
            // to total; with no freight lines nothing is stored.
            freight.lastOrNull()?.apply {
                if (isCost) {
                    payableCost += total - freightSum
                } else {
                    freightTax += total - freightSum
                }
            } ?: return@subscribe
            // After an error the list is refreshed with updateItem(null, 0).
            if (err) {
                updateItem(null, 0)
            }
            storeSpreadLines()
        }, { onAmountsError(it) }))?.cancel()
    }

    override fun applyDefaultValues(defaultList: List<Map<String, String>>) {
        super.applyDefaultValues(defaultList)
        // defaultList must hold at least four maps; index 3 supplies the partner.
        val partnerMap = defaultList[3]
        val pid = AppUtils.toInt(partnerMap["基本信息ID"])
        if (pid > 0 && pid != bill.width) {
            bill.partnerid = pid
            bill.partner = partnerMap["名称"] ?: ""
            bill.bundle.putString("往来单位地址", partnerMap["add"])
        }
    }

    override fun recalculatePrice(item: BillItem, state: Int) {
        super.recalculatePrice(item, state)
        item.gift = item.batchGift
    }

    override fun handleResult(requestCode: Int, result: Int, orderTypeId: Int, extraData: Bundle): Boolean {
        if (result == 1) {
            if (requestCode == 0) {
                super.handleResult(requestCode, result, orderTypeId, extraData)
                // Prior payable minus prior receivable becomes alreadypay.
                bill.alreadypay = AppUtils.toBigDecimal(extraData.getString("此前应付")) - AppUtils.toBigDecimal(extraData.getString("此前应收"))
                bill.alreadyprepay = AppUtils.toBigDecimal(extraData.getString("此前预付"))
                // The settlement unit is overwritten only when the bill has no count or item 256
                // is selected.
                if (requestCode == 0 && (bill.count <= 0 || bill.isItemSelected(256))) {
                    bill.costsettleid = AppUtils.toInt(extraData.getString("结算单位ID"))
                    bill.costsettle = extraData.getString("结算单位名称", "")
                }
                return true
            }
        }
        return super.handleResult(requestCode, result, orderTypeId, extraData)
    }
}
