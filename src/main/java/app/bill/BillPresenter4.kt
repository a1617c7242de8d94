package app.bill

import com.fensatra.t1fxzyb.activity.BillActivity
import unnamed.ShowItemsSource

/**
 * Presenter of the bill of type 153: registers itself with the master form and the goods list;
 * everything else is the base presenter's.
 */
class BillPresenter4(
    activity: BillActivity,
    billData: BillOrder,
    masterView: ShowItemsSource,
    goodsList: BillFooterFragment
) : BaseGoodsPresenter<Any, ShowItemsSource, BillFooterFragment>(activity, billData, masterView, goodsList) {

    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }
}
