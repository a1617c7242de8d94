/*
 * Presents a bill whose rows sit in two lists: details at index 0 and items at every other index.
 * It binds both views to itself when constructed. A refresh reloads a valid bill or loads data
 * again for an invalid one. After the base refresh, partner and staff changes recompute amounts,
 * and for order type 101 a partner change also fetches the cost of goods 56 and 57. Settlement
 * extras read from a Bundle set the earlier prepaid and paid totals.
 */
package app.bill

import android.os.Bundle
import app.order.BillSubmitter
import app.order.createSearchCallback
import app.util.AppUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity

class BillPresenter2(
    activity: BillActivity,
    billData: BillOrder,
    masterView: ItemSource2<BillInfo, BillItem>,
    goodsList: ItemSource<BillInfo, BillItem>
) : BillPaymentBase<BillInfo, BillItem, TypedContract<BillItem>, ItemSource2<BillInfo, BillItem>, ItemSource<BillInfo, BillItem>>(
    activity, billData, masterView, goodsList
) {
    /**
     * Both views get this presenter as soon as the object is constructed.
     */
    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    override fun refreshBill(force: Boolean) {
        if (this.isBillValid) {
            // Set on each refresh of a valid bill, and true only when the submitter's selected
            // type is BILL_SUBMIT, compared by identity.
            bill.submit = submitter.getSelectedType() === BillSubmitter.SubmitType.BILL_SUBMIT
            loadBill(force, true)
        } else {
            loadData()
        }
    }

    /**
     * Index 0 gives details, and any other index, negatives included, gives items.
     */
    override fun getItems(list: Int): MutableList<BillItem> {
        return if (list == 0) bill.details else bill.items
    }

    override fun refresh() {
        super.refresh()
        (bill.getDefaults("partnerid") as FormBinder).addAfter("partnerid") { _: Int?, id: Int ->
            if (id > 0) {
                refreshAmounts()
                if (bill.orderTypeId == 101) {
                    val firstOrNull =
                        bill.details.firstOrNull { it: BillItem -> it.level in 56..57 }

                    // Query 75 takes the order type, a flag that is 1 only for order type 100 (so
                    // 0 inside this 101 branch), the bill width and the current user id.
                    apiProvider.query(
                        createSearchCallback(
                            activity,

                            { rows: List<Map<String, String>>, _: Array<String> ->
                                // Account rows 56/57 carry the cost amount for the matching goods
                                val costRow = rows.firstOrNull { info ->
                                    arrayOf(56, 57).contains(AppUtils.toInt(info["账户ID"]))
                                }
                                // Only the first matching row is used, and with none the details
                                // keep their cost values. A row without an amount writes an empty
                                // string into both fields.
                                if (costRow != null) {
                                    bill.details
                                        .filter { arrayOf(56, 57).contains(AppUtils.toInt(it.get("商品ID"))) }
                                        .forEach { it: BillItem ->
                                            it.put("成本金额", costRow["金额"] ?: "")
                                            it.put("成本价", costRow["金额"] ?: "")
                                        }
                                }
                            },

                            { msg: String, _: Exception? ->
                                DialogUtils.showMessage(
                                    activity,
                                    msg
                                )
                            }), listOf(
                            75,
                            bill.orderTypeId,
                            if (bill.orderTypeId == 100) 1 else 0,
                            bill.width,
                            BaseApplication.getUserID()
                        )
                    )
                }
            }
        }
        (bill.getDefaults("staffid") as FormBinder).addAfter(
            "staffid"
        ) { _: Int?, id: Int ->
            if (id > 0) {
                // A staff change only recomputes amounts and runs no query.
                refreshAmounts()
            }
        }
    }

    /**
     * When flag is set, the keys prefixed with 结算_ are read instead of the plain ones. Order type
     * 101 reads the 预收/应收 pair, and every other type reads the 预付/应付 pair.
     */
    protected override fun applySettlementExtras(flag: Boolean, extraData: Bundle) {
        if (flag) {
            if (bill.orderTypeId == 101) {
                bill.alreadyprepay = AppUtils.parse(extraData.getString("结算_此前预收"))
                bill.alreadypay = AppUtils.parse(extraData.getString("结算_此前应收"))
            } else {
                bill.alreadyprepay = AppUtils.parse(extraData.getString("结算_此前预付"))
                bill.alreadypay = AppUtils.parse(extraData.getString("结算_此前应付"))
            }
        } else if (bill.orderTypeId == 101) {
            bill.alreadyprepay = AppUtils.parse(extraData.getString("此前预收"))
            bill.alreadypay = AppUtils.parse(extraData.getString("此前应收"))
        } else {
            bill.alreadyprepay =
                AppUtils.parse(extraData.getString("此前预付"))
            bill.alreadypay =
                AppUtils.parse(extraData.getString("此前应付"))
        }
    }

    /**
     * A grouped row with groupId 7 stays in its list with listId -7 and is queued in deleteList2.
     * An ungrouped row with indexID 5 gets -5 and is removed. In both cases updateItem then runs
     * for that row.
     */
    override fun toggleGoods(list: Int, g: BillItem) {
        if (g.groupId > 0) {
            g.listId = -g.groupId
            bill.deleteList2.add(g)
        } else {
            g.put("indexID", -AppUtils.toInt(g.get("indexID")))
            getItems(list).remove(g)
        }
        updateItem(g, list)
    }

    /**
     * Returns the same lists as getItems.
     */
    override fun getItemsAt(list: Int): MutableList<BillItem> {
        return getItems(list)
    }
}
