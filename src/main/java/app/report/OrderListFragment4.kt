/*
 * Shows a paged, searchable list of order rows fetched with SQL procedure 89, filters them by the
 * user's permissions, and keeps a running money total in the footer. onViewCreated reads the
 * arguments and wires up the list, then loads permissions in two chained ConfigLoader steps; the
 * last step calls loadIfEmpty, which runs refresh, then loadOrders, then responseMapper, and
 * finally onOrdersLoaded, which adds the rows and updates the total. In offline mode each row gets
 * a checkbox, and the selected counter switches the footer between the total text and a
 * select-all/invert/cancel bar. The action button either hands the rows to OrderUploader or opens
 * a new bill. Tapping a row checks per-type permissions and starts OrdersDetail with the row
 * position as the request code, so onActivityResult can remove that row and subtract its amount.
 */
package app.report

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.adapter.BaseListAdapter
import app.decor.DatePopup
import app.api.LoaderFactory
import app.api.FormRequestBody
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.OrderUploader
import app.util.StringUtils
import app.util.ListHolder
import app.util.SearchBinding
import loader.DataCallback
import scan.ScanResult
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.OrdersDetail
import entry.SqlDataResponse
import java.math.BigDecimal
import java.util.Date
import kotlin.properties.Delegates
import views.XListView

/**
 * 单据明细列表界面
 */
open class OrderListFragment4 : SearchFragment(), View.OnClickListener {

    protected lateinit var binding:ListHolder

    protected lateinit var searchBinding: SearchBinding

    /**
     * The observer writes to searchBinding.input, so hint may only be assigned after onCreateView
     * has set searchBinding; readArguments is where it is set.
     */
    protected var hint by Delegates.observable("") { property, oldValue, newValue ->
        searchBinding.input.hint = newValue
    }

    /**
     * Each assignment resets the selection and swaps the data source (factory mode 2 when offline,
     * 3 otherwise). It also forces the lazy date popup to be built and shows its change toggle
     * only while offline.
     */
    protected var offline by Delegates.observable(false) { property, oldValue, newValue ->
        selected=0
        dataCapture = LoaderFactory.create(this, if (newValue) 2 else 3)
        windowsHelper.contentView.findViewById<TextView>(R.id.change).visibility = if(!newValue) View.GONE else View.VISIBLE
    }

    /**
     * The toggle reads "未提交" while complete is true and "已上传" otherwise; searchCallback flips
     * complete when that toggle is pressed.
     */
    protected var complete by Delegates.observable(false) { property, oldValue, newValue ->
        val holder=windowsHelper.contentView.findViewById<TextView>(R.id.change)
        holder.text=if(newValue) "未提交" else "已上传"
    }

    protected var orderNo = ""
    protected var staffId = 0
    protected var partnerId = 0

    protected var stockId = 0
    protected var departId = 0

    protected var startDate = ""
    protected var endDate = ""

    //商品ID
    protected var goodsId = 0

    //是否自动点进搜索到的单据
    private var orderNoSearched = false

    //是否显示金额
    protected var amountPermission = false

    //是否显示成本
    protected var costPermission = false

    //查看业务草稿权限
    protected var draftPermission = false

    //经营历程权限
    protected var historyPermission = false

    /**
     * Pages start at 1. onOrdersLoaded increments page only when rows are appended, and refresh
     * puts it back to 1.
     */
    protected var pageSize = 20
    protected var page = 1
    protected var pullRefreshEnable = true
    protected var pullLoadEnable = true
    protected var orderTypeId = 1

    protected var trayId = 0

    protected var branchId = 0

    protected var notes = ""
    protected var additional = ""

    protected var auditStatus = 0
    protected var billState = 0

    /**
     * Sum of the "金额" column over the loaded rows; refresh, searchCallback and onActivityResult
     * adjust it.
     */
    protected var totalMoney = BigDecimal.ZERO

    /**
     * Shown when search opens; its result becomes the search query and the dialog is then
     * dismissed.
     */
    private val scannerFragment = ScanDialogFragment()

    protected var filterBills = ""

    /**
     * When the "inspector" argument and draftPermission are both true, every row passes. Otherwise
     * a row passes only if its "单据状态" contains "草稿" with draftPermission, or "已过账" with
     * historyPermission. Example: status "已过账" with draft true and history false is dropped, and a
     * status containing neither word is always dropped.
     */
    protected val responseMapper: (SqlDataResponse) -> List<Map<String, String>> =
        { o: SqlDataResponse ->
            val inspector = arguments?.getBoolean("inspector", false) ?: false
            val enableInspector=inspector&&draftPermission
            o.toMapList()
                .filter { map ->
                    if (!enableInspector) {
                        if (StringUtils.nullToEmpty(map["单据状态"]).contains("草稿")&&draftPermission)
                            true
                        else StringUtils.nullToEmpty(map["单据状态"]).contains("已过账")&&historyPermission
                    }else true
                }
        }

    /**
     * Lazy so that createAdapter, which subclasses may override, runs on first use, once a context
     * exists.
     */
    protected val adapter: BaseListAdapter<Map<String, String>> by lazy {
        createAdapter()
    }

    /**
     * Counts checked rows. Going from 0 to a positive count swaps the footer's total text for the
     * multi-select bar and sets the action icon (delete when complete, check otherwise); returning
     * to 0 or below restores both. A change such as 3 to 2 leaves the footer alone, so no view is
     * added twice.
     */
    protected var selected by Delegates.observable(0) { property, oldValue, newValue ->

        if (newValue > 0 && oldValue <= 0) {
            binding.footer.removeView(binding.searchText)
            binding.footer.addView(multiSelectView)
            actionResId = if (complete) R.drawable.ic_baseline_delete_36 else R.drawable.ic_baseline_check_32_white
        } else if (oldValue > 0 && newValue <= 0) {
            binding.footer.removeView(multiSelectView)
            binding.footer.addView(binding.searchText)
            actionResId = R.drawable.ic_add_white_36dp
        }
    }

    /**
     * Holds this fragment and reacts to OrderUploader's report once a submit or upload finishes.
     */
    protected val deleteListener: OrderUploader.ReportCallback by lazy {SyncResultListener(this)  }


    private val deleteHelper by lazy {
        // Requires the host activity to be a BaseActivity; it is first built when the action
        // button is pressed with rows selected.
        OrderUploader(requireActivity() as BaseActivity, deleteListener)
    }

    private val multiSelectView by lazy {
        // Inflated with no parent and attached to or detached from binding.footer by the selected
        // observer; all three buttons route to onClick.
        val layout = View.inflate(context, R.layout.bottomlayout, null)
        val acceptButton = layout.findViewById<TextView>(R.id.actionbtn)
        val rightbutton = layout.findViewById<TextView>(R.id.button)
        val leftbutton = layout.findViewById<TextView>(R.id.delbtn)
        acceptButton.setOnClickListener(this)
        acceptButton.text="全选"
        rightbutton.setOnClickListener(this)
        rightbutton.visibility = View.VISIBLE
        rightbutton.text="反选"
        leftbutton.setOnClickListener(this)
        leftbutton.visibility = View.VISIBLE
        leftbutton.text="取消"
        layout
    }

    /**
     * 权限map
     */
    protected var permission= ConfigLoader.PermissionMap()

    /**
     * Called by the date popup with a start date, an end date and the id of the pressed button. In
     * offline mode the change button flips complete instead of changing the dates. Every path
     * clears the search text and the total, then reloads from page 1.
     */
    protected var searchCallback: (String, String, Int) -> Unit = { start, end, buttonId ->
        searchBinding.input.setText("")
        if (offline && buttonId == R.id.change) {
            complete = !complete
            selected = 0
        } else {
            startDate = start
            endDate = end
        }
        totalMoney = BigDecimal.ZERO
        updateTotal(emptyMap())
        refresh()
    }

    /**
     * Each branch rewrites the string "choice" on every row, recomputes selected and redraws. The
     * casts assume the adapter holds mutable maps.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.actionbtn -> {
                //全选
                adapter.list.forEach {
                    (it as MutableMap)["choice"]="true"
                }
                // On an empty list selected stays 0, so the footer does not switch.
                selected=adapter.list.size
                adapter.notifyDataSetChanged()
            }
            R.id.button -> {
                //反选
                adapter.list.forEach {
                    (it as MutableMap)["choice"]=(!AppUtils.toBoolean(it["choice"])).toString()
                }
                // Example: choices true, false, false become false, true, true, so selected
                // becomes 2.
                selected=adapter.list.filter { AppUtils.toBoolean(it["choice"]) }.size
                adapter.notifyDataSetChanged()
            }
            R.id.delbtn -> {
                adapter.list.forEach {
                    (it as MutableMap)["choice"]="false"
                }
                selected = 0
                adapter.notifyDataSetChanged()
            }
        }
    }
    
    /**
     * Built lazily on first use. The change toggle is made visible here only if offline is already
     * true; later changes to offline update it through the offline observer.
     */
    protected val windowsHelper: DatePopup by lazy { 
        val popup =DatePopup.create()
        val contentView = LayoutInflater.from(context).inflate(R.layout.popdate,null)
        contentView.findViewById<View>(R.id.custom).visibility = View.VISIBLE
        if(offline ){
            val holder=contentView.findViewById<TextView>(R.id.change)
            holder.text=if(complete) "未提交" else "已上传"
            holder.visibility=View.VISIBLE
        }
        popup.contentView = contentView
        popup.setClickListener(popup.createClickListener(searchCallback))
        popup
    }

    /**
     * Slides in when entering and out when leaving, whatever transit or nextAnim is passed.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        return if(enter){
            AnimationUtils.makeInAnimation(context, false)
        }else{
            AnimationUtils.makeOutAnimation(context, true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
         // binding must exist before searchBinding, because the search part is looked up inside
         // binding.root.
         binding=ListHolder.inflate(inflater)
        searchBinding=SearchBinding.bind(binding.root.findViewById(R.id.searchPartLayout))
        return binding.root
    }
    
    protected open fun createAdapter(): BaseListAdapter<Map<String, String>> {
        // Rows use the oreder_results layout. bindHolder passes the adapter's selection flag as
        // showAmount, so the permission set in loadPermissions decides whether amounts are masked.
        // bindItem then applies the checkbox state.
        return object : BaseListAdapter<Map<String, String>>(context) {

            override fun getLayoutResId(): Int {
                return R.layout.oreder_results
            }

            override fun bindHolder(holder: ViewHolder, position: Int) {
                bindOrderRow(holder, position, isSelectionEnabled)
                bindItem(holder, position)
            }
        }
    }

    override fun onViewCreated(view:View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments all setup is skipped, including permission loading and the first load.
        val arguments = arguments ?: return

        showActionView = true
        showVane = true
        actionResId = R.drawable.ic_add_white_36dp
        // "单据ID" serves as the adapter's row id key.
        adapter.setIdKey("单据ID")
        // Runs before the list is wired, and it assigns offline, hint and the search text, all of
        // which need binding and searchBinding.
        readArguments(arguments)
        showFooterView()
        binding.list.adapter = adapter
        searchBinding.input.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchBinding.input.setOnEditorActionListener { v, actionId, event -> onSearchEditorAction(v, actionId,event)}
        binding.list.onItemClickListener = AdapterView.OnItemClickListener{parent, view, position, id -> onListItemClick(parent, view, position, id)}
        binding.list.setPullLoadEnable(pullLoadEnable)
        binding.list.setPullRefreshEnable(pullRefreshEnable)
        // Pull-to-refresh calls loadOrders with the current page and does not clear the rows;
        // load-more first marks the adapter as loading.
        binding.list.setXListViewListener(object : XListView.OnXListViewListener {
                    override fun onRefresh() {
                        loadOrders()
                    }
                    override fun onLoadMore() {
                        loadMore()
                    }
                })

        // Permissions load in order: "ordergoods" first, merged by applyPermissions, which then
        // requests "model". loadPermissions merges that result, derives the flags and triggers the
        // first load. The subscription is tied to the lifecycle.
        ConfigLoader(this, "ordergoods")
            .permissions
            .concatMap {permissions-> applyPermissions(permissions) }
            .subscribe(lifecycle, {permissions-> loadPermissions(permissions)},{e->  onPermissionError(e)})

        scannerFragment.setResultHandler { result-> onScanResult(result)  }
    }

    protected open fun openItem(position: Int) {
        // Returns quietly if there is no row at position. The row's "单据类型" text is mapped to a
        // numeric type id through StringUtils.orderTypes.
        val map =   adapter.getItem(position) as Map<String, String>? ?: return
        val orderTypeId = AppUtils.toInt(StringUtils.orderTypes()[map["单据类型"]])

        ConfigLoader( this, "order_type_conf").let { configLoader->
                configLoader.withTypeId(orderTypeId)
                // The type's configuration is loaded asynchronously, and the decision continues in
                // onOrderPermissionChecked.
                configLoader.loadWithCallback { typePermissions-> onOrderPermissionChecked(map, orderTypeId, position, typePermissions) }
            }
    }

    private fun onOrderPermissionChecked(
        item: Map<String, String>,
        typeId: Int,
        position: Int,
        map: ConfigLoader.PermissionMap
    ) {
        //需同时具备查看权限、该单据类型权限以及订单/业务权限
        if (map["查看"] == true && AppUtils.toBoolean(permission[StringUtils.permissionKeys()[item["单据类型"]]])
            && AppUtils.toBoolean(permission[if (StringUtils.isTypeAllowed(typeId)) "dd" else "yw"])
        ) {
            // The request code is the row position, and onActivityResult uses it to remove this
            // row when the detail returns RESULT_OK.
            val intent = Intent(context, OrdersDetail::class.java)
            intent.putExtras(buildDetailBundle(item))
            startActivityForResult(intent, position)
        } else DialogUtils.showMessage(context, "你没有权限执行该行为")
    }

    protected fun createDataListener(
        resp: (List<Map<String, String>>, Array<String>) -> Unit,
        warning: (String, Exception?) -> Unit={s,e->  DialogUtils.showMessage(context, s)}
    ): DataCallback {
        // Results that arrive while the fragment is not resumed are dropped. Both paths clear the
        // adapter's loading flag and stop the list's refresh and load-more indicators; an empty
        // result shows a warning instead of calling resp.
        return object : DataCallback {
            override  fun onResult(resultList: List<Map<String, String>>, keyword: Array<String>, emptyData: Boolean) {
                if (!isResumed)
                    return
                if (emptyData) {
                    warning("没有找到合适的内容",null)
                } else {
                    resp(resultList, keyword)
                }
                adapter.isLoading = false
                binding.list.stopRefresh()
                binding.list.stopLoadMore()
            }

            override fun onError(message: String, exception: Exception?) {
                if (!isResumed)
                    return
                warning(message, exception)
                adapter.isLoading = false
                binding.list.stopRefresh()
                binding.list.stopLoadMore()
            }
        }
    }

    open protected fun buildDetailBundle(item: Map<String, String>): Bundle {
        // Starts from a copy of the fragment arguments and then writes every row column as a
        // string, so a column whose name matches an argument key overrides it.
        val detail = Bundle(arguments)
        for (column in item.entries) {
            detail.putString(column.key, column.value)
        }
        // Both warehouse ids are removed, and inspector is forced to false for the detail screen.
        detail.remove("仓库ID")
        detail.remove("仓库ID2")
        detail.putInt("auditStatus", auditStatus)
        detail.putInt("billState", billState)
        detail.putBoolean("inspector", false)
        detail.putString("title", StringUtils.join(arrayOf(item["单据类型"], "单据详情")))
        //增加业务单据详情所需的参数
        detail.putBoolean("offline", offline)
        detail.putBoolean("complete", complete)
        detail.putInt("ordertypeid", orderTypeId)
        return detail
    }


    open protected fun bindItem(holder: BaseListAdapter<Map<String, String>>.ViewHolder, position: Int) {
        val imageView = holder.findView<ImageView>(R.id.imageView)
        val remoteNo = holder.findView<TextView>(R.id.remoteNO)
        if (offline) {
            // Offline rows act as checkboxes backed by the row's "choice" string; the cast assumes
            // mutable rows.
            val map = adapter.getItem(position) as MutableMap<String,String>
            // checked is captured per bind, and each rebind installs a fresh listener reading the
            // current "choice".
            var checked=AppUtils.toBoolean(map["choice"])
            imageView.setImageResource(if (checked) R.drawable.goods_cb_checked else R.drawable.goods_cb_default)
            imageView.setOnClickListener { v ->
                checked = !checked
                // Each tap moves selected by one, which may swap the footer through its observer.
                selected += if (checked) 1 else -1
                map.put("choice",checked.toString())

                (v as ImageView).setImageResource(if (checked) R.drawable.goods_cb_checked else R.drawable.goods_cb_default)
            }
            // The remote number and the "本地已上传" status are shown only in the complete view.
            remoteNo.visibility = if (complete) View.VISIBLE else View.GONE
            if (complete) {
                remoteNo.text = map["平台编号"]
                (holder.findView<View>(R.id.audit_stat) as TextView).text = "本地已上传"
                (holder.findView<View>(R.id.orderstat) as TextView).text = ""
            }
        } else {
            remoteNo.visibility = View.GONE
            imageView.setImageResource(R.drawable.ic_baseline_chevron_right_36)
        }
    }

    open protected fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindOrderRow(
        viewHolder: T,
        position: Int,
        showAmount: Boolean
    ) {
        // Returns without binding if the position has no row.
        val map = adapter.getItem(position) as Map<String, String>? ?: return
        val partnerName = viewHolder.findView<TextView>(R.id.custNO)
        val stockName = viewHolder.findView<TextView>(R.id.cust_comp)
        val billTime = viewHolder.findView<TextView>(R.id.date)
        val billNO = viewHolder.findView<TextView>(R.id.no)
        val goodsAmount = viewHolder.findView<TextView>(R.id.money)
        val billType = viewHolder.findView<TextView>(R.id.order_type)
        val auditStatus = viewHolder.findView<TextView>(R.id.audit_stat)
        val billStatus = viewHolder.findView<TextView>(R.id.orderstat)
        // Type 7 shows both warehouses; types 102 and 105 show the handler and hide the second
        // field; all other types show the handler and the partner name.
        when (orderTypeId) {
            7 -> {
                partnerName.text = map["仓库"]
                stockName.text = map["仓库2"]
            }
            102,105->{
                partnerName.text = map["经手人"]
                stockName.visibility=View.GONE
            }
            else -> {
                partnerName.text = map["经手人"]
                stockName.text = map["往来单位名称"]
            }
        }
        billTime.text = map["单据日期"]
        billNO.text = StringUtils.nullToEmpty(map["单据编号"])
        // Without showAmount the amount shows as "金额:***".
        goodsAmount.text = StringUtils.join(arrayOf("金额", ':', if (showAmount) AppUtils.formatMoney(map["金额"])
        else "***"))
        billType.text = map["单据类型"]
        auditStatus.text = map["审核状态"]
        billStatus.text = map["单据状态"]
    }

    open fun readArguments(bundle: Bundle) {
        val title = bundle.getString("title", "")
        fragmentTitle = title
        startDate = bundle.getString("startdate", "")
        trayId = bundle.getInt("trayId", 0)
        endDate = bundle.getString("enddate", "")
        // Defaults to -1 when absent. Type 105 gets a hint without the partner option.
        orderTypeId = bundle.getInt("ordertypeid", -1)
        hint = if (orderTypeId!=105)"输入往来单位\\经手人\\单据编号查询" else "输入经手人\\单据编号查询"
        orderNo = bundle.getString("orderno", "")
        // A passed order number makes a single search result open automatically in onOrdersLoaded.
        orderNoSearched = orderNo.isNotEmpty()
        staffId = bundle.getInt("staffid", 0)
        partnerId = bundle.getInt("partnerid", 0)
        stockId = bundle.getInt("stockid", 0)
        departId = bundle.getInt("departid", 0)
        goodsId = bundle.getInt("goodsid", 0)
        notes = bundle.getString("notes", "")
        additional = bundle.getString("additional", "")
        // Assigning offline here rebuilds the data source and the popup toggle before any load.
        offline = bundle.getBoolean("offline", false)
        auditStatus = bundle.getInt("auditStatus", 0)
        billState = bundle.getInt("billState", 0)
        searchBinding.input.setText(bundle.getString("filter"))
        // branchid arrives as a string and is converted with AppUtils.toInt.
        branchId = AppUtils.toInt(bundle.getString("branchid", ""))
        filterBills = bundle.getString("filterBills", "")
        // Assigned last; its observer sets the popup label, which builds the popup if needed.
        complete = false
    }

    protected open fun showFooterView() {
        binding.searchText.visibility = View.VISIBLE
    }

    open fun loadOrders() {
        // The values are positional for procedure 89, so their order must not change; the list has
        // 15 entries, and offline mode adds a 16th.
        val parameters = mutableListOf<Any?>(
            pageSize,
            page, //页数
            startDate,
            endDate,
            orderTypeId,
            orderNo,
            staffId,
            partnerId,
            stockId,
            auditStatus,
            billState,
            notes,
            additional,
            searchBinding.input.text?.toString()?:"",
            BaseApplication.getUserID()
        )
        
        if(offline){
            // 1 asks for the complete view and 0 for the other.
            parameters.add(if (complete) 1 else 0)
        }
        // Rows pass through responseMapper before onOrdersLoaded; errors show a dialog, and
        // finishRefresh runs at the end either way.
        dataCapture.querySql(procId = 89, body = FormRequestBody(parameters))
            .map { response -> responseMapper(response)}
        .subscribe(lifecycle, {list-> onOrdersLoaded(list) }, {e-> onLoadError(e)}){
                finishRefresh()
            }
    }

    /**
     * Asks for the current page; onOrdersLoaded in append mode then increments it.
     */
    protected open fun loadMore() {
        // The flag is cleared in createDataListener's callbacks.
        this.adapter.isLoading = true
        loadOrders()
    }

    open fun refresh() {
        // Clears the rows and the total before page 1 is requested.
        this.adapter.clear()
        totalMoney = BigDecimal.ZERO
        // The automatic open stays armed only while orderNo is non-empty.
        orderNoSearched = orderNoSearched && orderNo.isNotEmpty()
        page = 1
        loadOrders()
    }

    protected open fun updateTotal(map: Map<String, BigDecimal>) {
        // Types 0 and 3 also need the cost permission. Example: amount true, cost false, type 3
        // gives "总金额:***".
        var show=amountPermission
        if(orderTypeId==0 ||orderTypeId==3)
            show=show&&costPermission
        if (show)
            binding.searchText.text =StringUtils.join(arrayOf("总金额", ':', AppUtils.formatMoney(totalMoney)))
        else
            binding.searchText.text = StringUtils.join(arrayOf("总金额", ':', "***"))
    }




    private fun onOrdersLoaded(list: List<Map<String, String>>) {
        // The amount of every returned row is added first, with AppUtils.parse handling missing
        // values.
        totalMoney=list.fold(totalMoney){acc,map->acc.add(AppUtils.parse(map["金额"]))}
        if (!adapter.isInsertAtTop) {
            // Append mode moves to the next page, so the following load-more asks for it.
            page++
            adapter.addAll(list)
        } else {
            // In the other mode the rows returned by mergeToFront have their amounts taken back
            // out. Example: total 100, rows of 10 and 5 give 115; if only the 5 row is returned,
            // the total becomes 110.
            val additions=adapter.mergeToFront(list)
            totalMoney=additions.fold(totalMoney){acc,map->acc.subtract(AppUtils.parse(map["金额"]))}
            binding.list.setRefreshTime(Date())
        }
        updateTotal(emptyMap())
        // Opens the row automatically only when an order-number search yields exactly one row.
        if (orderNoSearched && adapter.count == 1) {
            openItem(0)
        }
    }

    private fun onLoadError(e: Throwable) {
        DialogUtils.showError(context, e)
    }

    private fun finishRefresh() {
        binding.list.stopRefresh()
        binding.list.stopLoadMore()
    }

    private fun onSearchEditorAction(v: TextView,i: Int,e: KeyEvent?): Boolean {
        //判断是否是搜索按钮
        if (i == EditorInfo.IME_ACTION_SEARCH) {
            refresh()
            return false
        }
        return false
    }

    /**
     * 当我们点击item时候的处理事件
     */
    private fun onListItemClick(parent: AdapterView<*>, v: View, position: Int, l:Long){
        // XListView positions include header rows, so those are subtracted to get the adapter
        // index.
        openItem(position - binding.list.headerViewsCount)
    }
    private fun onScanResult(result: ScanResult): Boolean {
        // The scanned text is trimmed before being used as the query.
        setSearchQuery(result.text.trim())
        scannerFragment.dismiss()
        return false
    }

    override fun onSearchOpened() {
        super.onSearchOpened()
        // Checking isAdded prevents showing the same dialog instance twice.
        if(!scannerFragment.isAdded)
            scannerFragment.show(childFragmentManager, "scanner")
    }

    override fun onActionViewClick(){
        super.onActionViewClick()
        if (selected > 0) {
            // Copies of every row are handed over, not just the checked ones, each carrying its
            // "choice" flag. The complete view submits them; otherwise uploading starts with
            // uploadNext.
            deleteHelper.orders = adapter.list.map { it.toMutableMap() }
            if (complete)
                deleteHelper.submit()
            else
                deleteHelper.uploadNext()
        } else {
            // With no selection, a new bill of the type named in "ordertypename" is opened.
            val orderTypeName = arguments?.getString("ordertypename", "")
            val newOrderTypeId = AppUtils.toInt(StringUtils.orderTypes()[orderTypeName])
            // Allowed types also need the type's own permission key and "dd"; other types open
            // without checks, using this list's orderTypeId.
            if (StringUtils.isTypeAllowed(newOrderTypeId)) {

                if(AppUtils.toBoolean(permission[StringUtils.permissionKeys()[orderTypeName]])&&
                    AppUtils.toBoolean(permission["dd"])){
                    ConfigLoader.openBill(requireActivity() as BaseActivity, newOrderTypeId, orderTypeName, null)
                }else DialogUtils.showMessage(context, "未被授权执行该动作功能")
            }
            else
                ConfigLoader.openBill(requireActivity() as BaseActivity,orderTypeId, orderTypeName, null)
        }
    }

    override fun onSearchReset(){
        super.onSearchReset()
        // The popup is anchored to the activity's title view, so the activity must be a
        // BaseActivity.
        windowsHelper.showAt((activity as BaseActivity).findViewById<View>(R.id.title))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // 1024 is the scan request. Any other OK code is treated as the row position from
            // onOrderPermissionChecked.
            if (requestCode == 1024) {
                //扫码
                setSearchQuery(data?.extras?.getString("result", "") ?: "")

            } else {
                // Example: row 3 with amount 50 and a total of 200 leaves 150, and row 3 is then
                // removed.
                totalMoney = totalMoney.subtract( AppUtils.parse( (adapter.getItem(requestCode) as Map<String, String>?)?.get("金额") ?: ""))
                adapter.removeItemAt(requestCode)
                selected = 0
                updateTotal(emptyMap())
            }
        }
    }

    private fun onPermissionError(e: Throwable) {
        DialogUtils.showError(context, e)
    }

    private fun loadIfEmpty() {
        // Reloads only when the lifecycle is at least CREATED and no rows exist, so a fragment
        // that already has rows keeps them.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && adapter.isEmpty)
            refresh()
    }

    //合并单据权限后继续读取model权限
    private fun applyPermissions(orderTypePermissions: ConfigLoader.PermissionMap) = run {
        // Order-type permissions are merged first, and the model permissions are then requested.
        permission.putAll(orderTypePermissions)
        ConfigLoader(this, "model").permissions
    }

    private fun loadPermissions(modelPermissions: ConfigLoader.PermissionMap) {
        // Model permissions are merged on top, so a key present in both takes the model value.
        permission.putAll(modelPermissions)
        amountPermission=permission["查看金额权限"] == true
        costPermission=permission["查看成本权限"] == true
        draftPermission=permission["业务草稿"] == true
        historyPermission=permission["经营历程"] == true
        // Types 5, 0 and 3 need both amount and cost permission before the adapter's selection
        // flag, which controls amount display, is enabled.
        if(orderTypeId in intArrayOf(5,0,3))
            adapter.setSelectionEnabled( amountPermission&&costPermission)
        else
            adapter.setSelectionEnabled( amountPermission)
        loadIfEmpty()
    }

    /**
     * Receives OrderUploader's outcome and resets the host's selection and action icon.
     */
    private class SyncResultListener(private val host:OrderListFragment4):OrderUploader.ReportCallback{

        override fun onResult(uploadComplete: Boolean, successcount: Int, failedcount: Int) {
            // In this branch the shown count is reported as deleted uploaded orders, and the list
            // reloads from page 1.
            if (uploadComplete) {
                DialogUtils.showToast(host.context, "成功删除${successcount}张已上传单据")
                host.selected = 0
                host.actionResId = R.drawable.ic_add_white_36dp
                host.refresh()
            } else {
                DialogUtils.showToast(
                    host.context,
                    "同步完成:成功${successcount}张,失败${failedcount}张"
                )
                // Otherwise the host switches to the complete view and keeps only rows whose
                // "success" is "true", without reloading.
                host.complete = true
                host.selected = 0
                host.actionResId = R.drawable.ic_add_white_36dp
                host.adapter.setItems(host.adapter.list.filter {
                        AppUtils.toBoolean(it["success"])
                })
                host.adapter.notifyDataSetChanged()
            }
        }
    }
}
