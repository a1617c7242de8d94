package unnamed

import app.bill.BaseContract
import app.bill.BillItem

/**
 * Master form of the shipment bill screen (BillPresenter7).
 */
interface MasterView2 : BaseContract<BillItem, Any>
