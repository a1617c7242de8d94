/*
 * Lets the user pick goods for the bill in BillOrder, with a category tree in the drawer and a
 * paged goods list beside it. Chosen records are gathered in selectedMap under their 商品ID: row
 * taps add or drop goods, and the confirm button queries the goods of every ticked category. Goods
 * that need a batch go through the batch query, which takes the only row, keeps a special goods
 * with an empty 批号, or opens BatchSelectSheet. finishWithSelection resolves such pending goods one
 * at a time, re-entering itself from the batch callbacks. Once none are left it puts the flattened
 * records into CommonData.bundle and returns result code 9. pageIndex, keyword and selectedGoodsId
 * drive requestGoodsPage, and the first load waits until initView has filled permission.
 */
package com.fensatra.t1fxzyb.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.api.CaptureFactory
import app.api.FormRequestBody
import app.bill.BillItem
import app.bill.BillOrder
import app.bill.OrderInfo
import app.bill.resolveStoreId
import com.bumptech.glide.Glide
import com.fensatra.pro.R
import app.order.TreeNode
import common.dataCallback
import common.resultCallback
import databinding.Holder
import entry.SqlDataResponse
import com.bumptech.glide.request.Request as ImageRequest
import loader.DataCallback
import app.decor.DatePopup
import flow.Consumers
import flow.FlowWarp.Companion as Signal
import scheduler.SchedulerProvider
import app.report.BatchSelectSheet
import unnamed.DecimalFormatter
import app.util.CommonData
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.Misc
import app.util.ParcelableList
import app.util.ParcelableMap
import app.util.PrefsHelper
import java.util.Locale

/**
 * 商品选择页（左侧树形分类 + 右侧商品列表）
 *
 * 选中的商品按商品ID记录在 [selectedMap] 中；需要选择批号的商品会先查询批号，
 * 全部选完后把结果放入 CommonData.bundle，并以 resultCode 9 返回调用页。
 */
class GoodsSelectListActivity : BaseListActivity() {
    // ============================================================
    // region 字段定义
    // ============================================================

    /** 单据数据（从入口参数解析） */
    lateinit var billData: BillOrder

    /**
     * 当前选中的分类商品ID（点击左侧分类时记录，用于过滤商品列表）
     * 为 0 表示"全部"。
     */
    private var selectedGoodsId = 0

    /** 是否单选模式（true = 选中后立即结束并返回） */
    private var singleSelect = false

    /** 入口参数 fmPov，参与仓库和查询参数的计算 */
    private var fmPovMode = 0

    /** 是否已开始确认选择（防止重复提交） */
    private var dataLoaded = false

    /** 右上角弹出菜单（图文/文字切换、清除图片缓存） */
    private lateinit var windowsHelper: DatePopup

    /** 动态添加到顶部区域的类型选择按钮组 */
    private lateinit var typeBinding: Holder

    /**
     * 保存上次选中类型按钮的 key（配合单据类型 ID 拼接使用）
     */
    private val checkedIdKey = GoodsSelectListActivity::class.java.canonicalName + "CheckedId"

    /** 每页数据拉取条数 */
    private val pageSize = 20

    /** 当前页码 */
    private var pageIndex = 1

    /**
     * 搜索关键词。
     * 为空字符串时显示该分类下的全部商品。
     */
    private var keyword = ""

    /**
     * 已选中的商品映射表：商品ID → 该商品下所有已选项目列表。
     *
     * 一个商品可能有多条记录（如批号不同），所以用 List 存储。
     */
    internal val selectedMap = LinkedHashMap<Int, MutableList<BillItem>>()

    /**
     * 默认录入数量字符串（从用户偏好读取）。
     * 单据类型为 1002 时不使用。
     */
    private var defaultNum = ""

    /**
     * 显示模式：true = 图文模式；false = 纯文字模式。
     * 从 PrefsHelper 读取用户偏好，切换后立即保存。
     */
    private var picMode = true

    /** 权限与配置项 */
    val permission = ConfigLoader.PermissionMap()
    // endregion

    // ============================================================
    // region 延迟初始化（懒加载）
    // ============================================================

    /**
     * 树形分类根节点（多选，默认只有"全部"一个子节点）。
     */
    private val rootNode by lazy {
        // The root carries an empty map and starts with one child, "全部", whose userObject has no
        // 商品ID key.
        val value = TreeNode.TreeRoot<Map<String, String>>(emptyMap())
        value.setMultiSelect(true)
        value.children = mutableListOf(TreeNode<Map<String, String>>(mapOf("名称" to "全部")))
        // The menu adapter is handed the root's node list directly. The lambda passed to setModel
        // only redraws that adapter.
        nodeAdapter.setItems(value.nodes)
        value.setModel {
            nodeAdapter.notifyDataSetChanged()
        }
        value
    }

    // Members the tree menu's rows (TreeNodeAdapter) reach.

    /** Single-select mode: ticking a category confirms at once (as GoodsManage's "single"). */
    val isSimpleMode: Boolean get() = singleSelect

    /** The category (商品ID of the tree node) whose goods are listed; 0 lists all goods. */
    var categoryId: Int
        get() = selectedGoodsId
        set(value) {
            // Setting the id does not reload the list; resetSearch and loadData read
            // selectedGoodsId when they build the next request.
            selectedGoodsId = value
        }

    /** Loads the children of a category node opened for the first time. */
    fun loadChildren(node: TreeNode<Map<String, String>>) = onMenuSelected(node)

    // Members the goods rows (GoodsItemAdapter) reach.

    /** Picture mode: the rows show the goods' first image. */
    val showGoodsImage: Boolean get() = picMode

    /** The goods chosen so far: 商品ID -> its chosen items. */
    val selectedGoods: Map<Int, List<BillItem>> get() = selectedMap

    /** The in/out direction of the goods (fmPov), which picks the quantity permission of type 14. */
    val stockDirection: Int get() = fmPovMode

    /** A goods that needs a batch picked gets its quantity from the batch choice, not from the row. */
    fun needDisableQuantity(item: model.GoodsItem): Boolean = item is BillItem && needPick(item)

    /** Chooses the row at position, or drops it when already chosen (as a tap on the row). */
    fun toggleSelect(position: Int) = onContentItemSelected(position)

    /** Adds the goods of the ticked categories and ends the selection (the confirm button). */
    fun refreshGoods() = onActionViewClick()

    /** Lists the goods of the category at position of the menu. */
    fun selectCategory(position: Int) = resetSearch(position)

    /** 树形分类列表适配器（左侧面板） */
    private val nodeAdapter by lazy { TreeNodeAdapter(this) }

    /** 商品列表适配器（右侧面板，支持图文/文字双模式） */
    private val goodsAdapter by lazy { GoodsItemAdapter(this) }

    /** 单据中已有的明细 */
    private val items by lazy { billData.items }
    // endregion

    // ============================================================
    // region 父类钩子实现
    // ============================================================

    /**
     * 设置扫描得到的文字并重新搜索。
     */
    override fun setScannedText(text: String) {
        // validateSearchText turns the scanned text into the keyword and restarts from page 1.
        searchText.setText(text)
        validateSearchText()
    }
    // endregion

    /**
     * 弹出菜单中的按钮点击。
     *
     * - modeswitch：切换图文/文字模式
     * - newgoods：清除图片缓存
     */
    override fun onClick(v: View?) {
        // A null view becomes id 0, which matches neither popup button, so it falls through to the
        // base handler.
        val id = v?.id ?: 0
        if (id == R.id.modeswitch) {
            // The flag is flipped, rows are redrawn, and the value is saved under "goodspicmode",
            // the key onCreate reads back.
            picMode = !picMode
            goodsAdapter.notifyDataSetChanged()
            windowsHelper.dismiss()
            PrefsHelper.putUserValue(this, "goodspicmode", picMode)
        } else if (id == R.id.newgoods) {
            windowsHelper.dismiss()
            // Glide's disk cache has to be cleared off the main thread, so the work runs on the io
            // scheduler. The memory cache and the visible rows are handled only once that work
            // completes.
            Signal.just(0)
                .map {
                    Glide.get(this).clearDiskCache()
                }
                .subscribeOn(SchedulerProvider.io())
                .subscribeWithCompletion(lifecycle, Consumers.emptyConsume(), Consumers.emptyConsume()) {
                    clearImageCaches()
                }
        } else {
            super.onClick(v)
        }
    }

    /**
     * 清除内存中的图片缓存，取消可见行上的图片请求后刷新列表。
     */
    private fun clearImageCaches() {
        // ListView children are indexed from the first visible row, so position p maps to child p
        // - firstVisiblePosition. For example, rows 5..8 map to children 0..3. Only tags on the
        // image views that are Glide requests are cleared.
        Glide.get(this).clearMemory()
        (listView.firstVisiblePosition..listView.lastVisiblePosition).asSequence()
            .map { listView.getChildAt(it - listView.firstVisiblePosition) }
            .map { it?.findViewById<View>(R.id.image) }
            .map { it?.tag }
            .filterIsInstance<ImageRequest>()
            .toList()
            .forEach { it.clear() }
        goodsAdapter.notifyDataSetChanged()
    }

    /**
     * 从入口参数解析单据数据并初始化页面。
     *
     * 入口参数：
     * - single（Boolean）：是否单选
     * - fmPov（int）
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bundle left in CommonData takes precedence over the intent extras. When it is null,
        // the extras must be present.
        val bundle = CommonData.bundle ?: intent.extras!!

        //======获取入口传递的参数======
        billData = BillOrder(bundle)
        singleSelect = billData.bundle.getBoolean("single", false)
        fmPovMode = billData.bundle.getInt("fmPov", 0)
        capture = CaptureFactory.create(this, 1)
        moreIconRes = R.drawable.ic_baseline_check_32_white
        showMoreButton = true
        searchPartVisible = true
        // The category tree (menulist, nodeAdapter) opens as the drawer; the title opens the mode popup.
        drawerEnabled = true
        titleClickable = true
        titleText = "商品列表"
        //获取默认录入数
        defaultNum = ""
        val pre = PrefsHelper.getUserPreferences(this)
        defaultNum = pre.getString("defaultnum", "")!!
        defaultNum = if (!TextUtils.isEmpty(defaultNum) && billData.orderTypeId != 1002) {
            Misc.formatString(defaultNum, CommonData.NUMBERDECIMAL)
        } else {
            ""
        }

        //======初始化弹窗菜单======
        windowsHelper = DatePopup.create().apply {
            setClickListener(this@GoodsSelectListActivity)
            setContentLayout(this@GoodsSelectListActivity, R.layout.goodsmangeractionview)
        }

        setSearchHint("输入商品名称/条码/编码查询")

        //======恢复图/文模式偏好======
        picMode = PrefsHelper.getUserPreferences(this)
            .getBoolean("goodspicmode", true)

        //======动态 inflate 类型选择按钮组======
        typeBinding = Holder.inflate(layoutInflater)
        // The type button group is inserted at index 1 of the toolbar's parent layout.
        val layout = toolbar.parent as android.view.ViewGroup
        layout.addView(typeBinding.root, 1)
        findViewById<View>(R.id.searchPartLayout).visibility = View.VISIBLE
        // The third type button is shown only when the bill type name contains 销售.
        typeBinding.radioThird.visibility =
            if (billData.orderTypeName.contains("销售")) View.VISIBLE else View.GONE

        //======恢复上次选中的类型按钮（按单据类型 ID 分别记忆）======
        val spKey = checkedIdKey + billData.orderTypeId
        // The checked button is remembered per bill type: the key is checkedIdKey followed by
        // orderTypeId, for example checkedIdKey + "14". With no saved value the first button is
        // checked.
        val checkId = PrefsHelper.getUserValue(this, spKey, typeBinding.radioFirst.id)
        typeBinding.group.check(checkId)

        // The listener is attached after the restored check, so restoring does not start a search.
        // A later change saves the new id and reloads from page 1, and requestGoodsPage reads
        // radioSecond and radioThird.
        typeBinding.group.setOnCheckedChangeListener { _, checkedId ->
            PrefsHelper.putUserValue(
                this@GoodsSelectListActivity,
                checkedIdKey + billData.orderTypeId, checkedId
            )
            validateSearchText()
        }
    }

    // ============================================================
    // region 生命周期钩子（BaseListActivity 定义的模板方法）
    // ============================================================

    /**
     * 点击标题，弹出菜单。
     */
    override fun onTitleClick() {
        super.onTitleClick()
        windowsHelper.showAt(titleView)
    }

    /**
     * 确认按钮点击：按选中的分类批量加入商品后结束选择。
     */
    override fun onActionViewClick() {
        // dataLoaded is set on the first tap and is not reset in this class, so later taps return
        // here without doing anything.
        if (dataLoaded) {
            return
        }
        showLoading()
        dataLoaded = true

        //======收集所有已选中的树节点（父节点也选中时只取一次）======
        val selectedNodes = rootNode.nodes.filter { it.isSelected }
        // Each ticked node is reduced to the 商品ID of its highest ticked ancestor in an unbroken
        // chain, and codes keeps one node per such id. For example, if category 3 and its child 5
        // are both ticked, both reduce to 3, and only the first of them found in rootNode.nodes is
        // queried.
        val codes = HashSet<Int>()
        val selectNodes: MutableList<TreeNode<Map<String, String>>> = ArrayList()
        for (item in selectedNodes) {
            var parentCode: Int = Misc.parseInt(item.userObject["商品ID"])
            var parent = item.parent
            while (parent != null) {
                if (parent.isSelected) {
                    parentCode = Misc.parseInt(parent.userObject["商品ID"])
                    parent = parent.parent
                } else {
                    parent = null
                }
            }
            if (codes.add(parentCode)) {
                selectNodes.add(item)
            }
        }

        //======拉取各选中节点的商品数据，全部返回后结束选择======
        var counter = selectNodes.size
        for (item in selectNodes) {
            val dataCall: DataCallback = resultCallback({ list: List<Map<String, String>>, _: Array<String> ->
                for (map in list) {
                    // Each returned row is appended under its 商品ID, so a goods found through two
                    // categories gets two records.
                    val billItem = BillItem(map as MutableMap<String, Any>)
                    selectedMap.getOrPut(Misc.parseInt(billItem["商品ID"])) { ArrayList() }.add(billItem)
                }
                if (--counter <= 0) {
                    finishWithSelection()
                }
            }, { message: String, _: Exception? ->
                DialogUtils.showMessage(this, message)
                if (--counter <= 0) {
                    finishWithSelection()
                }
            })
            // Page 0 is requested through this category's code with a dedicated callback, but the
            // current keyword and type buttons still apply.
            requestGoodsPage(
                Misc.parseInt(item.userObject["商品ID"]), dataCall, 0
            )
        }

        //======没有选中的树节点时直接结束选择======
        if (counter <= 0) {
            finishWithSelection()
        }
    }

    /**
     * 左侧分类被选中：请求该分类的子节点并填充到节点上。
     */
    override fun onMenuSelected(node: TreeNode<Map<String, String>>) {
        // The response's keys become the menu columns, and the node's children are replaced by one
        // TreeNode per returned row.
        val callback = dataCallback { list: List<Map<String, String>>, keys: Array<String> ->
            nodeAdapter.setColumns(keys)

            val children = list.map { item ->
                TreeNode(item)
            }
            node.children = children
        }
        // The query arguments are positional and follow the same layout as requestGoodsPage. This
        // call differs in using an empty keyword, the node's 商品ID, 0 in place of the page, and its
        // own values in the price slots.
        val list = ArrayList<Any?>()
        list.add(60)
        list.add("")
        list.add(billData.partnerid)
        list.add(OrderInfo.OrderTypeRules.getStatusField(billData, fmPovMode))
        list.add(1)
        list.add(1)
        list.add(2)
        list.add(Misc.parseInt(node.userObject["商品ID"]))
        list.add(0)
        // Price slot: bill type 1002 gives 3; type 14 with fmPov 1 gives 0; any other case sends
        // priceTypeId.
        list.add(
            when {
                billData.orderTypeId == 1002 -> 3
                billData.orderTypeId == 14 && fmPovMode == 1 -> 0
                else -> billData.priceTypeId
            }
        )
        list.add(BaseApplication.getUserID())
        list.add(pageSize)
        list.add(0)
        list.add(OrderInfo.OrderTypeRules.getAllowedTypes(billData, fmPovMode))
        list.add(0)
        list.add(billData.orderTypeId)
        if (billData.orderTypeId == 1002) {
            list.add(0)
        } else {
            list.add(billData.priceTypeId)
        }
        list.add(1)
        capture.query(callback, list)
    }

    /**
     * 商品列表项点击：未选中时加入已选列表（需要批号的先查询批号），已选中时取消选择。
     *
     * @param position 被点击项在 adapter 中的位置
     */
    override fun onContentItemSelected(position: Int) {
        // A null row is ignored. Tapping a goods that already has records removes all of them at
        // once.
        val item = goodsAdapter.getItem(position) as BillItem? ?: return
        val code = Misc.parseInt(item["商品ID"])
        if (!selectedMap.containsKey(code)) {
            //======不需要选择批号的商品直接加入已选列表======
            if (!needPick(item) && billData.orderTypeId != 1002) {
                selectedMap[code] = mutableListOf(item)
                if (singleSelect) {
                    finishWithSelection()
                    return
                }
                //获取成本价
                item.applyPrice(this, 10000.0, billData, permission)
                fetchPriceInfo(item)
                return
            }
            // Every other case goes through the batch query with mode 0, so isLast defaults to
            // singleSelect.
            requestItemData(item, 0)
        } else {
            selectedMap.remove(code)
        }
    }

    /**
     * 搜索文字变化后重新加载数据。
     */
    override fun onSearchTextChanged() {
        // This loads the page at the current pageIndex with the stored keyword; the keyword itself
        // changes only in validateSearchText and resetSearch.
        loadData()
    }

    /**
     * 下拉刷新时结束选择并返回当前已选结果。
     */
    override fun onRefreshData() {
        // Pull-to-refresh does not reload; it ends the selection with whatever has been picked.
        finishWithSelection()
    }

    /**
     * 第一个分类还没有子节点时，默认选中它并加载子节点。
     */
    override fun ensureDefaultMenu() {
        val nodeList = rootNode.nodes
        // first() is the "全部" node that rootNode always creates. It is ticked and loaded only
        // while it has no children yet.
        val first = nodeList.first()
        if (CommonData.isEmpty(first.children)) {
            first.isSelected = true
            onMenuSelected(first)
        }
    }

    /**
     * 商品分页数据加载完成：合并到列表，并刷新已选商品的数量。
     */
    override fun onDataLoaded(resultList: List<MutableMap<String, String>>, keys: Array<String>, more: Boolean) {
        super.onDataLoaded(resultList, keys, more)

        // Only a reload from updateRefreshTime sets insertAtTop. That result is merged at the
        // front and leaves pageIndex alone.
        if (goodsAdapter.isInsertAtTop()) {
            goodsAdapter.mergeToFront(resultList.map {
                BillItem(it as MutableMap<String, Any>)
            })
        } else {
            goodsAdapter.addAll(resultList.map {
                BillItem(it as MutableMap<String, Any>)
            })
            // A normal page is appended and advances the page. For example, after page 1 arrives,
            // pageIndex becomes 2 for the next loadData.
            pageIndex++
        }

        // The flag is cleared after every load, so only the one response that follows
        // updateRefreshTime is merged at the front.
        goodsAdapter.setInsertAtTop(false)
        //======有已选商品时刷新列表项上的数量======
        for (map in resultList) {
            updateSelectedQuantity(map)
        }
    }

    /**
     * 点击左侧分类：按该分类重新加载商品列表。
     */
    override fun resetSearch(position: Int) {
        goodsAdapter.clear()
        pageIndex = 1

        val selectItem = nodeAdapter.getItem(position)!! as TreeNode<Map<String, String>>
        // A node without 商品ID falls back to 0, as "全部" does. The search box text is left as it is,
        // but the keyword used for the query is cleared.
        selectedGoodsId = Misc.parseInt(selectItem.userObject["商品ID"] ?: 0)
        keyword = ""
        goodsAdapter.setInsertAtTop(false)
        loadData()
    }

    /**
     * 重新拉取第一页数据并插入到列表前面，之后恢复原来的页码。
     */
    override fun updateRefreshTime() {
        super.updateRefreshTime()
        //先记住当前页数
        val savedPage = pageIndex
        // pageIndex is restored right after loadData because requestGoodsPage reads the page when
        // it builds the request. For example, with pageIndex 4, page 1 is requested and pageIndex
        // is 4 again. The insertAtTop branch of onDataLoaded then leaves it unchanged.
        pageIndex = 1
        goodsAdapter.setInsertAtTop(true)
        loadData()
        //恢复之前的值
        pageIndex = savedPage
    }

    /**
     * 按搜索框中的文字从第一页重新搜索。
     */
    override fun validateSearchText() {
        super.validateSearchText()
        pageIndex = 1
        goodsAdapter.clear()
        goodsAdapter.setInsertAtTop(false)
        // The keyword is taken from the search box, and the list restarts from page 1 with an
        // empty adapter.
        keyword = searchText.text.toString()
        loadData()
    }

    /**
     * 初始化列表、搜索框，并加载单据配置和权限。
     */
    override fun initView() {
        listView.setPadding(0, 0, 0, 0)
        listView.divider = ColorDrawable(-1999844148)
        listView.dividerHeight = 4
        listView.adapter = goodsAdapter
        // Adapter rows are identified by 商品ID, the same key selectedMap uses.
        goodsAdapter.setIdKey("商品ID")
        searchText.setText(keyword)
        // Picking a suggestion hides the keyboard and shrinks the list to the first row whose 名称
        // equals the picked text. If no row matches, the list stays as it is.
        searchText.setOnItemClickListener { parent, _, position, _ ->
            val manager = searchText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.hideSoftInputFromWindow(searchText.windowToken, 0)
            //只保留与所选名称相同的商品
            val list = goodsAdapter.items
            for (i in 0 until list.size) {
                if (list[i]["名称"] == null || list[i]["名称"] != parent.adapter.getItem(position)) {
                    continue
                }
                val item = list[i]
                goodsAdapter.items.clear()
                goodsAdapter.items.add(item)
                goodsAdapter.notifyDataSetChanged()
                break
            }
        }
        findViewById<android.widget.ListView>(R.id.menulist).adapter = nodeAdapter
        // Three configurations are loaded in sequence and merged. Each later map receives the
        // earlier merge through putAll, so on duplicate keys order_type_conf wins over
        // systemconfig, which wins over ordergoods.
        val loader = ConfigLoader(this, "order_type_conf")
        loader.withTypeId(billData.orderTypeId)
        loader.load()
            .concatMap { conf ->
                val systemLoader = ConfigLoader(this, "systemconfig")
                systemLoader.withTypeId(billData.orderTypeId)
                systemLoader.load().map {
                    it.putAll(conf)
                    it
                }
            }
            .concatMap { conf ->
                ConfigLoader(this, "ordergoods").load().map {
                    it.putAll(conf)
                    it
                }
            }
            .subscribe(lifecycle, { conf ->
                permission.putAll(conf)
                // Bill types 5, 0 and 3 show prices only when both 查看金额权限 and 查看成本权限 are granted.
                // Every other type uses 商品最近售价.
                val showPrice = if (billData.orderTypeId in intArrayOf(5, 0, 3)) {
                    conf["查看金额权限"] as Boolean && conf["查看成本权限"] as Boolean
                } else {
                    permission["商品最近售价"] as Boolean
                }
                // Without 允许修改数量 the default quantity is cleared, so BatchSelectSheet results with
                // no quantity get an empty string.
                if (!(permission["允许修改数量"] as Boolean)) {
                    defaultNum = ""
                }
                goodsAdapter.setShowPrice(showPrice)
                // The first goods load starts only after permission is filled, because needPick
                // reads 销售立账方式 from it.
                loadData()
            }, { error ->
                DialogUtils.showErrorDialog(this, error)
            })
    }
    // endregion

    // ============================================================
    // region 【核心业务方法】
    // ============================================================

    /**
     * 判定商品是否需要选择批号。
     *
     * @param item 待判定的商品项
     * @return true = 需要选择批号
     */
    private fun needPick(item: BillItem): Boolean {
        val orderTypeId = billData.orderTypeId
        // The result depends on the bill type, fmPov, the 销售立账方式 setting and the partner, all
        // passed to BillItem.checkNeedsPick.
        val issettle = permission["销售立账方式"] as Boolean
        return item.checkNeedsPick(orderTypeId, fmPovMode, issettle, billData.partnerid)
    }

    /**
     * 查询商品的取价信息并写回商品项（部分单据类型不取价）。
     */
    private fun fetchPriceInfo(item: BillItem) {
        // Bill types 7, 1002, 136 and 135 never fetch prices.
        if (billData.orderTypeId in intArrayOf(7, 1002, 136, 135)) {
            return
        }
        val callback = dataCallback { list: List<MutableMap<String, String>>, _: Array<String> ->
            val map = list[0]
            map["成本价"] = CommonData.nullToEmpty(if (needPick(item)) item["成本价"] else item["成本单价"])
            item.applyPriceMap(this, map, billData.orderTypeId)
            //配置了取价来源要写入的备注序号时，把取价类型写入该备注
            val remarkIndex = Misc.toDecimal(
                ConfigLoader.getSystemConfig()["将进货单、销售单的价格提取来源存入到" + billData.orderTypeId]
            ).toInt()
            // The remark index comes from a system config key built from the bill type id. For
            // example, index 3 on bill type 1 writes 取价类型 into 备注3.
            if (remarkIndex > 0) {
                // Other bill types return here after the price map has already been applied, so
                // only the remark is skipped.
                if (billData.orderTypeId != 1 && billData.orderTypeId != 0) {
                    return@dataCallback
                }
                item["备注$remarkIndex"] = map["取价类型"] ?: ""
            }
        }
        val priceMode = billData.priceTypeId
        // The execute arguments are positional, with proc id 94 first. Optional batch fields are
        // sent as -1 when absent.
        val list = ArrayList<Any?>()
        list.add(94)
        list.add(billData.orderTypeId)
        list.add(Misc.parseInt(item["商品ID"]))
        list.add(billData.partnerid)
        list.add(Misc.parseInt(item["单位ID"]))
        list.add(OrderInfo.OrderTypeRules.getStatusField(billData, fmPovMode))
        list.add(BaseApplication.getID())
        list.add(billData.partnerid)
        list.add(billData.orderdate)
        list.add(BaseApplication.getUserID())
        list.add(priceMode)
        list.add(billData.orderno)
        list.add(billData.billId)
        list.add(CommonData.getDeviceId())
        list.add(item.数量)
        list.add(item.getUnitType())
        // An empty 批号 sends -1, a 批次单据编号_ID of 0 or less sends -1, and a missing 批次赠送标识 sends -1;
        // a present flag is sent as 1 or 0.
        if (item.批号.isNotEmpty()) {
            list.add(item.批号)
        } else {
            list.add(-1)
        }
        if (item.批次单据编号_ID > 0) {
            list.add(item.批次单据编号_ID)
        } else {
            list.add(-1)
        }
        if (item["批次赠送标识"] != null) {
            list.add(if (Misc.parseBoolean(item["批次赠送标识"])) 1 else 0)
        } else {
            list.add(-1)
        }
        list.add(item.出厂日期)
        list.add(item.保质期截止日期)
        list.add("-1")
        list.add(item.仓库ID)
        capture.execute(callback, list, false)
    }

    /**
     * 查询商品在仓库中的批号并加入已选列表。
     *
     * 单据中已有相同商品、单位的明细时，先确认是否新增；
     * 没有可选批号时按需弹出批号录入框。
     *
     * @param choice 待加入的商品项
     * @param isLast 加入后是否结束选择
     */
    private fun addItemToSelection(choice: BillItem, isLast: Boolean) {
        val goodsId = Misc.parseInt(choice["商品ID"])
        // selectIndex becomes the first bill line with the same 商品ID and 单位ID and a ListID of 0 or
        // more. It only matters as hasSelected.
        var selectIndex = -1
        //检验单据中是否已有相同商品、单位的明细
        for (i in items.indices) {
            val selectItem = items[i]
            if (selectItem["商品ID"] == choice["商品ID"]
                && selectItem["单位ID"] == choice["单位ID"]
                && Misc.parseInt(selectItem["ListID"]) >= 0
            ) {
                selectIndex = i
                break
            }
        }

        val hasSelected = selectIndex >= 0
        val addGoodsItem: (BillItem) -> Unit = { item ->
            synchronized(selectedMap) {
                // The record is appended under goodsId, and the page ends when this was the last
                // goods or single mode is on.
                val selectItems = selectedMap.getOrPut(goodsId) { ArrayList() }
                selectItems.add(item)
                goodsAdapter.notifyDataSetChanged()
            }
            //单选模式或最后一项时结束选择
            if (isLast || singleSelect) {
                finishWithSelection()
            }
        }

        // The store comes from resolveStoreId and is used both in the query and in the duplicate
        // check below.
        val storeId = resolveStoreId(choice, billData, fmPovMode)
        //查询批号等信息
        val valueArray = arrayOf<Any?>(
            goodsId, storeId, BaseApplication.getServerDate(), BaseApplication.getUserID(),
            20, 0, choice.unitCount, 0, billData.orderTypeId
        )
        capture.sqlRequest(procId = 90, body = FormRequestBody(valueArray))
            .subscribeOn(SchedulerProvider.io())
            .map { response ->
                response.requireSuccess()
                // Batch rows that match an existing bill line are dropped. A match needs the same
                // goods, unit, store (a line without 仓库ID counts as this store), 货位ID, 批号, 出厂日期,
                // 批次单据编号_ID and a 成本价 equal by compareTo, so 1.0 matches 1.00.
                val keywords = response.keywords
                //排除单据中已存在的相同批次
                val list = response.toMapList().filter { map ->
                    items.indexOfFirst { selectItem ->
                        Misc.parseInt(selectItem["ListID"]) >= 0
                                && selectItem["商品ID"] == choice["商品ID"]
                                && selectItem["单位ID"] == choice["单位ID"]
                                && Misc.parseInt(selectItem["ListID"]) >= 0
                                && Misc.parseIntOrDefault(selectItem["仓库ID"], storeId) == storeId
                                && Misc.parseInt(selectItem["货位ID"]) == Misc.parseInt(map["货位ID"])
                                && selectItem["批号"] == map["批号"]
                                && selectItem["出厂日期"] == map["出厂日期"]
                                && Misc.toDecimal(selectItem["成本价"]).compareTo(Misc.toDecimal(map["成本价"])) == 0
                                && Misc.parseInt(selectItem["批次单据编号_ID"]) == Misc.parseInt(map["批次单据编号_ID"])
                    } < 0
                }.map { map ->
                    val billItem = BillItem(HashMap(choice))
                    // Each kept batch row is laid over a copy of the chosen goods, so the batch
                    // values win on shared keys.
                    billItem.putAll(map)
                    billItem
                }
                keywords to list
            }
            .subscribe(lifecycle, { pair ->
                val keys = pair.first
                val list = pair.second
                // Remaining batch rows are all added only when the bill has no line for this goods
                // and unit yet.
                if (list.isNotEmpty() && !hasSelected) {
                    selectedMap.getOrPut(goodsId) { ArrayList() }.addAll(list)
                    goodsAdapter.notifyDataSetChanged()
                }
                if (!hasSelected && list.isNotEmpty()) {
                    if (isLast || singleSelect) {
                        finishWithSelection()
                    }
                } else if (!choice.checkNeedsPick(
                        billData.orderTypeId, fmPovMode,
                        permission["销售立账方式"] as Boolean, billData.partnerid
                    )
                ) {
                    // The goods needs no batch but is already on the bill, so the user confirms a
                    // second line. That line is a copy with any missing response columns set to
                    // empty and 批次单据编号_ID set to -1. Cancelling still ends the page when this was
                    // the last goods.
                    if (hasSelected) {
                        val message = String.format(Locale.CHINA, "是否新增商品'%s'?", choice["名称"] ?: "")
                        DialogUtils.showConfirmDialog(this, message, { _, _ ->
                            val newItem = BillItem(HashMap(choice))
                            for (key in keys) {
                                if (!newItem.containsKey(key)) {
                                    newItem[key] = ""
                                }
                            }
                            newItem["批次单据编号_ID"] = "-1"
                            addGoodsItem(newItem)
                        }, { _, _ ->
                            if (isLast || singleSelect) {
                                finishWithSelection()
                            }
                        }, false)
                    } else {
                        // A goods with no 批号 gets empty 批号 and 成本价. Having a 批号 key keeps
                        // finishWithSelection from treating it as pending.
                        if (CommonData.isEmpty(choice["批号"])) {
                            choice["批号"] = ""
                            choice["成本价"] = ""
                        }
                        addGoodsItem(choice)
                    }
                } else {
                    //需要批号但没有可选批号时，弹出批号录入框
                    val shelfLife = choice.保质期 + choice["保质期单位"]
                    // A goods that needs a batch reaches here when no batch rows are left or the
                    // bill already has a line for it, and the batch is entered by hand. The
                    // shelf-life text is 保质期 followed by 保质期单位, and a null result means the dialog
                    // was cancelled.
                    DialogUtils.showBatchInputDialog(
                        this, "", "", "", "", shelfLife,
                        choice.rawMap as MutableMap<String, String>
                    ) { map ->
                        if (map != null) {
                            addGoodsItem(BillItem(HashMap<String, Any>(map)))
                        } else if (isLast || singleSelect) {
                            finishWithSelection()
                        }
                    }
                }
            }, { error ->
                DialogUtils.showErrorDialog(this, error)
            })
    }

    /**
     * 查询商品的批号信息后加入已选列表。
     *
     * @param mode 为 1 时表示结束选择流程中的调用
     * @param isLast 加入后是否结束选择
     */
    private fun requestItemData(item: BillItem, mode: Int, isLast: Boolean = singleSelect) {
        // Bill type 1002 ignores isLast and skips this query. It goes to addItemToSelection, which
        // ends the page only when mode is 1.
        if (billData.orderTypeId != 1002) {
            val goodsId = Misc.parseInt(item["商品ID"])
            //查询批号等信息
            val valueArray = arrayOf<Any?>(
                goodsId, resolveStoreId(item, billData, fmPovMode),
                BaseApplication.getServerDate(), BaseApplication.getUserID(), 20, 0, item.unitCount, 0,
                billData.orderTypeId
            )
            // Proc 90 is sent with the same positional arguments as in addItemToSelection, and its
            // result goes to processItemData.
            capture.sqlRequest(procId = 90, body = FormRequestBody(valueArray))
                .subscribe(lifecycle, { response ->
                    processItemData(goodsId, isLast, item, mode, response)
                }, { error ->
                    DialogUtils.showErrorDialog(this, error)
                })
        } else {
            addItemToSelection(item, mode == 1)
        }
    }

    /**
     * 处理批号查询结果：只有一条时直接选中，没有结果的特殊商品原样选中，否则弹出批号选择。
     */
    private fun processItemData(goodsId: Int, isLast: Boolean, item: BillItem, mode: Int, response: SqlDataResponse) {
        if (response.size == 1) {
            //如果只有一条的话，就直接赋值
            val list = ArrayList<BillItem>()
            // The item's own values are laid over the single batch row, so they win on shared
            // keys. 可用数量 is reformatted, and 库存数量 is filled from 实际数量.
            for (map in response.toMapList()) {
                map.putAll(item.rawMap as Map<String, String>)
                map["可用数量"] = Misc.formatString(Misc.parse(map["可用数量"], CommonData.NUMBERDECIMAL))
                map["库存数量"] = Misc.formatString(Misc.parse(map["实际数量"], CommonData.NUMBERDECIMAL))
                list.add(BillItem(map as MutableMap<String, Any>))
            }
            //替换原来的已选项目
            selectedMap[goodsId] = list
            goodsAdapter.notifyDataSetChanged()

            if (isLast) {
                finishWithSelection()
            }
        } else if (response.isEmpty() && item.isSpecial) {
            //如果是特殊商品就返回当前商品，保证单据正常编辑
            val billItem = BillItem(HashMap(item.rawMap))
            billItem.let {
                it["批号"] = ""
            }
            selectedMap[goodsId] = mutableListOf(billItem)
            goodsAdapter.notifyDataSetChanged()

            if (isLast) {
                finishWithSelection()
            }
        } else {
            val batchSelectSheet = BatchSelectSheet()
            // The sheet cannot be dismissed by cancelling; its only way out is onFinish.
            batchSelectSheet.setCancelable(false)
            val bundle = Bundle()

            batchSelectSheet.onInputFinish = object : BatchSelectSheet.OnInputFinishListener {
                override fun onFinish(selectList: List<Map<String, String>>) {
                    val dataFilter = selectList.map { BillItem(it as MutableMap<String, Any>) }
                    //如果有选择项
                    if (dataFilter.isNotEmpty()) {
                        // The picked rows are filed under the first row's 商品ID, which may differ
                        // from the goodsId argument.
                        val selectItems = selectedMap.getOrPut(Misc.parseInt(dataFilter[0]["商品ID"])) { ArrayList() }
                        selectItems.addAll(dataFilter)
                    }
                    //如果录入的数量太小自动赋值
                    for (currentItem in dataFilter) {
                        // Quantities of 0 or less are set to defaultNum. These are the same
                        // objects just added to selectedMap, so the stored records change too.
                        if (Misc.toDecimal(currentItem["数量"]).toDouble() <= 0.0) {
                            currentItem["数量"] = defaultNum
                        }
                    }

                    goodsAdapter.notifyDataSetChanged()
                    // In mode 1 the page always resumes finishing, even with nothing picked. In
                    // that case the goods was already removed, so it is not retried.
                    if (singleSelect && dataFilter.isNotEmpty() || mode == 1) {
                        finishWithSelection()
                    }
                }
            }

            bundle.let {
                it.putInt("goodsid", item.商品ID)
                it.putParcelable(
                    "item",
                    ParcelableMap(item.rawMap)
                )
                it.putParcelable(
                    "select",
                    ParcelableList(response.toMapList())
                )
                // scanBaseUnit is read from the per-bill-type personal setting and defaults to
                // false.
                it.putBoolean(
                    "scanBaseUnit",
                    PrefsHelper.getPersonalBillSpValue(
                        this@GoodsSelectListActivity,
                        billData.orderTypeId, "scanBaseUnit", false
                    ) as Boolean
                )
                it.putInt("ordertypeid", billData.orderTypeId)
                it.putInt(
                    "storeid",
                    resolveStoreId(item, billData, fmPovMode)
                )
            }
            // The sheet receives the goods id, the item map, all batch rows, the bill type and the
            // resolved store.
            batchSelectSheet.arguments = bundle

            batchSelectSheet.show(
                supportFragmentManager,
                "input"
            )
        }
    }

    // ============================================================
    // region 【结束与回传】
    // ============================================================

    /**
     * 结束选择：还有需要选择批号但未选择的商品时继续查询批号，
     * 否则把所有已选项目返回给调用页。
     */
    internal fun finishWithSelection() {
        //======找出需要选择批号但还未选择的商品======
        val selectList = selectedMap.values.firstOrNull {
            // A goods counts as pending when any of its records needs a batch and has no 批号 key at
            // all; an empty 批号 counts as chosen.
            it.any { goods ->
                needPick(goods) && !goods.containsKey("批号")
            }
        }
        if (selectList != null) {
            // The first record of the pending goods is queried again with mode 1 and isLast true,
            // so its callback calls this method again. The chain goes one goods per round until
            // nothing is pending.
            requestItemData(selectList[0], 1, true)
            // The entry is removed right after the request is sent. The response refills it later,
            // so the record that was re-queried is not added twice.
            selectedMap.remove(Misc.parseInt(selectList[0]["商品ID"]))
        } else {
            //======所有项已选完，打包返回======
            val intent = Intent()
            // Records are flattened in the insertion order of selectedMap.
            val bundle = Bundle().apply {
                putParcelable(
                    "selectedList",
                    ParcelableList(selectedMap.values.flatten())
                )
            }
            //将返回数据交给调用页
            CommonData.bundle = bundle
            // The records travel through CommonData.bundle; the result intent itself carries only
            // ok=true, with result code 9.
            intent.putExtra("ok", true)
            setResult(9, intent)
            finish()
        }
    }

    // ============================================================
    // region 【网络请求工具方法】
    // ============================================================

    /**
     * 请求商品分页数据。
     *
     * @param code 分类商品ID（0 = 全部）
     * @param dataCallback 结果回调
     * @param page 页码
     */
    private fun requestGoodsPage(
        code: Int = selectedGoodsId,
        dataCallback: DataCallback = this,
        page: Int = pageIndex
    ) {
        // priceMode is 3 for bill type 1002 and 0 for type 14 with price type 2. Otherwise it is
        // priceTypeId, for example 14 with price type 1 stays 1.
        var priceMode = billData.priceTypeId
        if (billData.orderTypeId == 1002) {
            priceMode = 3
        } else if (billData.orderTypeId == 14 && priceMode == 2) {
            priceMode = 0
        }
        // The defaults take the current category, page and this activity as callback, so a plain
        // loadData ends in onDataLoaded.
        val list = ArrayList<Any?>()
        list.add(60)
        list.add(keyword)
        list.add(billData.partnerid)
        list.add(OrderInfo.OrderTypeRules.getStatusField(billData, fmPovMode))
        list.add(1)
        list.add(1)
        list.add(0)
        list.add(code)
        list.add(1)
        list.add(billData.priceTypeId)
        list.add(BaseApplication.getUserID())
        list.add(pageSize)
        list.add(page)
        list.add(OrderInfo.OrderTypeRules.getAllowedTypes(billData, fmPovMode))
        list.add(0)
        list.add(billData.orderTypeId)
        list.add(priceMode)
        // An unchecked second type button sends 1 and a checked one sends 0. A checked third
        // button sends 2, and otherwise 0 is sent.
        list.add(if (!typeBinding.radioSecond.isChecked) 1 else 0)
        list.add(if (!typeBinding.radioThird.isChecked) 0 else 2)
        capture.query(dataCallback, list)
    }

    // ============================================================
    // region 【辅助工具方法】
    // ============================================================

    /**
     * 按当前分类、关键词和页码加载商品数据。
     */
    override fun loadData() {
        // Each call asks for the page at pageIndex; onDataLoaded advances it.
        requestGoodsPage()
    }

    /**
     * 刷新列表项的已选数量，并把已选项目标记为选中。
     *
     * @param map 列表中的商品项
     */
    private fun updateSelectedQuantity(map: MutableMap<String, String>) {
        val code = Misc.parseInt(map["商品ID"])
        // Goods with no records, or an empty list, leave the row unchanged.
        val selectGoods = selectedMap[code]
        if (!selectGoods.isNullOrEmpty()) {
            var count = 0.0
            //======累加同款商品的已选数量======
            for (selectItem in selectGoods) {
                selectItem.let {
                    // Every chosen record of this goods is marked with choice = "true".
                    it["choice"] = "true"
                }
                val currentCount = Misc.toDecimal(selectItem["数量"]).toDouble()
                count += currentCount
            }
            // The row shows the total chosen quantity. For example, records of 2 and 1.5 give 3.5,
            // formatted to NUMBERDECIMAL.
            map["数量"] =
                DecimalFormatter.format(count, CommonData.NUMBERDECIMAL)

            // With exactly one selected record, that record is replaced by a BillItem built from
            // this list row, which takes the record's own values such as batch and price data.
            // With several records they are kept and only marked with choice.
            if (selectGoods.size == 1) {
                val record = selectGoods[0]
                selectGoods[0] = BillItem(map as MutableMap<String, Any>)
                selectGoods[0].putAll(record)
            }
        }
    }
    // endregion
}
