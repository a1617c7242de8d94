package unnamed

import app.bill.BaseContract
import app.bill.BillItem

/**
 * Header form of a bill with typed item lists.
 */
interface BillHeaderView : BaseContract<BillItem, BillListPresenter>
