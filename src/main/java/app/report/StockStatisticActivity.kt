/*
 * Shows a paged table of document lines with 18 columns, all visible by default. loadOrders posts
 * request 145 with date, goods, organization, staff and department filters, adds each returned row
 * except the last one, and refreshes the footer from totals. Rows are bound as in the finance
 * report, with the first two visible columns frozen. Here every cell shows raw text at one fifth
 * of the screen width. The footer formats quantity and amount columns with different scales.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.api.FormRequestBody
import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal

class StockStatisticActivity : StatisticFilterBase() {
    /**
     * The organization ids arrive as strings and are converted with AppUtils.toInt before they are
     * sent.
     */
    private var organizeIdFh: Int = 0
    private var organizeIdYh: Int = 0
    private var dateText: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "单据日期",
            "单据编号",
            "商品编码",
            "商品名称",
            "审核状态",
            "要货机构",
            "要货数量",
            "确认数量",
            "发货数量",
            "收货数量",
            "要货金额",
            "确认金额",
            "发货金额",
            "收货金额",
            "收货退货数量",
            "收货退货金额",
            "发货退货数量",
            "发货退货金额",
        )
        val size = titles.size
        visibleColumns = BooleanArray(size) { true }
    }

    override fun readArguments(args: Bundle) {
        super.readArguments(args)
        organizeIdFh = AppUtils.toInt(args.getString("organizeid_fh"))
        organizeIdYh = AppUtils.toInt(args.getString("organizeid_yh"))
        // These dates replace any start and end dates set by super.readArguments.
        startDate = args.getString("startdate", "")
        endDate = args.getString("enddate", "")
    }

    override fun showFooterView() {
        super.showFooterView()
        showSecAction = false
        showVane = false
    }

    /**
     * Both onError and onCompleted stop the refresh and load-more indicators. page advances only
     * in onNext, so after a failure the next call asks for the same page again.
     */
    override fun loadOrders() {
        // FormRequestBody is built from positional values, so the order of the arguments decides
        // what each one means.
        FormRequestBody(
            pageSize,
            page,
            startDate,
            endDate,
            goodsId,
            organizeIdYh,
            organizeIdFh,
            staffId,
            departId,
            0,
            BaseApplication.getUserID()
        ).let { requestBody ->
            dataLoader.postOrders(type = 145, body = requestBody)
        }.map(responseHandler).subscribe(lifecycle, onNext = {
            val mapList = it.toMapList()
            // 最后一条不加入列表
            adapter.addAll(mapList.subList(0, mapList.size - 1))
            updateTotal(totals)
            page++
        }, onError = {
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
            DialogUtils.showError(context, it)
        }, onCompleted = {
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        })
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindViewHolder(viewHolder: T, i: Int, canViewAmount: Boolean) {
        val item = adapter.getItem(i) as Map<String, String>? ?: return
        viewHolder as BasicStatisticAdapter.RowHolder
        val childAt = viewHolder.scrollLayout.getChildAt(0) as TextView
        val goodsTableAdapter = adapter as BasicStatisticAdapter
        // Integer division gives a fixed cell width, so about five cells fit across the screen.
        val width = goodsTableAdapter.getScreenWidth() / 5
        var index = 0
        for ((j, column) in titles.withIndex()) {
            if (!visibleColumns[j]) {
                if (j == titles.lastIndex) break else continue
            }
            val target = if (index < 2) {
                viewHolder.titleColumn.getChildAt(index)
            } else {
                viewHolder.scrollLayout.getChildAt(index - 2)
            } as? TextView
            val textView: TextView = target ?: adapter.addLimitTextView(viewHolder.scrollLayout, childAt)
            textView.visibility = View.VISIBLE
            // Values are neither formatted nor masked by permission here, unlike the finance
            // report.
            textView.text = item[column]
            index++
            if (textView.width != width) {
                textView.width = width
            }
            if (j == titles.lastIndex) {
                break
            }
        }
        (index - 2..titles.lastIndex).map { viewHolder.scrollLayout.getChildAt(it) }.forEach {
            it?.visibility = View.GONE
        }
    }

    override fun updateTotal(map: Map<String, BigDecimal>) {
        val columnCount = visibleColumns.count { it } - 2
        val sparseArray = SparseArray<String>(columnCount)
        var j = 0
        visibleColumns.forEachIndexed { index, b ->
            if (!b) return@forEachIndexed
            if (j++ < 2) return@forEachIndexed
            val value = when (index) {
                // Title indexes 6 to 9 and 14 and 16 use COUNT_SCALE, while 10 to 13 and 15 and 17
                // use MONEY_SCALE. All other visible columns get blank footer cells.
                6, 7, 8, 9 -> AppUtils.formatWithScale(map[titles[index]], StringUtils.COUNT_SCALE)
                10, 11, 12, 13 -> AppUtils.formatWithScale(map[titles[index]], StringUtils.MONEY_SCALE)
                14, 16 -> AppUtils.formatWithScale(map[titles[index]], StringUtils.COUNT_SCALE)
                15, 17 -> AppUtils.formatWithScale(map[titles[index]], StringUtils.MONEY_SCALE)
                else -> ""
            }
            // With all 18 columns visible, title 2 fills slot 0 and title 17 fills slot 15,
            // matching columnCount 16.
            sparseArray.put(j - 3, value)
        }
        (adapter as BasicStatisticAdapter).updateFooter(sparseArray, columnCount)
    }

    override fun isSummaryColumn(column: Int): Boolean {
        // Adding 2 to column gives a titles index, so column 4 checks title 6. Only the quantity
        // indexes count as summary columns, not the amount indexes.
        return arrayOf(6, 7, 8, 9, 14, 16).contains(column + 2)
    }
}
