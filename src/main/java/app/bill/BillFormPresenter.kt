/*
 * Presenter for a bill form that registers itself with both the header view and the goods view. It
 * derives the business type from the details, fills a default partner, clears fields on refresh,
 * decides save mode from the bill status, and fills row prices before the base class handles them.
 */
package app.bill

import app.util.AppUtils
import app.util.CommonData
import com.fensatra.t1fxzyb.activity.BillActivity
import unnamed.BillFormView
import unnamed.BillFragmentView
import unnamed.BillHeaderView
import unnamed.DecimalFormatter

class BillFormPresenter(
    activity: BillActivity,
    billData: BillOrder,
    masterView: BillHeaderView,
    goodsList: BillFragmentView
) : BillItemPresenter<BillFormView, BillHeaderView, BillFragmentView>(
    activity,
    billData,
    masterView,
    goodsList
), BillFormView {

    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    override fun onDataChanged(data: OrderInfo, refresh: Boolean) {
        // Captured before the base call and used as the fallback business type.
        val orderKind = billData.orderKind
        super.onDataChanged(data, refresh)
        // 按首个带有效来源类型的明细确定业务类型
        val firstFormerType = data.details
            .firstOrNull { i: BillItem -> AppUtils.toInt(i.get("Former_Type")) >= 0 }
            ?.let { i: BillItem -> AppUtils.toInt(i.get("Former_Type")) }
            ?: -1
        // Mapping example: a first non-negative Former_Type of 3 gives 1, and 1 or 6 gives 2. Any
        // other value gives orderKind, including -1 when no detail has a value of 0 or more.
        if (firstFormerType == 3) {
            billData.bussType = 1
        } else if (intArrayOf(1, 6).contains(firstFormerType)) {
            billData.bussType = 2
        } else {
            billData.bussType = orderKind
        }
    }

    override fun applyDefaultValues(defaultList: List<Map<String, String>>) {
        super.applyDefaultValues(defaultList)
        // defaultList needs at least four entries. Entry 2 is used when 销售立账方式 is true, and entry
        // 3 otherwise.
        val map = if (permissions["销售立账方式"] as Boolean) defaultList[2] else defaultList[3]
        billData.bussType = if (!(permissions["销售立账方式"] as Boolean)) 1 else 2
        val partnerId = AppUtils.toInt(map["基本信息ID"])
        // Keeps the current partner unless the default ID is positive and differs from
        // billData.width. A missing 名称 becomes an empty string.
        if (partnerId > 0 && partnerId != billData.width) {
            billData.partnerid = partnerId
            billData.partner = map["名称"] ?: ""
            billData.bundle.putString("往来单位地址", map["add"])
        }
    }

    override fun refresh() {
        super.refresh()
        billData.clearAfter("partnerid")
        billData.clearAfter("departid")
    }

    override fun saveBill(list: List<BillItem>, reserve: Boolean, saveOnly: Boolean) {
        // The caller's saveOnly is ignored; it is true unless status is 3.
        super.saveBill(list, reserve, billData.status != 3)
    }

    override fun fillCostPrice(item: BillItem, resultItem: MutableMap<String, String>, spec: Int) {
        val orderTypeId = billData.orderTypeId
        val costPrice =
            if (item.matchesRange(orderTypeId, spec, permissions["销售立账方式"] as Boolean, billData.orderKind))
                DecimalFormatter.format(item.unitPrice, 8)
            else
                CommonData.formatPrice(AppUtils.toBigDecimal(resultItem["成本单价"]) * item.换算率.toBigDecimal()) // per base unit × 换算率
        resultItem["单价"] = costPrice
        super.fillCostPrice(item, resultItem, spec)
    }
}
