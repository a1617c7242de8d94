/*
 * Presents a bill's two item lists, details and items, through one presenter. The constructor
 * hooks both views to it, and refreshes depend on whether a bill has been loaded.
 */
package app.bill

import app.order.BillSubmitter
import app.util.AppUtils
import com.fensatra.t1fxzyb.activity.BillActivity

class BillListAdapter(
    activity: BillActivity,
    billData: Bill,
    masterView: ItemSource2<BillInfo, BillItem>,
    goodsList: ItemSource<BillInfo, BillItem>
) : BillPaymentBase<BillInfo, BillItem, TypedContract<BillItem>, ItemSource2<BillInfo, BillItem>, ItemSource<BillInfo, BillItem>>(
    activity, billData,
    masterView, goodsList
) {
    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    override fun onRefreshRequested(scrollToEnd: Boolean) {
        if (isBillLoaded) {
            // The submit flag is set from the submitter's type before each refresh.
            bill.submit = billSubmitter.submitType == BillSubmitter.SubmitType.BILL_SUBMIT
            refreshData(scrollToEnd, true)
        } else {
            // With no bill loaded, the items are cleared instead of refreshed.
            clearItems()
        }
    }

    override fun getItemsForTab(tab: Int): MutableList<BillItem> {
        // Tab 0 maps to details, and every other tab maps to items.
        return if (tab == 0) bill.details else bill.items
    }

    override fun onItemToggled(tab: Int, g: BillItem) {
        // A grouped item stays in its list and is queued in deleteList2 with listId set to minus
        // its groupId, so groupId 4 gives listId -4. An ungrouped item has its indexID negated and
        // is removed.
        if (g.groupId > 0) {
            g.listId = -g.groupId
            bill.deleteList2.add(g)
        } else {
            g.put("indexID", -AppUtils.toInt(g["indexID"]))
            getItemsForTab(tab).remove(g)
        }
        updateItem(g, tab)
    }

    override fun getItemsAt(index: Int): MutableList<BillItem> {
        return getItemsForTab(index)
    }
}
