package unnamed

import app.bill.BaseContract
import app.bill.BillItem

/**
 * Master form of the order bill screen (BillMasterGoodsController).
 */
interface MasterView3 : BaseContract<BillItem, Any?>
