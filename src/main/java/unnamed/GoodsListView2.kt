package unnamed

import app.bill.BillController
import app.bill.BillEntry
import app.bill.ListPresenter

/**
 * Goods list of the order bill screen (BillMasterGoodsController).
 */
interface GoodsListView2 : BillController<ListPresenter<BillEntry>>
