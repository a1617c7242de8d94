package unnamed

import app.bill.BillController
import app.bill.BillEntry
import app.bill.ListPresenter

/**
 * Goods list of the return bill screen (SimpleBillPresenter).
 */
interface ClickHandler : BillController<ListPresenter<BillEntry>>
