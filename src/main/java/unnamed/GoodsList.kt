package unnamed

import app.bill.BillController
import app.bill.BillEntry
import app.bill.ListPresenter

/**
 * Goods list of the shipment bill screen (BillPresenter7).
 */
interface GoodsList : BillController<ListPresenter<BillEntry>>
