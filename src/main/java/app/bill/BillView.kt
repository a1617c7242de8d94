package app.bill

import androidx.lifecycle.LifecycleOwner
import app.util.ConfigLoader

/**
 * A view of a bill screen (the master form or a goods list) driven by a presenter of type P. G is
 * the item type of the bill.
 */
interface BillView<G, P> : BaseView<G, P>, LifecycleOwner {
    fun setPresenter(presenter: P)

    /**
     * Shows the bill with the permissions loaded for its type.
     */
    fun showBillData(permission: ConfigLoader.PermissionMap)

    fun refreshView()
}
