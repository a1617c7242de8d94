/*
 * Presenter for a BillActivity; its constructor registers itself with both the master view and the
 * goods list. An amount request does one of three things: it submits if allowed, else opens the
 * order query if that permission is held, else refuses and finishes the activity. Default values
 * choose one entry by bill direction and may clear accounts or load delivery info. refresh() adds
 * a partner-id callback for one order type.
 */
package app.bill

import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BillActivity

class BillPresenter : BillItemPresenter<Any, ItemValueRenderer, BillItemSourceB> {
    constructor(activity: BillActivity, billData: Bill, masterView: ItemValueRenderer, goodsList: BillItemSourceB) : super(activity, billData, masterView, goodsList) {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    /**
     * Order of checks: canSubmit() first, then the order-query permission, then the refusal.
     */
    override fun requestAmounts(independent: Boolean) {
        if (canSubmit()) {
            startSubmit(independent, true)
            return
        }
        // !! throws if the permission map has no such key.
        val privcy = requirePermissions()["订单查询"]!!
        if (privcy) {
            openOrderQuery()
            return
        }
        DialogUtils.showMessage(activity, "您尚未被授权执行该功能！")
        // The pending bundle is cleared before finishing.
        StringUtils.pendingBundle = null
        (activity as BaseActivity).finish()
    }

    override fun applyDefaultValues(defaultList: List<Map<String, String>>) {
        super.applyDefaultValues(defaultList)
        // Index 7 is used for out-stock bills and 6 otherwise, so the list needs at least 8 or 7
        // entries.
        val defaultItem = defaultList[if (bill.isOutStock()) 7 else 6]
        val id = AppUtils.toInt(defaultItem["基本信息ID"])
        // For ids 56 or 57 the account list is reset to empty and flag 8 is removed.
        if (id in intArrayOf(56, 57)) {
            bill.accountList = ArrayList()
            bill.removeFlag(8)
        }
        // A positive width marks defaults as applied and triggers loadDeliveryInfo().
        if (bill.width > 0) {
            isDefaultApplied = true
            loadDeliveryInfo()
        }
    }

    override fun refresh() {
        super.refresh()
        if (bill.orderTypeId == 6) {
            // The callback is registered only for orderTypeId 6. Any positive partner id then
            // triggers loadDeliveryInfo().
            bill.addAfter("partnerid") { _: Int?, value: Int ->
                if (value > 0) {
                    loadDeliveryInfo()
                }
            }
        }
    }
}
