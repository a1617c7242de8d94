package app.bill

import android.content.Context
import android.os.Bundle
import app.order.BillSubmitter
import entry.BillAmounts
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
        @JvmName("billProperty") get() = billData

    fun getBill(): BillOrder = billData

    override val billView: BillOrder
        get() = billData

    // The getters of order and permissions are renamed on the JVM, as getOrder()/getPermissions()
    // are declared below.
    val order: BillOrder
        @JvmName("orderProperty") get() = billData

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

    fun context(): Context = activity

    /**
     * The bill's submitter (its submit choice and state).
     */
    val submitter: BillSubmitter
        get() = billStatus

    fun showLoading() = activity.showLoading()

    fun hideLoading() = activity.hideLoading()

    /**
     * The master form of the bill.
     */
    fun view(): MASTER = master

    val permissions: ConfigLoader.PermissionMap
        @JvmName("permissionsProperty") get() = permissionMap

    val permiss: ConfigLoader.PermissionMap
        get() = permissionMap

    fun getPermissions(): ConfigLoader.PermissionMap = permissionMap

    fun requirePermissions(): ConfigLoader.PermissionMap = permissionMap

    fun permissions(): ConfigLoader.PermissionMap = permissionMap

    /**
     * The goods lists (detail views), in tab order.
     */
    val controllers: List<DETAIL>
        get() = detailList.toList()

    fun getContracts(): List<DETAIL> = detailList.toList()

    val bindings: List<DETAIL>
        get() = detailList.toList()

    /**
     * The presenter as its views drive it (setLoading shows the waiting state in the lists).
     */
    val view: BillPresenter5<G>
        get() = this

    fun controllers(): List<DETAIL> = detailList.toList()

    /**
     * Set while a confirm dialog of this presenter is shown, so a second one is not stacked.
     */
    var isDialogShowing = false

    /**
     * The lines list index shows.
     */
    fun selectedAt(index: Int): List<G> = getItemsAt(index)

    /**
     * Whether list index holds any lines (a change that clears them asks first).
     */
    fun hasStockInList(index: Int): Boolean = getItems(index).isNotEmpty()

    /**
     * The amounts (totals) of list index, from the bill's cache.
     */
    fun amountsAt(index: Int): FlowWarp<BillAmounts> = loadAmounts(index)

    /**
     * Whether the user may see amounts.
     */
    fun isAmountVisible(): Boolean = viewAmount

    fun onAmountsError(e: Throwable) = showError(e)

    val settings: ConfigLoader.PermissionMap
        get() = permissionMap

    /**
     * The goods lists (detail views), in tab order.
     */
    val details: List<DETAIL>
        get() = detailList.toList()

    /**
     * Shows list model (a goods list index) again, after its lines or its filter changed.
     */
    open fun setMode(model: Int) {
        detailList.getOrNull(model)?.refreshView()
    }

    /**
     * Removes the given columns from every line of list index.
     */
    fun clearValues(index: Int, vararg keys: String) {
        for (item in getItems(index)) {
            if (item is MutableMap<*, *>) {
                for (key in keys) item.remove(key)
            }
        }
    }

    /**
     * Runs the per-line work of list index, then refreshes that list.
     */
    fun concatAndInteg(flow: FlowWarp<*>, index: Int) {
        flow.toList().subscribe(activity.lifecycle, { updateItem(null, index) }, errorCallback)
    }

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

    /** The swipe's confirmed delete (BaseDetailFragment): takes the line out of list index (removeItem). */
    override fun isItemSelected(item: G, index: Int): Boolean = removeItem(item, index)

    /**
     * True while the bill screen waits (setLoading); partner changes are not applied meanwhile.
     */
    var isLoading = false
        private set

    /**
     * The bill screen's waiting state, shown in every goods list.
     */
    override fun setLoading(loading: Boolean) {
        isLoading = loading
        for (detail in detailList) {
            if (loading) detail.showLoading() else detail.hideLoading()
        }
    }

    override fun show() = activity.showLoading()

    override fun hide() = activity.hideLoading()

    /** Set once refresh() registered the hooks of the bill's fields. */
    var listening = false
        private set

    /**
     * Registers the hooks of the bill's fields (BillActivity calls it once).
     */
    override fun refresh() {
        listening = true
        initListeners()
    }

    /**
     * Registers the hooks of every field of the master form; subclasses add their own.
     */
    open fun initListeners() {
        for (key in master.getKeys()) {
            setMessage(key)
        }
    }

    // The steps of BasePresenterImpl under the names the bill presenters override them by.
    final override fun setFormFromInfo(defaultList: List<Map<String, String>>) = applyDefaultValues(defaultList)

    /**
     * Fills the header from the default rows (staff, department, …) loaded for a new bill.
     */
    open fun applyDefaultValues(defaultList: List<Map<String, String>>) = onDefaultsLoaded(defaultList)

    open fun onDefaultsLoaded(defaultList: List<Map<String, String>>) = super.setFormFromInfo(defaultList)

    final override fun initPermissionAction() = refreshPermissions()

    /**
     * Shows the loaded permissions in the views and applies the permission-driven settings.
     */
    open fun refreshPermissions() = super.initPermissionAction()

    final override fun setPreviousAmounts(settle: Boolean, extraData: Bundle) = applySettlementExtras(settle, extraData)

    /**
     * Takes the partner's earlier balances (此前应收/预收 …, settle: the 结算_ ones) into the bill.
     */
    protected open fun applySettlementExtras(flag: Boolean, extraData: Bundle) = super.setPreviousAmounts(flag, extraData)

    final override fun loadDefault() = loadBillDefaults()

    /**
     * Loads the default values of a new bill.
     */
    open fun loadBillDefaults() = super.loadDefault()

    final override fun loadPersonalSettings() = initSettings()

    /**
     * Reads the user's own settings for this bill type.
     */
    open fun initSettings() = super.loadPersonalSettings()

    /**
     * Called when the bill's data is replaced; refresh asks the views to redraw.
     */
    open fun onDataChanged(data: OrderInfo, refresh: Boolean) {
    }

    /**
     * Registers the hooks of one bill field.
     */
    override fun setMessage(message: String) = bindField(message)

    override fun setAmount(amount: BigDecimal) = onCashChanged(amount)

    /**
     * A goods line changed (or, with null, its list did): the change is kept in the bill's cache.
     */
    override fun updateItem(billEntry: MapExprNode?, index: Int) = onItemChanged(billEntry, index)

    override fun queryItems(items: List<BillItem>): FlowWarp<List<BillItem>> = FlowWarp.just(items)

    override fun handleResult(requestCode: Int, resultCode: Int, flags: Int, data: Bundle): Boolean =
        onResultFromActivity(requestCode, resultCode, flags, data)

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
