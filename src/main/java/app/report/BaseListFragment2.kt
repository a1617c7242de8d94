package app.report

import android.content.Context
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import app.adapter.BaseListAdapter
import app.util.AppUtils
import app.util.ConfigLoader
import app.decor.DatePopup
import app.util.DialogUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import loader.DataCallback
import loader.DataLoader
import widget.LoadingFooter
import widget.LoadingHeader
import widget.TimedRefreshLayout
import java.math.BigDecimal

/**
 * Base of the bill / order lists opened by the filter forms: a search box, a paged,
 * pull-to-refresh ListView, a popup action bar and a footer, filtered by the form's arguments
 * (date range, bill type, staff, partner, stock, bill state …) and the "ordergoods" permissions.
 *
 * Subclasses build the adapter in [createAdapter], load page [page] in [loadOrders] (advancing
 * [page] after a successful load) and open a row in [openItem].
 */
abstract class BaseListFragment2 : SearchFragment() {

    lateinit var binding: Binding
    lateinit var searchBinding: SearchBinding
    lateinit var adapter: BaseListAdapter<Map<String, String>>

    /** The next page to load, 1-based. */
    var page = 1
    var pageSize = 20

    var startDate = ""
    var endDate = ""
    var orderNo = ""
    /** The bill types the form picked (codes, comma-joined). */
    var filterBills = ""
    var notes = ""
    var additional = ""
    var orderTypeId = 0
    var staffId = 0
    var partnerId = 0
    var stockId = 0
    var departId = 0
    var branchId = 0
    var goodsId = 0
    var trayId = 0
    var billState = 0
    var auditStatus = 0
    var checkStatus = 0
    /** Opened on the bills kept on the device (not yet uploaded), and whether those are complete. */
    var offline2 = false
    var complete2 = false

    /** The "ordergoods" permissions; empty until loaded. */
    var permissionMap: ConfigLoader.PermissionMap = ConfigLoader.PermissionMap()
    var showPrice = false
    private var canViewCost = false

    var pullRefreshEnable = true
        @JvmName("applyPullRefreshEnable") set(value) {
            field = value
            if (this::binding.isInitialized) binding.refreshLayout.setEnableRefresh(value)
        }
    var pullLoadEnable = true
        @JvmName("applyPullLoadEnable") set(value) {
            field = value
            if (this::binding.isInitialized) binding.refreshLayout.setEnableLoadMore(value)
        }

    /**
     * Called with (start date, end date, id of the clicked button) from the date range popup; by
     * default it takes the new range and reloads.
     */
    private var searchCallback: (String, String, Int) -> Unit = { start, end, _ ->
        startDate = start
        endDate = end
        refresh()
    }

    /** The date range popup shown on a title click; its R.id.change button is hidden until used. */
    val popupHelper: DatePopup by lazy {
        DatePopup.create().apply {
            setContentLayout(this@BaseListFragment2.context, R.layout.popdate)
            contentView.findViewById<View>(R.id.custom).visibility = View.VISIBLE
            setClickListener(createClickListener { start, end, id -> searchCallback(start, end, id) })
        }
    }

    /** The footer row of the table (the list's last footer), or the footer bar when there is none. */
    val summaryView: View get() = binding.listView.lastFooter ?: binding.footerView

    /** The loader under its other name. */
    val apiService: DataLoader get() = dataCapture

    fun isCanViewAmount(): Boolean = showPrice

    fun isCanViewCost(): Boolean = canViewCost

    fun canReviewPrice(): Boolean = showPrice

    fun setPullRefreshEnable(enabled: Boolean) {
        pullRefreshEnable = enabled
    }

    fun setPullLoadEnable(enabled: Boolean) {
        pullLoadEnable = enabled
    }

    /** Replaces what the date range popup's buttons do: called with (start date, end date, button id). */
    fun setSearchCallback(callback: (String, String, Int) -> Unit) {
        searchCallback = callback
    }

    /** Shows the date range popup under the title. */
    override fun onSearchReset() {
        super.onSearchReset()
        popupHelper.showAt((activity as BaseActivity).findViewById(R.id.title))
    }

    fun setHint(hint: String) {
        searchBinding.searchText.hint = hint
    }

    fun setOnScrollListener(listener: AbsListView.OnScrollListener) {
        binding.listView.setOnScrollListener(listener)
    }

    fun removeView(view: View) {
        binding.root.removeView(view)
    }

    /**
     * The list's adapter; by default one bill per row (layout oreder_results), drawn by
     * [bindViewHolder] and then [bindItem].
     */
    open fun createAdapter(): BaseListAdapter<Map<String, String>> {
        return object : BaseListAdapter<Map<String, String>>(context) {
            override fun getLayoutResId(): Int = R.layout.oreder_results

            override fun bindHolder(holder: ViewHolder, position: Int) {
                bindViewHolder(holder, position, isCanViewAmount())
                bindItem(holder, position)
            }
        }
    }

    /** Draws a row's status icon and marks, after the row's fields. */
    open fun bindItem(holder: BaseListAdapter<Map<String, String>>.ViewHolder, position: Int) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = Binding(inflater.context)
        searchBinding = SearchBinding(inflater.context)
        binding.root.addView(searchBinding.root, 0)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let { readArguments(it) }
        binding.refreshLayout.setRefreshHeader(LoadingHeader(requireContext()))
        binding.refreshLayout.setRefreshFooter(LoadingFooter(requireContext()))
        binding.refreshLayout.setOnRefreshListener { refresh() }
        binding.refreshLayout.setOnLoadMoreListener { loadOrders() }
        adapter = createAdapter()
        binding.listView.adapter = adapter
        // Taps on the footer rows (past the items) open nothing.
        binding.listView.setOnItemClickListener { _, _, position, _ -> if (position < adapter.count) openItem(position) }
        searchBinding.searchText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchBinding.searchText.setOnEditorActionListener { _, _, _ ->
            clearSearchFocus()
            refresh()
            true
        }
        showFooterView()
        binding.refreshLayout.setEnableRefresh(pullRefreshEnable)
        binding.refreshLayout.setEnableLoadMore(pullLoadEnable)
        ConfigLoader(this, "ordergoods").loadWithCallback { map ->
            permissionMap = map
            showPrice = AppUtils.toBoolean(map["查看金额权限"])
            canViewCost = AppUtils.toBoolean(map["查看成本权限"])
            if (isAdded) refresh()
        }
    }

    /** Reads the filter the form passed on. */
    open fun readArguments(bundle: Bundle) {
        startDate = bundle.getString("startdate", startDate) ?: startDate
        endDate = bundle.getString("enddate", endDate) ?: endDate
        orderNo = text(bundle, "orderno")
        filterBills = text(bundle, "filterBills")
        notes = text(bundle, "notes")
        additional = text(bundle, "additional")
        orderTypeId = id(bundle, "ordertypeid")
        staffId = id(bundle, "staffid")
        partnerId = id(bundle, "partnerid")
        stockId = id(bundle, "stockid")
        departId = id(bundle, "departid")
        branchId = id(bundle, "branchid")
        goodsId = id(bundle, "goodsid")
        trayId = id(bundle, "trayId")
        billState = id(bundle, "billState")
        auditStatus = id(bundle, "auditStatus")
        checkStatus = id(bundle, "checkStatus")
        offline2 = bundle.getBoolean("offline2", false)
        complete2 = bundle.getBoolean("complete2", false)
        // The list opened after a bill's save searches for that bill's number.
        bundle.getString("filter")?.let { searchBinding.searchText.setText(it) }
    }

    private fun text(bundle: Bundle, key: String): String = bundle.get(key)?.toString() ?: ""

    private fun id(bundle: Bundle, key: String): Int = AppUtils.toInt(bundle.get(key))

    /** Sets up the title bar and the parts of the screen the list shows. */
    open fun showFooterView() {
    }

    /** Starts again from the first page. */
    open fun refresh() {
        page = 1
        adapter.clear()
        adapter.notifyDataSetChanged()
        loadOrders()
    }

    /** Loads page [page]. */
    open fun loadOrders() {
    }

    /** Opens row [index]. */
    open fun openItem(index: Int) {
    }

    /** Called by the popup bar's action. */
    open fun onActionClick() {
    }

    /** Draws the totals in the footer. */
    open fun updateTotal(totals: Map<String, BigDecimal?>) {
    }

    // One row is drawn by whichever of these a subclass overrides; each passes on to the next.
    open fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindViewHolder(holder: T, position: Int, flag: Boolean) {
        bindOrderRow(holder, position, flag)
    }

    open fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindOrderRow(holder: T, position: Int, flag: Boolean) {
        bindItemView(holder, position, flag)
    }

    open fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindItemView(holder: T, position: Int, flag: Boolean) {
        bindRowFields(holder, position, flag)
    }

    open fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindRowFields(holder: T, position: Int, flag: Boolean) {
    }

    /** The arguments of a row's detail screen: the row's values plus the bill type. */
    fun buildDetailBundle(item: Map<String, String>): Bundle {
        val bundle = Bundle()
        for ((k, v) in item) bundle.putString(k, v)
        bundle.putInt("ordertypeid", orderTypeId)
        bundle.putBoolean("offline2", offline2)
        return bundle
    }

    /**
     * A loader callback that hands the rows (null when there are none) and column names to
     * [block] and stops the refresh indicators; errors are shown.
     */
    fun wrapCallback(block: (MutableList<Map<String, String>>?, Array<String>) -> Unit): DataCallback {
        return object : DataCallback {
            override fun onDataLoaded(data: List<Map<String, String>>, fields: Array<String>, isEmpty: Boolean) {
                finishLoading()
                block(if (data.isEmpty()) null else data.toMutableList(), fields)
                adapter.notifyDataSetChanged()
            }

            override fun onError(message: String?, cause: Exception?) {
                finishLoading()
                DialogUtils.showMessage(context, message ?: cause?.message ?: "")
            }
        }
    }

    fun createCallback(block: (MutableList<Map<String, String>>?, Array<String>) -> Unit): DataCallback = wrapCallback(block)

    /** Like [wrapCallback], but [block] runs only when rows arrived. */
    fun paginate(block: (MutableList<Map<String, String>>, Array<String>) -> Unit): DataCallback =
        wrapCallback { rows, columns -> if (rows != null) block(rows, columns) }

    /**
     * Like [paginate]; [onError] (default: show the message) replaces the error handling.
     */
    fun callbackOf(
        block: (MutableList<Map<String, String>>, Array<String>) -> Unit,
        onError: ((String?, Exception?) -> Unit)? = null
    ): DataCallback {
        if (onError == null) return paginate(block)
        val delegate = paginate(block)
        return object : DataCallback {
            override fun onDataLoaded(data: List<Map<String, String>>, fields: Array<String>, isEmpty: Boolean) =
                delegate.onDataLoaded(data, fields, isEmpty)

            override fun onError(message: String?, cause: Exception?) {
                finishLoading()
                onError.invoke(message, cause)
            }
        }
    }

    private fun finishLoading() {
        if (this::binding.isInitialized) {
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        }
    }

    /** A ListView that remembers its last footer row. */
    class FooterListView(context: Context) : ListView(context) {
        var lastFooter: View? = null

        override fun addFooterView(v: View, data: Any?, isSelectable: Boolean) {
            lastFooter = v
            super.addFooterView(v, data, isSelectable)
        }
    }

    /** The list's views, built in code. */
    class Binding(context: Context) {
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val refreshLayout = TimedRefreshLayout(context)
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val listView = FooterListView(context)
        val popupBar = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; visibility = View.GONE }
        /** A bar above the list for a screen's own header row. */
        val headerView = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val footerView = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        init {
            content.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            refreshLayout.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            root.addView(headerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            root.addView(refreshLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            root.addView(popupBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            root.addView(footerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /** The search box above the list. */
    class SearchBinding(context: Context) {
        val root = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val searchText = EditText(context).apply { isSingleLine = true }
        val searchInput: EditText get() = searchText

        init {
            root.addView(searchText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
