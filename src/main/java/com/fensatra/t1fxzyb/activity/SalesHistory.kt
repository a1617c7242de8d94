/*
 * Shows a paged list of sales records filtered by the product, partner, store, department and
 * staff ids passed in the intent. The date range defaults to the last three months. Each query
 * asks ReportService for the current page. onDataLoaded appends the rows and advances page.
 * Picking a new range in the date popup clears the list and restarts from page 1. Prices appear
 * only when the config flag allows it.
 */
package com.fensatra.t1fxzyb.activity

import app.adapter.BaseListAdapter
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.fensatra.pro.R
import app.decor.DatePopup
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.StringUtils
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SalesHistory : BaseListActivity() {
    /**
     * Filter ids are read from intent extras in onCreate; any extra that is missing leaves 0.
     */
    private var productId:Int=0
    private var partnerId:Int=0
    private var storeId:Int=0
    private var staffId:Int=0
    private var departId:Int=0
    val adapter: BaseListAdapter<Map<String, String>> by lazy { OrderAdapter(this) }
    /**
     * The next page to request starts at 1 and grows by one after each non-scan load, so it must
     * be reset to 1 whenever the list is cleared.
     */
    var page = 1
    var endDate =  StringUtils.DATE_FORMAT.format(Date())
    var startDate: String = ""
    //日期切换功能
    private val popWindows by lazy {
        val pw = DatePopup.create()
        val view = layoutInflater.inflate(R.layout.popdate, null)
        view.findViewById<View>(R.id.custom).visibility = View.VISIBLE
        // Picking a range replaces both dates, empties the list and resets page before querying,
        // so rows from the previous range are not kept.
        pw.setClickListener(pw.createClickListener { start, end, _ ->
            startDate = start
            endDate = end
            adapter.clear()
            pw.dismiss()
            page = 1
            refreshSales()
        })
        pw.contentView = view
        pw
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        drawerEnabled = false
        titleClickable = true
        searchPartVisible = false
        pullRefreshEnabled = false
        pullLoadEnabled = true
        showMoreButton=false
        productId = intent.getIntExtra("商品ID",0)
        partnerId=intent.getIntExtra("partnerid",0)
        departId=intent.getIntExtra("depart",0)
        staffId=intent.getIntExtra("staff",0)
        storeId=intent.getIntExtra("storeId",0)
        titleText = intent.getStringExtra("title")
        // The start date is three months back, e.g. run on 15 May it becomes 15 February; the end
        // date stays today.
        val cal = Calendar.getInstance(Locale.CHINA)
        cal.add(Calendar.MONTH, -3)
        startDate =  StringUtils.DATE_FORMAT.format(cal.time)
        refreshSales()
    }
    override  fun onTitleClick() {
        super.onTitleClick()
        popWindows.showAt(titleView)
    }
    override  fun onRefreshData() {
        super.onRefreshData()
        refreshSales()
    }

    override  fun loadData() {
        contentList.adapter = adapter
        // The "查看金额权限" value from the "ordergoods" config decides whether OrderAdapter shows
        // prices or "***".
        ConfigLoader(this, "ordergoods").loadWithCallback {
            adapter.isSelectionEnabled = AppUtils.toBoolean(it["查看金额权限"])
        }
    }

    private fun refreshSales() {
        // Sends the fixed code 130 and a page size of 20 with the current page, the range and
        // every filter id; the reply arrives in onDataLoaded.
        ReportService.query(this, 130, 20, page, startDate, endDate, productId, partnerId, storeId,BaseApplication.getUserID(), departId, staffId)
    }

    override fun onDataLoaded(result: List<Map<String,String>>?, pagesize: Array<String>?, scan: Boolean) {
        super.onDataLoaded(result, pagesize, scan)
        // Rows are appended, and page advanced, only when scan is false.
        if(!scan){
            adapter.addAll(result)
            page++
        }
    }
    class OrderAdapter(activity: SalesHistory) : BaseListAdapter<Map<String, String>>(activity){
        override fun getLayoutResId(): Int {
            return R.layout.edchoice
        }
        override fun bindHolder(holder: ViewHolder, position: Int) {
            val name = holder.getView(R.id.name) as TextView
            val notes = holder.getView(R.id.notes) as TextView
            val number = holder.getView(R.id.number) as TextView
            val entity =  getItem(position) as Map<String,String>? ?: return
            // The layout's views are reused: number holds the product name at 16sp, notes holds
            // the unit and name holds the price.
            notes.visibility = View.VISIBLE
            number.text = StringUtils.joinLabel("商品名称", ':',entity["ProdName"])
            number.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f)
            notes.text=StringUtils.joinLabel("单位", ':',entity["DWname"])
            name.text=StringUtils.joinLabel("售价", ':', if (selectionEnabled) AppUtils.formatWithScale( entity["DisPrice"],  StringUtils.PRICE_SCALE) else "***")
        }
    }
}
