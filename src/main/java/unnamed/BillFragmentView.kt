package unnamed

import app.bill.BillController

/**
 * Type list of a bill with typed item lists.
 */
interface BillFragmentView : BillController<BillListPresenter>
