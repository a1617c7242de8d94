/*
 * Sets a bill presenter's defaults, pricing and save flag on top of BillItemPresenter. Data loads
 * keep the order kind as the business type. Defaults take a partner and a business type from
 * permissions. priceGoods sets each line's unit price by bill status before handing off to the
 * base pricing.
 */
package app.bill

import com.fensatra.t1fxzyb.activity.BillActivity
import app.util.AppUtils
import unnamed.DecimalFormatter

class BillEditPresenter2(
    activity: BillActivity,
    billData: BillOrder,
    masterView: BillListView2,
    goodsList: BillListView
) : BillItemPresenter<BillViewSource, BillListView2, BillListView>(activity, billData, masterView, goodsList), BillViewSource, BillRecord {

    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    override fun onDataChanged(data: OrderInfo, showMsg: Boolean) {
        // The kind is read before super runs and written to bussType after it, so bussType ends up
        // as the kind the bill had on entry.
        val kind = billData.orderKind
        super.onDataChanged(data, showMsg)
        billData.bussType = kind
    }

    override fun applyDefaultValues(defaultList: List<Map<String, String>>) {
        super.applyDefaultValues(defaultList)
        // Defaults row 3 is used when 进货立账方式 is on, else row 2; each permission must be present as
        // a Boolean, or the cast throws.
        val settingMap = if (permissions["进货立账方式"] as Boolean) defaultList[3] else defaultList[2]
        // Business type is 4 only when 销售立账方式 is on and 进货立账方式 is off, otherwise 3.
        billData.bussType = if (permissions["销售立账方式"] as Boolean && !(permissions["进货立账方式"] as Boolean)) 4 else 3
        val partnerId = AppUtils.toInt(settingMap["基本信息ID"])
        // A partner id of 0 or less, or one equal to billData.width, leaves the current partner
        // untouched.
        if (partnerId > 0 && partnerId != billData.width) {
            billData.partnerid = partnerId
            billData.partner = settingMap["名称"] ?: ""
            billData.bundle.putString("往来单位地址", settingMap["add"])
        }
    }

    override fun refresh() {
        super.refresh()
        billData.clearAfter("storeid")
        billData.addAfter("storeid") { _: Int?, count: Int ->
            if (count > 0) {
                promptStockChange(0)
            }
        }
    }

    override fun saveBill(list: List<BillItem>, finishFlag: Boolean, saveFlag: Boolean) {
        // The caller's saveFlag is ignored; saving is flagged only for status 4.
        super.saveBill(list, finishFlag, billData.status == 4)
    }

    override fun priceGoods(list: List<BillItem>, finishFlag: Boolean, saveFlag: Boolean) {
        for (billItem in list) {
            // Example: status 0 with 成本单价 2.5 and 换算率 12 gives 30.0; status 4 uses cost only for
            // lines holding 新增批次.
            billItem.unitPrice = (when (billData.status) {
                // The picked line's 成本单价 is per base unit, its 单价 per the line's unit.
                0 -> AppUtils.toBigDecimal(billItem["成本单价"]).toDouble() * billItem.换算率
                5 -> billItem.discountedPrice
                4 -> {
                    if (billItem.containsKey("新增批次")) {
                        AppUtils.toBigDecimal(billItem["成本单价"]).toDouble() * billItem.换算率
                    } else billItem.taxUnitPrice
                }
                else -> billItem.taxUnitPrice
            })
        }
        if (billData.status == 4) {
            val equalMarks = mutableListOf<BillItem>()
            for (billItem in list) {
                if (billItem.batchGift) {
                    equalMarks.add(billItem)
                }
            }
            for (billItem in equalMarks) {
                billItem.gift = true
            }
        }
        // This runs after the price choice, so auto-assigned lines end at 0.0 whatever their
        // status gave, except under status 136.
        if (billData.status != 136 && permissions["选赠品时将单价和金额清零"] as Boolean) {
            val priceIgnore = mutableListOf<BillItem>()
            for (billItem in list) {
                if (billItem.isAutoAssigned) {
                    priceIgnore.add(billItem)
                }
            }
            for (billItem in priceIgnore) {
                billItem.unitPrice = 0.0
            }
        }
        super.priceGoods(list, finishFlag, saveFlag)
    }

    override fun fillCostPrice(item: BillItem, resultItem: MutableMap<String, String>, index: Int) {
        val orderType = billData.orderTypeId
        // A line that matches the range keeps its own unit price; any other line gets 成本单价 × 换算率,
        // e.g. 1.5 × 6 = 9. Both are formatted to 8 places before super runs.
        resultItem["单价"] = if (item.matchesRange(orderType, index, permissions["销售立账方式"] as Boolean, billData.orderKind)) {
            DecimalFormatter.format(item.unitPrice, 8)
        } else DecimalFormatter.format(AppUtils.toBigDecimal(resultItem["成本单价"]) * item.换算率.toBigDecimal(), 8) // per base unit × 换算率
        super.fillCostPrice(item, resultItem, index)
    }
}
