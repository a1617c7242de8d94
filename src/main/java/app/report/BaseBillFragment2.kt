package app.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.pro.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import entry.SqlDataResponse
import loader.DataCallback
import loader.DataLoader
import widget.LoadingFooter
import widget.LoadingHeader
import java.math.BigDecimal

/**
 * Base of the statistics grids: a paged, pull-to-refresh table (a [GoodsTableAdapter] over a
 * ListView) filtered by the arguments of the filter form that opened it (date range, staff,
 * department, stock, goods, partner, branch …), with a column chooser, a totals footer and the
 * amount / cost view permissions.
 *
 * Subclasses set [titles] and [visibleColumns] in onCreate, load one page in [loadOrders] (with
 * [page] and [pageSize], advancing [page] after a successful load) and draw the footer in
 * [updateTotal].
 */
open class BaseBillFragment2 : SearchFragment() {

    /** Column names, in server order. */
    var titles: Array<String> = arrayOf()

    /** Which of [titles] are shown. */
    var visibleColumns: BooleanArray = BooleanArray(0)

    /** Running totals per column name, shown in the footer. */
    val totals: MutableMap<String, BigDecimal> = HashMap()

    /** The next page to load, 1-based. */
    var page = 1
    var pageSize = 20

    var startDate = ""
    var endDate = ""
    var orderNo = ""
    var filterBills = ""
    var staffId = 0
    var departId = 0
    var stockId = 0
    var goodsId = 0
    var partnerId = 0
    var branchId = 0
    var trayId = 0

    /** Permission to see amounts (查看金额权限) and costs (查看成本权限); false until loaded. */
    var isCanViewAmount = false
    var isCanViewCost = false

    lateinit var binding: Binding
    lateinit var searchBinding: BaseListFragment2.SearchBinding

    /** Whether the table gets its totals row (the hasFooter flag of bindListView). */
    var dividerEnabled = true
    lateinit var adapter: BaseListAdapter<Map<String, String>>

    /** The loader under its other names. */
    val dataLoader: DataLoader get() = dataCapture
    val apiService: DataLoader get() = dataCapture

    /** The list's totals footer bar under the grid. */
    val footerView: LinearLayout get() = binding.footerView

    /** Whether the Call ends each page with its 合计 row, which the screen leaves out of the list. */
    open val hasTotalsRow = true

    /**
     * Passes a response on after adding its data rows (not the trailing 合计 row) into [totals]; a
     * response without rows fails with a message instead.
     */
    val responseHandler: (SqlDataResponse) -> SqlDataResponse = {
        if (it.isEmpty()) {
            throw IllegalStateException("没有找到符合条件的条目数据")
        }
        accumulateTotals(it.toMapList().let { rows -> if (hasTotalsRow) rows.dropLast(1) else rows })
        it
    }

    /** [responseHandler] under its other name. */
    val responseMapper: (SqlDataResponse) -> SqlDataResponse get() = responseHandler

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = Binding(inflater.context)
        searchBinding = BaseListFragment2.SearchBinding(inflater.context)
        // The search box shows only when a grid asks for it (setHeaderFilterVisible).
        searchBinding.root.visibility = View.GONE
        binding.root.addView(searchBinding.root, 0)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let { readArguments(it) }
        restoreState()
        adapter = createAdapter()
        binding.listView.adapter = adapter
        (adapter as? GoodsTableAdapter)?.let { bindAdapterTitles(it) }
        binding.refreshLayout.setRefreshHeader(LoadingHeader(requireContext()))
        binding.refreshLayout.setRefreshFooter(LoadingFooter(requireContext()))
        binding.refreshLayout.setOnRefreshListener { refresh() }
        binding.refreshLayout.setOnLoadMoreListener { loadOrders() }
        showFooterView()
        ConfigLoader(this, "ordergoods").loadWithCallback { config ->
            isCanViewAmount = AppUtils.toBoolean(config["查看金额权限"])
            isCanViewCost = AppUtils.toBoolean(config["查看成本权限"])
            if (isAdded) refresh()
        }
    }

    /** Reads the filter the form passed on. */
    open fun readArguments(arguments: Bundle) {
        // A list opened without a form covers the server's today.
        val today = StringUtils.DATE_FORMAT.format(BaseApplication.getServerDate())
        startDate = arguments.getString("startdate") ?: today
        endDate = arguments.getString("enddate") ?: today
        orderNo = readText(arguments, "orderno")
        filterBills = readText(arguments, "filterBills")
        staffId = readId(arguments, "staffid")
        departId = readId(arguments, "departid")
        stockId = readId(arguments, "stockid")
        goodsId = readId(arguments, "goodsid")
        partnerId = readId(arguments, "partnerid")
        branchId = readId(arguments, "branchid")
        trayId = readId(arguments, "trayId")
    }

    private fun readText(arguments: Bundle, key: String): String = arguments.get(key)?.toString() ?: ""

    private fun readId(arguments: Bundle, key: String): Int = AppUtils.toInt(arguments.get(key))

    /** Sets up the title bar: column settings as the action, the filter as the second action. */
    open fun showFooterView() {
        showActionView = true
        actionResId = R.drawable.ic_baseline_settings_24
        showSecAction = true
        secActionResId = R.drawable.ic_baseline_filter_alt_24
        showVane = false
    }

    /** Loading the next page on or off. */
    var showFooter = true
        set(value) {
            field = value
            setEnableLoadMore(value)
        }

    /** Pull-to-refresh on or off. */
    fun setShowHeader(show: Boolean) = setEnableRefresh(show)

    /** Pull-to-refresh on or off. */
    var pullRefreshEnable = true
        set(value) {
            field = value
            setEnableRefresh(value)
        }

    /** The search box above the table. */
    fun setHeaderFilterVisible(visible: Boolean) {
        searchBinding.root.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The bar under the table. */
    fun setFooterFilterVisible(visible: Boolean) {
        binding.footerView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The table's totals row. */
    fun setSummaryVisible(visible: Boolean) {
        binding.listView.lastFooter?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setFooterSumVisible(visible: Boolean) = setSummaryVisible(visible)

    /** The bar under the table. */
    fun setTotalVisible(visible: Boolean) = setFooterFilterVisible(visible)

    fun setFooterCountVisible(visible: Boolean) = setFooterFilterVisible(visible)

    /** Loading the next page on or off. */
    fun setPagerVisible(visible: Boolean) = setEnableLoadMore(visible)

    fun setEnableRefresh(enabled: Boolean) {
        binding.refreshLayout.setEnableRefresh(enabled)
    }

    fun setEnableLoadMore(enabled: Boolean) {
        binding.refreshLayout.setEnableLoadMore(enabled)
    }

    /** Starts again from the first page with empty totals. */
    open fun refresh() {
        page = 1
        totals.clear()
        adapter.clear()
        adapter.notifyDataSetChanged()
        loadOrders()
    }

    /** Loads page [page]. */
    open fun loadOrders() {
    }

    /** Restores saved column choices before the grid is built. */
    open fun restoreState() {
    }

    open fun createAdapter(): BaseListAdapter<Map<String, String>> {
        val adapter = object : GoodsTableAdapter(context) {
            override fun bindRow(row: RowHolder, position: Int) {
                this@BaseBillFragment2.bindViewHolder(row, position, isCanViewAmount)
            }

            override fun onRowSelected(index: Int) {
                this@BaseBillFragment2.onRowSelected(index)
            }
        }
        adapter.bindListView(binding.listView, dividerEnabled)
        return adapter
    }

    open fun onRowSelected(position: Int) {
        openItem(position)
    }

    /** Opens the detail of row [position]. */
    open fun openItem(position: Int) {
    }

    open fun bindAdapterTitles(adapter: GoodsTableAdapter) {
        adapter.setHeaderTitles(titles.filterIndexed { index, _ -> index < visibleColumns.size && visibleColumns[index] }.toTypedArray())
    }

    // One row is drawn by whichever of these a subclass overrides; each passes on to the next.
    open fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindViewHolder(holder: T, position: Int, canViewAmount: Boolean) {
        bindRow(holder, position, canViewAmount)
    }

    open fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindRow(holder: T, position: Int, canViewAmount: Boolean) {
        bindItem(holder, position, canViewAmount)
    }

    protected open fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindItem(holder: T, position: Int, canViewAmount: Boolean) {
        bindItemView(holder, position, canViewAmount)
    }

    open fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindItemView(holder: T, position: Int, canViewAmount: Boolean) {
        bindOrderRow(holder, position, canViewAmount)
    }

    open fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindOrderRow(holder: T, position: Int, canViewAmount: Boolean) {
    }

    /** Whether footer cell [index] shows a total. */
    open fun isSummaryColumn(index: Int): Boolean = false

    /** Draws [totals] in the footer. */
    open fun updateTotal(totals: Map<String, BigDecimal>) {
    }

    /** Adds every numeric value of [orders] into [totals]. */
    open fun accumulateTotals(orders: List<Map<String, String>>) {
        for (order in orders) {
            for ((k, v) in order) {
                val value = v.trim().toBigDecimalOrNull() ?: continue
                totals[k] = (totals[k] ?: BigDecimal.ZERO).add(value)
            }
        }
    }

    /** Lets the user pick the visible columns, then redraws headers and footer. */
    open fun onColumnSettingOpened() {
        DialogUtils.showMultiChoiceDialog(context, titles, visibleColumns.copyOf(), { checked, cancel ->
            if (!cancel) {
                checked.forEachIndexed { index, b -> visibleColumns[index] = b }
                (adapter as? GoodsTableAdapter)?.let { bindAdapterTitles(it) }
                updateTotal(totals)
                adapter.notifyDataSetChanged()
            }
        }, true)
    }

    override fun onActionViewClick() {
        onColumnSettingOpened()
    }

    /**
     * A loader callback that hands the rows (as a mutable list) and column names to [block] and
     * stops the refresh indicators; errors are shown.
     */
    fun createCallback(block: (MutableList<Map<String, String>>, Array<String>) -> Unit): DataCallback {
        return object : DataCallback {
            override fun onDataLoaded(data: List<Map<String, String>>, fields: Array<String>, isEmpty: Boolean) {
                finishLoading()
                if (data.isEmpty()) {
                    if (page > 1) {
                        if (view != null) binding.refreshLayout.finishLoadMoreWithNoMoreData()
                        return
                    }
                    DialogUtils.showMessage(context, "没有找到符合条件的条目数据")
                    return
                }
                block(data.toMutableList(), fields)
                adapter.notifyDataSetChanged()
            }

            override fun onError(message: String?, cause: Exception?) {
                finishLoading()
                DialogUtils.showMessage(context, message ?: cause?.message ?: "")
            }
        }
    }

    fun newDataCallback(block: (MutableList<Map<String, String>>, Array<String>) -> Unit): DataCallback = createCallback(block)

    private fun finishLoading() {
        // The views exist (binding is set) while the fragment has a view.
        if (view != null) {
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        }
    }

    // The same state under the accessor names some grids use.
    fun pageSize(): Int = pageSize
    fun page(): Int = page
    fun pageIndex(): Int = page
    fun setPageIndex(index: Int) {
        page = index
    }
    fun startDate(): String = startDate
    fun beginDate(): String = startDate
    fun endDate(): String = endDate
    fun staffId(): Int = staffId
    fun departId(): Int = departId
    fun storeId(): Int = stockId
    fun goodsId(): Int = goodsId
    fun supplierId(): Int = partnerId
    /** The goods category filter (arg "categoryid"); 0 when the form sets none. */
    fun categoryId(): Int = AppUtils.toInt(arguments?.get("categoryid"))
    /** The grid's sort order; 0 is the server's default order (no form sets another). */
    fun sortType(): Int = 0
    fun columns(): Array<String> = titles
    fun columnNames(): Array<String> = titles
    fun setColumns(columns: Array<String>) {
        titles = columns
    }
    fun setColumnNames(columns: Array<String>) {
        titles = columns
    }
    fun columnVisibility(): BooleanArray = visibleColumns
    fun columnVisible(): BooleanArray = visibleColumns
    fun setColumnVisibility(visible: BooleanArray) {
        visibleColumns = visible
    }
    fun setColumnVisible(visible: BooleanArray) {
        visibleColumns = visible
    }
    fun canViewAmount(): Boolean = isCanViewAmount
    fun totalsMap(): MutableMap<String, BigDecimal> = totals
    fun totalMap(): MutableMap<String, BigDecimal> = totals
    fun adapter(): BaseListAdapter<Map<String, String>> = adapter
    fun listAdapter(): BaseListAdapter<Map<String, String>> = adapter
    fun binding(): Binding = binding
    fun viewBinding(): Binding = binding
    fun apiService(): DataLoader = dataCapture
    fun netApi(): DataLoader = dataCapture
    fun responseMapper(): (SqlDataResponse) -> SqlDataResponse = responseHandler
    fun refreshData() = refresh()

    /** Pull-to-refresh (the refresh layout's header) on or off. */
    fun setHeaderEnabled(enabled: Boolean) = setEnableRefresh(enabled)

    /** Loading the next page (the refresh layout's footer) on or off. */
    fun setFooterEnabled(enabled: Boolean) = setEnableLoadMore(enabled)

    /**
     * The grid's views, built in code: a pull-to-refresh layout around the table (the adapter puts
     * its header row before the list) and a footer bar below.
     */
    class Binding(context: android.content.Context) {
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val refreshLayout = SmartRefreshLayout(context)
        val refresh: SmartRefreshLayout get() = refreshLayout
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val listView = BaseListFragment2.FooterListView(context)
        val footerView = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val footer: LinearLayout get() = footerView

        init {
            content.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            refreshLayout.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            root.addView(refreshLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            root.addView(footerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}
