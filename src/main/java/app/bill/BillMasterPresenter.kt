package app.bill

import com.fensatra.t1fxzyb.activity.BillActivity
import unnamed.ChangeTracker
import unnamed.ShowItemsProvider

/**
 * Presenter of the purchase-import bill (type 151): registers itself with the master form and the
 * goods list; imported lines take the bill's warehouse, everything else is the base presenter's.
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

    /** Lines imported from a shipment are received into this bill's 入库仓库, not the shipment's warehouse. */
    override fun priceGoods(list: List<BillItem>, size: Boolean, listType: Boolean) {
        list.forEach { it.warehouseId = 0; it.warehouseName = "" }
        super.priceGoods(list, size, listType)
    }
}
