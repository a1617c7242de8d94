package unnamed

import app.bill.BaseContract
import app.bill.BillItem

/**
 * Master form of the purchase-import bill screen (BillMasterPresenter).
 */
interface ShowItemsProvider : BaseContract<BillItem, Any>
