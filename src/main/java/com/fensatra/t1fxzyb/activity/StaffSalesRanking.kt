/*
 * Ranks staff by order amount over a chosen date range, with a running total of order count and
 * amount shown above the list. The "ordergoods" config loads first, and its callback stores the
 * permission map, sets whether amounts are visible and only then runs the first query. The date
 * popup sends its clicks to onClick, which sets the range and reloads only when the kind of range
 * changes. Each reply appends rows, advances page and rewrites the totals from the first row.
 * Tapping a row opens MostDeal for that staff member with the same range.
 */
package com.fensatra.t1fxzyb.activity

import app.adapter.BaseListAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.fensatra.pro.R
import app.decor.DatePopup
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.PrefsHelper
import app.util.StringUtils
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.properties.Delegates

class StaffSalesRanking : BaseListActivity() {
    private val pageSize =20
    /**
     * Range kind: 0 today, 1 this week, 2 this month, 3 this quarter. It is passed on to MostDeal
     * and compared in onClick to decide whether to reload.
     */
    private var queryType = 0
    private var page = 1
    private lateinit var moneyCount:TextView
    //日期切换功能
    private val popWindows by lazy {
        DatePopup.create()
    }
    /**
     * Read once from the "showstock" user preference, default true; when false the total count
     * shows as "***".
     */
    private val showStockNum by lazy {
        PrefsHelper.getUserValue(this,"showstock",true)
    }
    /**
     * Set only in the config callback in onCreate; reading it before then throws
     * IllegalStateException.
     */
    var permiss: Map<String, Boolean> by Delegates.notNull()

    /**
     * Both dates start at the server date, while the popup choices in onClick use the device
     * clock.
     */
    private var startDate: String =  StringUtils.DATE_FORMAT.format(BaseApplication.getServerDate())
    private var endDate: String =  StringUtils.DATE_FORMAT.format(BaseApplication.getServerDate())
    private val adapter by lazy {
        StaffRankingAdapter(this)
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showMoreButton=false
        titleClickable=true
        searchPartVisible=false
        titleText="业务员成单金额排行"
        // The popup reports its button clicks to this activity's onClick; the custom button is
        // relabelled "本季" and used for the quarter range.
        popWindows.setClickListener(this)
        val contentView = layoutInflater.inflate(R.layout.popdate,null,false)
        val customDate = contentView.findViewById<TextView>(R.id.custom)
        customDate.text = "本季"
        customDate.visibility = View.VISIBLE
        popWindows.setContentView(contentView)
        pullLoadEnabled=true
        pullRefreshEnabled=false
        moneyCount = findViewById(R.id.totalcount)
        moneyCount.visibility = View.VISIBLE
        val permissionLoader = ConfigLoader(this, "ordergoods")
        permissionLoader.loadWithCallback { item ->
            permiss=item
            adapter.isSelectionEnabled = permiss["查看金额权限"] ?: false
            fetchSummary()
        }
    }

    public override  fun onTitleClick() {
        super.onTitleClick()
        this.popWindows.showAt(this.titleView)
    }

    override  fun onContentItemSelected(position: Int) {
        super.onContentItemSelected(position)
        val intent = Intent(this, MostDeal::class.java)
        val  item = adapter.getItem(position) as Map<String,String>?
        intent.putExtra("keyword", item?.get("职员ID")?:"")
        intent.putExtra("category", 0)
        intent.putExtra("salesRank", true)
        intent.putExtra("startDate", startDate)
        intent.putExtra("endDate", endDate)
        // This replaces the category 0 set above, so MostDeal receives 21.
        intent.putExtra("category", 21)
        intent.putExtra("title", "职员销售单统计")
        intent.putExtra("queryType", queryType)
        startActivity(intent)
    }

    override  fun onRefreshData() {
        super.onRefreshData()
        fetchSummary()
    }

    override  fun loadData() {
        contentList.adapter = adapter
    }
    override fun onClick(view: View?) {
        super.onClick(view)
        val old = queryType
        // Choosing the same kind again only closes the popup, because the reload below runs only
        // when queryType changes.
        when (view!!.id) {
            R.id.today -> {
                queryType = 0
                val today = Date()
                startDate =  StringUtils.DATE_FORMAT.format(today)
                endDate =  StringUtils.DATE_FORMAT.format(today)
                popWindows.dismiss()
            }
            R.id.week->{
                queryType = 1
                val now = Date()
                val c = Calendar.getInstance()
                c[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
                System.out.println(c.time)
                c.firstDayOfWeek = Calendar.MONDAY
                System.out.println(c.time)
                // When the Monday set above falls after now, the date moves back seven days, so
                // the week starts on the latest Monday not after today.
                if (c.time.after(now)) {
                    val year = c[Calendar.YEAR]
                    val month = c[Calendar.MONTH]
                    val day = c[Calendar.DATE]-7
                    c[year, month] = day
                    System.out.println(c.time)
                }
                startDate =  StringUtils.DATE_FORMAT.format(c.time)
                endDate =  StringUtils.DATE_FORMAT.format(now)
                popWindows.dismiss()
            }
            R.id.month->{
                queryType = 2
                val c = Calendar.getInstance()
                c.add(Calendar.MONTH, 0)
                c[Calendar.DAY_OF_MONTH] = 1
                startDate =  StringUtils.DATE_FORMAT.format(c.time)// 本月第一天
                endDate =  StringUtils.DATE_FORMAT.format(Date())
                popWindows.dismiss()
            }
            R.id.custom->{
                queryType = 3
                val c = Calendar.getInstance()
                val month = c[Calendar.MONTH]
                // 划分4个季度
                val quarter = if (month in 0..2) {
                    Calendar.JANUARY
                }else if (month in 3..5) {
                    Calendar.APRIL
                } else if (month in 6..8) {
                    Calendar.JULY
                } else if (month in 9..11) {
                    Calendar.OCTOBER
                } else {
                    month
                }
                c[Calendar.MONTH] = quarter
                c[Calendar.DAY_OF_MONTH] = 1
                startDate =  StringUtils.DATE_FORMAT.format(c.time)// 本季度第一天
                endDate =  StringUtils.DATE_FORMAT.format(Date())
                popWindows.dismiss()
            }
        }
        // Clearing the list and resetting page before fetchSummary keeps rows of the old range out
        // of the list; the totals show 0 until the reply arrives.
        if(old!=queryType){
            adapter.clear()
            page=1
            moneyCount.text = String.format(Locale.CHINA, "合计成单量:%s\n合计成单额:%s", 0, 0)
            fetchSummary()
        }
    }
    fun fetchSummary(){
        // Sends the fixed code 116 with the range, user id, page size 20 and current page; the
        // reply comes back through onDataLoaded.
        ReportService.query(this,116,startDate,endDate, BaseApplication.getUserID(), pageSize, page, 0)
    }
    override fun onDataLoaded(result: List<Map<String,String>>?, pagesize: Array<String>?, scan: Boolean) {
        super.onDataLoaded(result, pagesize, scan)
        if(!scan){
            adapter.addAll(result)
            page++
            val countView = moneyCount
            // Totals are taken from the first row of the page just received and formatted with
            // DEFAULT_SCALE.
            val quantity = if(showStockNum)  AppUtils.formatWithScale(AppUtils.toBigDecimal(result!![0]["合计成单量"]), StringUtils.DEFAULT_SCALE) else  "***"
            val amount = if(adapter.isSelectionEnabled)  AppUtils.formatWithScale(AppUtils.toBigDecimal(result!![0]["合计成单额"]), StringUtils.DEFAULT_SCALE) else  "***"
            countView.text = String.format(Locale.CHINA, "合计成单量:%s\n合计成单额:%s", quantity, amount)
        }
    }
    class StaffRankingAdapter(activity: StaffSalesRanking) : BaseListAdapter<Map<String, String>>(activity) {
        override fun getLayoutResId(): Int {
            return R.layout.content_staff_sales_ranking
        }

        override fun bindHolder(holder: ViewHolder?, position: Int) {
            val entity = getItem(position) as Map<String, String>? ?: return
            val rankView = holder!!.getView(R.id.rank) as TextView
            val ntameView = holder.getView(R.id.name) as TextView
            val numberView = holder.getView(R.id.number) as TextView
            val moneyView = holder.getView(R.id.money) as TextView
            // Rank is the list position plus one, so the row order from the report sets the
            // ranking.
            rankView.text = (position + 1).toString()
            // The rank view is made square using the larger of its current width and height.
            val rankLen = rankView.width.coerceAtLeast(rankView.height)
            rankView.width = rankLen
            rankView.height = rankLen
            ntameView.text = StringUtils.joinLabel("职员", ':', entity["职员名称"])
            numberView.text = StringUtils.joinLabel("成单量", ':', entity["成单量"])
            moneyView.text = StringUtils.joinLabel("成单额", ':', if (isSelectionEnabled) entity["成单额"] else "***")
        }
    }
}
