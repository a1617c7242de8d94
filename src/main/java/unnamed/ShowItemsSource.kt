package unnamed

import app.bill.BaseContract
import app.bill.BillItem

/**
 * Master form of the return and footer bill screens (SimpleBillPresenter, BillPresenter4).
 */
interface ShowItemsSource : BaseContract<BillItem, Any>
