package unnamed

import app.bill.BillController
import app.bill.BillEntry
import app.bill.ListPresenter

/**
 * Goods list of a bill screen driven by a BaseGoodsPresenter or BillFormPresenter.
 */
interface GoodsListView : BillController<ListPresenter<BillEntry>>
