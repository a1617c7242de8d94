/*
 * Keeps a member-card bill's card data in step with its source and submits card points on release.
 * onDataChanged decides whether to reload bills for the card, clear the card fields or load by
 * category, and then always refreshes. release hands the bill lines to a cart presenter whose
 * callbacks commit the bill.
 */
package app.bill

import android.os.Bundle
import app.util.AppUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BillActivity

class MemberCardBillPresenter(
        activity: BillActivity,
        billData: BillOrder,
        masterView: BillMaster,
        goodsList: DetailMarker) : BillItemPresenter<Any, BillMaster, DetailMarker>(activity, billData, masterView, goodsList) {

    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    override fun onDataChanged(data: OrderInfo, clear: Boolean) {
        super.onDataChanged(data, clear)
        // This branch runs only when the changed object is this very bill and it carries a
        // positive 会员卡ID.
        if (data === bill && AppUtils.toInt(bill.bundle.getString("会员卡ID")) > 0) {
            if (bill.hasPendingOrder()) {
                // category may list several values separated by commas; only the first is fetched.
                val fetchId = bill.category.split(",").first()
                loadBills(fetchId, bill)
            } else {
                // Order types 4 and 1 with 库房1 present reload card data only if the copy-card
                // permission allows it; otherwise every card field is blanked.
                if ((bill.orderTypeId == 4 || bill.orderTypeId == 1) && bill.bundle.containsKey("库房1") && AppUtils.toBoolean((permiss as Map<*, *>)["单据复制时同时复制会员卡信息"])) {
                    val fetchId = bill.category.split(",").first()
                    loadBills(fetchId, bill)
                } else {
                    clearFields("会员卡ID", "memcardno", "会员卡", "持卡人", "送货联系人", "deliveryman", "deliveryadd", "会员名称", "余额", "可用积分", "本单积分", "储值卡支付", "累计应收", "会员卡名称", "储值余额", "送货地址")
                    bill.memcardno = ""
                }
            }
        } else {
            if (data is BillOrder && data.category.isNotEmpty()) {
                loadBills(data.category, data)
            }
        }
        updateItem(null, 0)
    }

    override fun handleResult(requestCode: Int, result: Int, orderTypeId: Int, extraData: Bundle): Boolean {
        if (result == 1) {
            // Handled here only for request 0 when the bill has no count or item 256 is selected;
            // the settlement unit then comes from the extras.
            if (requestCode == 0 && (bill.count <= 0 || bill.isItemSelected(256))) {
                super.handleResult(requestCode, result, orderTypeId, extraData)
                bill.costsettleid = AppUtils.toInt(extraData.getString("结算单位ID"))
                bill.costsettle = extraData.getString("结算单位名称", "")
                return true
            }
        }
        return super.handleResult(requestCode, result, orderTypeId, extraData)
    }

    override fun load() {
        super.load()
        isEditable()
    }


    override fun release() {
        val cartPresenter = object : OrderCartPresenter<BillItem>(activity) {
            override fun showError(info: String) {
                DialogUtils.showMessage(activity, info)
                this@MemberCardBillPresenter.commit(false)
            }

            override fun showTotal(total: Double) {
                bill.bundle.putString("本单积分", "$total")
                this@MemberCardBillPresenter.commit(false)
            }
        }
        // A null paid, cost or creator falls back to zero or an empty string.
        cartPresenter.setMemberInfo(hashMapOf<String, Any>("memcardno" to bill.category, "preferential" to (bill.paid ?: java.math.BigDecimal.ZERO), "pointmoney" to (bill.cost ?: java.math.BigDecimal.ZERO), "orderdate" to (bill.creator ?: ""), "ordertypeid" to bill.orderTypeId))
        cartPresenter.setItems(bill.details)
        cartPresenter.submitOrder()
    }


}
