/*
 * Presents bill data and computes its totals. On creation it registers itself with the master view
 * and each goods list. Defaults from the sixth entry of the default list set the store and the
 * tray flag. Every refresh re-attaches a store-change listener. getTotal combines each
 * controller's amounts and writes the derived totals back into the bill.
 */
package app.bill

import app.order.toBigDecimal
import com.fensatra.t1fxzyb.activity.BillActivity
import flow.FlowWarp
import java.math.BigDecimal
import unnamed.DecimalFormatter
import app.util.AppUtils

class BillPresenter8(
    activity: BillActivity,
    billData: BillOrder,
    masterView: BillItemSource2,
    goodsLists: Array<BillDataSource>
) : BillItemPresenter<BillRecord, BillItemSource2, BillDataSource>(activity, billData, masterView, *goodsLists),
    BillRecord {

    init {
        masterView.setPresenter(this)
        for (goodsList in goodsLists) {
            goodsList.setPresenter(this)
        }
    }

    override fun applyDefaultValues(defaultList: List<Map<String, String>>) {
        super.applyDefaultValues(defaultList)
        // defaultList must hold at least six maps, or this index throws.
        var map = defaultList[5]
        var store = AppUtils.toInt(map["基本信息ID"])
        // The store is applied only when the default id is positive and the bill has no positive
        // fallbackId. inTray is overwritten either way.
        if (store > 0 && billData.fallbackId <= 0) {
            billData.storeid = store
            billData.stock = map["名称"] ?: ""
        }
        billData.inTray = AppUtils.toBoolean(map["inTray"])
    }

    override fun refresh() {
        super.refresh()
        // The clear runs before the add. A new store id above 0 then opens the stock dialog with
        // argument 1.
        billData.clearAfter("storeid")
        (billData.getDefaults(
            "storeid"
        ) as FormBinder).addAfter("storeid") { oid: Int?, newValue: Int ->
            if (newValue > 0) {
                promptStockDialog(1)
            }
        }
    }

    override fun getTotal(): FlowWarp<BigDecimal> {
        val flows = controllers.mapIndexed { index, _ -> amountsAt(index) }

        val total: FlowWarp<BigDecimal> = FlowWarp.concat(flows)
            .map { p -> p.taxMoney }
            .reduce { t, u ->
                t!!.subtract(
                    u!!
                )
            }
        return total.map { amounts ->
            val sub = amounts!!.subtract(billData.paid)
            billData.writeValue(null, "应收金额", sub!!.toPlainString())
            billData.writeValue(null, "差额", amounts!!.toPlainString())

            var cashMap = billData.rows.filter { m -> AppUtils.toInt(m["PayType"]) == 0 }
            // a single cash row takes over the amount still to be paid
            if (isSplitPayEnabled() && billData.hasFlag(64) && !billData.hasFlag(2048)) {
                if (cashMap.size == 1) {
                    // Pays the remainder, but not below zero. For example, amounts 50 and paid 20
                    // give 30, while paid 60 gives 0.
                    val retpay = amounts!!.subtract(billData.paid)
                    val paymoney = (if (retpay!!.compareTo(BigDecimal.ZERO) > 0) DecimalFormatter.format(retpay!!)
                        .toBigDecimal() else BigDecimal.ZERO)
                    cashMap.first()["支付金额"] =
                        DecimalFormatter.format(paymoney!!)
                    billData.paymoney = paymoney
                }
            }
            amounts
        }
    }
}
