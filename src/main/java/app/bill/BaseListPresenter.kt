package app.bill

import android.content.Context
import app.util.ConfigLoader
import com.fensatra.t1fxzyb.activity.BillActivity

/**
 * Base presenter of a bill whose details are lists of goods: the bill, its master form and its
 * goods lists, under the names the subclasses read them by.
 */
abstract class BaseListPresenter<G, P, MASTER : BaseContract<*, *>, DETAIL : BillView3<*, *>>(
    activity: BillActivity,
    billData: BillOrder,
    master: MASTER,
    vararg detailList: DETAIL
) : BasePresenterImpl<G, P, MASTER, DETAIL>(activity, billData, master, *detailList) {

    val bill: BillOrder
        get() = billData

    override val billView: BillOrder
        get() = billData

    val order: BillOrder
        get() = billData

    val documentPanel: BillOrder
        get() = billData

    fun getModel(): BillOrder = billData

    fun getOrder(): BillOrder = billData

    fun bill(): BillOrder = billData

    fun getActivity(): BillActivity = activity

    fun activity(): BillActivity = activity

    val context: Context
        get() = activity

    val permissions: ConfigLoader.PermissionMap
        get() = permissionMap

    val permiss: ConfigLoader.PermissionMap
        get() = permissionMap

    fun getPermissions(): ConfigLoader.PermissionMap = permissionMap

    /**
     * The goods lists (detail views), in tab order.
     */
    val controllers: List<DETAIL>
        get() = detailList.toList()

    fun getContracts(): List<DETAIL> = detailList.toList()

    override fun getItemsAt(index: Int): List<G> = getItems(index)
}
