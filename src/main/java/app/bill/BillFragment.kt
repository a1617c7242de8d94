package app.bill

import android.content.Intent
import app.util.ConfigLoader

/**
 * Master (header) form of a bill whose lines are BillItems: the generic base of the bill header
 * screens. The presenter is seen by the form as P; the bill, its permissions and the form's
 * helpers are read here under the names the header forms use.
 */
abstract class BillFragment<P> : BaseBillFragment<BillItem, P>() {

    @Suppress("UNCHECKED_CAST")
    protected val presenter: P
        get() = basePres as P

    /** The permissions of the bill type (merged into formState by showBillData). */
    protected val permissions: ConfigLoader.PermissionMap get() = formState
    protected val permission: ConfigLoader.PermissionMap get() = formState

    /** The bill as its header fields see it. */
    protected val bill: ActivityBinding get() = delegateItem
    protected val orderInfo: ActivityBinding get() = delegateItem

    /** The bill object the form's fields are bound to and written through. */
    protected val billView: ActivityBinding get() = delegateItem
    protected val binder: ActivityBinding get() = delegateItem
    protected val billFragment: ActivityBinding get() = delegateItem
    protected val baseFragment: ActivityBinding get() = delegateItem

    /** Clears the edit focus and hides the keyboard. */
    protected fun refresh() = refreshView()
    protected fun refreshItems() = refreshView()

    /** Rebuilds the shown fields (after the choices they offer changed). */
    protected fun refreshFields() {
        isEditable()
    }

    protected fun launchForResult(intent: Intent, requestCode: Int) = startActivityForCode(intent, requestCode)
}
