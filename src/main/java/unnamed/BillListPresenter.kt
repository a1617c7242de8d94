package unnamed

import android.view.View
import app.bill.BillItem
import app.bill.BillPresenter5

/**
 * The presenter as the header form and the type list of a bill with typed item lists see it: the
 * items of a list, a filter over them, and writes of header fields into the bill.
 */
interface BillListPresenter : BillPresenter5<BillItem> {
    fun <V : Any> writeValue(view: View?, name: String, v: V)
}
