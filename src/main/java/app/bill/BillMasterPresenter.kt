package app.bill

import com.fensatra.t1fxzyb.activity.BillActivity
import unnamed.ChangeTracker
import unnamed.ShowItemsProvider

/**
 * Presenter of the purchase-import bill (type 151): registers itself with the master form and the
 * goods list; everything else is the base presenter's.
 */
class BillMasterPresenter(
    activity: BillActivity,
    billData: BillOrder,
    masterView: ShowItemsProvider,
    goodsList: ChangeTracker
) : BaseGoodsPresenter<Any, ShowItemsProvider, ChangeTracker>(activity, billData, masterView, goodsList) {

    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }
}
