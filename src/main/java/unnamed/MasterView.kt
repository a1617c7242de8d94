package unnamed

import app.bill.BaseContract
import app.bill.BillItem

/**
 * Master form of a bill screen driven by a BaseGoodsPresenter (receipt bills).
 */
interface MasterView : BaseContract<BillItem, Any>
