package unnamed

import app.bill.BillController
import app.bill.BillEntry
import app.bill.ListPresenter

/**
 * Goods list of the purchase-import bill screen (BillMasterPresenter).
 */
interface ChangeTracker : BillController<ListPresenter<BillEntry>>
