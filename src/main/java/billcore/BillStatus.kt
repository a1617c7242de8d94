package billcore

import app.bill.Bill
import app.bill.BasePresenter
import app.order.BillSubmitter
import app.order.LabeledNode
import app.util.AppUtils
import com.fensatra.t1fxzyb.activity.BillActivity

/**
 * The submitter of a bill screen (app.order.BillSubmitter) under the names the bill presenter uses,
 * with its two screen-side steps: dropping a line the server refused and reporting the result.
 */
abstract class BillStatus(private val host: BillActivity) : BillSubmitter(host) {

    /**
     * The submit choice in force (draft, post, print …).
     */
    val mode: SubmitType
        get() = getSelectedType()

    val isOffline: Boolean
        get() = isLocalDraft()

    /**
     * False while a submit is running.
     */
    val canSubmit: Boolean
        get() = isReady()

    /**
     * Sets the choice offered first in the submit menu.
     */
    fun addMenu(node: LabeledNode) = setSelectedOption(node)

    /**
     * Offers the submit choices for the bill; the chosen one submits it.
     */
    fun submit(bill: Bill) = showSubmitChoices(bill)

    /**
     * Removes line j of list i (0 = goods, 1 = details) that the server refused.
     */
    override fun removeItem(i: Int, j: Int) {
        val presenter = host.presenter5 as BasePresenter<Any?>
        val items = presenter.getItemsAt(i)
        if (j in items.indices) {
            presenter.removeItem(items[j], i)
        }
    }

    /**
     * Shows the server's message; a completed submit closes the bill screen.
     */
    override fun finishWithMessage(succ: Boolean, mess: String, completed: Boolean, bill: Bill?) {
        AppUtils.showMessage(host, mess)
        if (succ && completed) {
            host.finish()
        }
    }
}
