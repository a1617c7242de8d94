package unnamed

import android.view.View
import app.bill.BillItem
import app.bill.BillPresenter5

/**
 * The presenter as the header form and the type list of a bill with typed item lists see it: the
 * items of a list, a filter over them, and writes of header fields into the bill.
 */
interface BillListPresenter : BillPresenter5<BillItem> {
    /**
     * Writes a header field of the bill.
     */
    fun <V : Any> writeValue(view: View?, name: String, v: V) = billView.writeValue(view, name, v)
}
