/*
 * Binds the master view and goods list to itself at construction and adds nothing else over
 * BaseGoodsPresenter.
 */
package app.bill

import com.fensatra.t1fxzyb.activity.BillActivity
import unnamed.ClickHandler
import unnamed.ShowItemsSource

class SimpleBillPresenter(
        activity: BillActivity,
        billData: BillOrder,
        masterView: ShowItemsSource,
        goodsList: ClickHandler) : BaseGoodsPresenter<Any, ShowItemsSource, ClickHandler>(activity, billData, masterView, goodsList) {

    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

}
