package app.bill

import android.content.Context
import android.os.Bundle
import flow.FlowWarp
import java.math.BigDecimal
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

    fun billData(): BillOrder = billData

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

    fun controllers(): List<DETAIL> = detailList.toList()

    /**
     * The filter of each goods list (by list index); a list without one shows all its items.
     */
    private val filters = mutableMapOf<Int, (BillEntry) -> Boolean>()

    /**
     * The items list index shows: the bill's list (0 = items, 1 = selected) through its filter.
     */
    override fun getItemsAt(index: Int): List<G> {
        val filter = filters[index] ?: return getItems(index)
        return getItems(index).filter { it !is BillEntry || filter(it) }
    }

    override fun filterBy(type: Int, group: (BillEntry) -> Boolean) {
        filters[type] = group
        detailList.getOrNull(type)?.refreshView()
    }

    /**
     * List 0 is the bill's items, list 1 its selected (second) list.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getItems(i: Int): List<G> = (if (i == 0) billData.items else billData.selected) as List<G>

    /**
     * Takes item out of list i (removeItem passes the item it found there).
     */
    override fun setItem(i: Int, item: G) {
        @Suppress("UNCHECKED_CAST")
        (getItems(i) as MutableList<G>).remove(item)
    }

    override fun isItemSelected(item: G, index: Int): Boolean = getItems(index).contains(item)

    /**
     * The bill screen's waiting state, shown in every goods list.
     */
    override fun setLoading(loading: Boolean) {
        for (detail in detailList) {
            if (loading) detail.showLoading() else detail.hideLoading()
        }
    }

    override fun show() = activity.showLoading()

    override fun hide() = activity.hideLoading()

    /**
     * Re-registers the hooks of every field of the master form.
     */
    override fun refresh() {
        for (key in master.getKeys()) {
            setMessage(key)
        }
    }

    /**
     * Registers the hooks of one bill field.
     */
    override fun setMessage(message: String) = bindField(message)

    override fun setAmount(amount: BigDecimal) = onCashChanged(amount)

    /**
     * A goods line changed (or, with null, its list did): the change is kept in the bill's cache.
     */
    override fun updateItem(billEntry: BillEntry?, index: Int) = onItemChanged(billEntry, index)

    override fun queryItems(items: List<BillItem>): FlowWarp<List<BillItem>> = FlowWarp.just(items)

    override fun handleResult(requestCode: Int, resultCode: Int, flags: Int, data: Bundle): Boolean =
        onResultFromActivity(flags, requestCode, resultCode, data)

    @Suppress("UNCHECKED_CAST")
    override fun buildTask(type: Int): BaseView<*, BillPresenter5<G>> = getTabView(type) as BaseView<*, BillPresenter5<G>>

    /**
     * Shows the (new) bill data in the master form and every goods list.
     */
    override fun bindData(billData: OrderInfo) {
        master.refreshView()
        for (detail in detailList) {
            detail.refreshView()
        }
    }

    /**
     * Drops the hooks registered on the bill.
     */
    override fun release() = billData.release()

    /**
     * The bill's total to pay: the taxed amount of its items.
     */
    override fun getTotal(): FlowWarp<BigDecimal> = loadAmounts(0).map { it.taxMoney }
}
