/*
 * Shows a paged list of partner cost rows for a date range, filtered either by search text or by a
 * partner picked from a side menu. fetchPage sends the current pageNumber, dates, keyword and
 * partnerId to the presenter with this activity as the callback. onSuccess then either appends
 * rows and advances pageNumber, or merges a reloaded first page at the front. The date popup, the
 * search box and a menu pick each clear the adapter and restart from page 1. Tapping a row opens a
 * statistics screen for that partner and date range.
 */
package fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.api.LoaderFactory
import app.decor.DatePopup
import app.order.TreeNode
import app.report.StatisticActivity
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.StringUtils
import loader.DataCallback
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.MenuSearchActivity
import java.util.Date

class PartnerCostList : MenuSearchActivity() {

    /**
     * Starts false, so rows bound before the config callback in loadData sets it show the masked
     * text.
     */
    var canViewAmount = false
        private set
    /**
     * Built on first access. The "s_ID" id key is only a starting value, because every onSuccess
     * replaces it with the first returned column name.
     */
    val adapter : BaseListAdapter<Map<String,String>> by lazy {
        object : BaseListAdapter<Map<String, String>>(this) {
            override fun getLayoutResId(): Int {
                return R.layout.product_detail
            }

            override fun bindHolder(holder: ViewHolder, position: Int) {
                val item = getItem(position) ?: return
                // Columns are read by position: 0 is the code, 1 the name, 2 both label and value
                // of the spec line, and 3 and 4 the two amounts, so the column array must hold at
                // least five names.
                val keywords = columns
                val name = holder.findView(R.id.product_name) as TextView
                val unit = holder.findView(R.id.unit) as TextView
                val spec = holder.findView(R.id.spec) as TextView
                val type = holder.findView(R.id.type) as TextView
                val count = holder.findView(R.id.number) as TextView
                val price = holder.findView(R.id.price) as TextView
                val sumPrice = holder.findView(R.id.total_money) as TextView

                name.text = StringUtils.join("名称",':',item[keywords[1]])
                type.text = StringUtils.join("编码",':',item[keywords[0]])
                spec.text = StringUtils.join(keywords[2],':',item[keywords[2]])
                // amounts are masked unless the "view amount" permission was granted
                unit.text = StringUtils.join("合计费用",':',if(canViewAmount) AppUtils.formatMoney(item[keywords[3]]) else "***")
                price.text = StringUtils.join("合计收入",':',if(canViewAmount) AppUtils.formatMoney(item[keywords[4]]) else "***")
                // The shared row layout has quantity and total views that this list doesn't use,
                // so they are hidden.
                count.visibility = View.GONE
                sumPrice.visibility = View.GONE
            }
        }.apply { setIdKey("s_ID") }
    }

    /**
     * searchKeyword and partnerId act as alternative filters: validateSearchText sets the keyword
     * and zeroes partnerId, while resetSearch sets partnerId and empties the keyword.
     */
    private var searchKeyword = ""
    var pageNumber = 1
    /**
     * Used as the page size both for the cost list and for the menu's child request.
     */
    private val pageSize = 20
    private var startPage = 1
    private var selectedPosition = 0
    private var partnerId = 0

    /**
     * Both dates are set to today in onCreate, so the first fetch covers a single day.
     */
    var startDate = ""
    var endDate = ""

    /**
     * Built on first title click. Picking a range stores both dates, closes the popup and reloads
     * from page 1 with an empty list.
     */
    private val popWindows by lazy {
        DatePopup.create().apply {
            val layout = layoutInflater.inflate(R.layout.popdate, null)
            layout.findViewById<View>(R.id.custom).visibility = View.VISIBLE
            setClickListener(
                createClickListener { start, end, _ ->
                    startDate = start
                    endDate = end
                    dismiss()
                    adapter.clear()
                    pageNumber = 1
                    fetchPage()
                }
            )
            contentView = layout
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val format = StringUtils.DATE_FORMAT
        startDate = format.format(Date())
        endDate = format.format(Date())
        titleClickable = true
        drawerEnabled = true
        showMoreButton = false
        titleText = intent.getStringExtra("title")
        pullLoadEnabled = true
        pullRefreshEnabled = true

        // presenter must exist before loadData or any fetchPage runs, since every load goes
        // through it.
        presenter = LoaderFactory.create(this,1)
        setSearchHint("输入往来单位名称/编码查询")
    }

    override fun onActivityResultReceived(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResultReceived(requestCode, resultCode, result)
        // Only a RESULT_OK result triggers the page-1 reload; other results leave the list as it
        // is.
        if(resultCode == RESULT_OK) {
            updateRefreshTime()
        }
    }

    override fun showMessage(info: String) {
        super.showMessage(info)
        startPage = 1
        // The dialog appears only when the list is empty; with rows already shown, the footer text
        // is the only sign that no more data came back.
        if(adapter.count <= 0) {
            DialogUtils.showMessage(this,info)
        }
        contentList.setFootText("下面已经没有了")
        contentList.stopRefresh()
        contentList.stopLoadMore()
    }

    override fun showErrorMessage(message: String) {
        super.showErrorMessage(message)
        startPage = 1
        contentList.stopRefresh()
        contentList.stopLoadMore()
    }

    override fun onTitleClick() {
        super.onTitleClick()
        popWindows.showAt(titleView)
    }

    override fun onSearchResultsStored(types: Array<String>) {
        super.onSearchResultsStored(types)
        // These names become the adapter's columns, which bindHolder and onContentItemSelected
        // index by position.
        adapter.setColumns(types)
        contentList.stopRefresh()
        contentList.stopLoadMore()
    }

    /**
     * Loads the children of the chosen menu node using that node's partner id; the "includestop"
     * extra defaults to 1 when the intent lacks it.
     */
    override fun onMenuSelected(node: TreeNode<Map<String, String>>) {
        super.onMenuSelected(node)
        val callback = object : DataCallback {

            override fun onSuccess(loadedData: List<Map<String, String>>, columns: Array<String>, isManualRefresh: Boolean) {
                menuAdapter.setColumns(columns)
                val children = ArrayList<TreeNode<Map<String,String>>>(loadedData.size)
                for(item in loadedData) {
                    children.add(TreeNode(item))
                }
                // The loaded rows replace any children the node already had.
                node.children = children
            }

            override fun onFailure(failedMessage: String, e: java.lang.Exception?) {
                e?.printStackTrace()
                DialogUtils.showMessage(this@PartnerCostList,failedMessage)
            }
        }
        val parameters = ArrayList<Any>()
        parameters.add(61)
        parameters.add("")
        parameters.add(0)
        parameters.add(2)
        parameters.add(AppUtils.toInt(node.userObject["往来单位ID"]))
        parameters.add(0)
        parameters.add(BaseApplication.getUserID())
        parameters.add(pageSize)
        parameters.add(0)
        parameters.add(intent.getIntExtra("includestop",1))
        parameters.add(0)
        presenter.load(callback,parameters)
    }

    override fun onContentItemSelected(position: Int) {
        super.onContentItemSelected(position)
        startPage = 1
        val intent = Intent(this,BaseFragmentActivity::class.java)
        val bundle = Bundle()
        val clickItem = adapter.getItem(position)
        // Every column value of the tapped row is copied into the bundle under its column name.
        for(key in adapter.columns) {
            bundle.putString(key, clickItem!![key])
        }
        intent.putExtra("keyword",adapter.columns)
        intent.putExtras(bundle)

        val item = adapter.getItem(position) ?: return

        // The partner id is found by a case-insensitive match on "s_id", so the key's case in the
        // row doesn't matter.
        bundle.putInt("partnerid",AppUtils.toInt(item.entries.firstOrNull { it.key.equals("s_id", ignoreCase = true) }?.value))
        bundle.putString("startdate",startDate)
        // The target title is the row's name column followed by a fixed suffix.
        bundle.putString("title",item[adapter.columns[1]] + "费用明细")
        bundle.putString("enddate",endDate)
        // Called again because the bundle was already applied before the partner id, dates and
        // title were added to it.
        intent.putExtras(bundle)

        intent.putExtra("className",StatisticActivity::class.java.canonicalName)
        startActivity(intent)
    }

    override fun onRefreshData() {
        super.onRefreshData()
        fetchPage()
    }

    /**
     * Picking a menu entry filters by that partner's id, drops any search keyword and rebuilds the
     * list from page 1.
     */
    override fun resetSearch(position: Int) {
        super.resetSearch(position)
        pageNumber = 1
        startPage = 1
        selectedPosition = 0
        searchKeyword = ""
        val node : TreeNode<Map<String,String>> = menuAdapter.getItem(position) as TreeNode<Map<String, String>>
        partnerId = AppUtils.toInt(node.userObject["往来单位ID"])
        adapter.isInsertAtTop = false
        adapter.clear()
        fetchPage()
    }

    override fun updateRefreshTime() {
        super.updateRefreshTime()
        // The current page is saved and restored around a page-1 reload, because fetchPage reads
        // pageNumber only while building its parameter list. With isInsertAtTop set, onSuccess
        // merges that page at the front and does not advance pageNumber, so paging resumes where
        // it was.
        val currentPage = pageNumber
        adapter.isInsertAtTop = true
        pageNumber = 1
        fetchPage()
        pageNumber = currentPage
    }

    /**
     * A typed search sets partnerId to 0, so the keyword replaces the partner filter, and the list
     * restarts from page 1.
     */
    override fun validateSearchText() {
        super.validateSearchText()
        pageNumber = 1
        adapter.isInsertAtTop = false
        adapter.clear()
        partnerId = 0
        searchKeyword = searchText.text.toString()
        fetchPage()
    }

    override fun loadData() {
        // The amount permission is read from the "ordergoods" config; until its callback runs,
        // canViewAmount keeps its current value.
        ConfigLoader(this, "ordergoods").loadWithCallback { permissions ->
            canViewAmount = AppUtils.toBoolean((permissions as java.util.HashMap<*,*>)["\u67e5\u770b\u91d1\u989d\u6743\u9650"])
        }
        // The adapter is attached before the first fetch so onSuccess has a list to fill.
        contentList.setAdapter(adapter)
        fetchPage()
    }

    override fun onSuccess(resultList: List<Map<String, String>>, keyword: Array<String>, loadMore: Boolean) {
        super.onSuccess(resultList, keyword, loadMore)

        // The first returned column name becomes the row id key for every result, appended or
        // merged.
        adapter.setIdKey(keyword[0])

        if(!loadMore) {
            if(adapter.isInsertAtTop) {
                contentList.setRefreshTime(Date())
                adapter.setIdKey(keyword[0])
                // Both branches skip the first element of resultList: a result of 21 maps adds 20
                // rows.
                adapter.mergeToFront(resultList.drop(1))
            }else {
                // pageNumber advances only on a plain append, so the next fetchPage asks for the
                // following page. A loadMore result adds no rows here and leaves the page
                // unchanged.
                pageNumber ++
                adapter.addAll(resultList.drop(1))
            }
        }
        startPage = 1
        // Cleared after every result so the next load appends rather than merges, even when
        // updateRefreshTime set it.
        adapter.isInsertAtTop = false
        contentList.stopRefresh()
        contentList.stopLoadMore()
    }

    /**
     * The parameters are positional and their order must stay as shown. partnerId 0 and an empty
     * searchKeyword are sent as they stand.
     */
    private fun fetchPage() {
        val parameters = ArrayList<Any>()
        // Sent first in the list, ahead of the page size, page number, dates, keyword, partner id,
        // two zeros and the user id.
        parameters.add(174)
        parameters.add(pageSize)
        parameters.add(pageNumber)
        parameters.add(startDate)
        parameters.add(endDate)
        parameters.add(searchKeyword)
        parameters.add(partnerId)
        parameters.add(0)
        parameters.add(0)
        parameters.add(BaseApplication.getUserID())
        presenter.load(this,parameters)
    }
}
