/*
 * Bill detail statistics report: loadOrders posts the filters as a list to API code 93, adds the
 * returned rows to the adapter and takes the column totals from the last row of the response. Rows
 * have 18 columns named by `titles`; the first two visible ones go into the fixed title column and
 * the rest into a scrolling layout, each one fifth of the screen wide. Price, amount and cost
 * figures show "***" unless the matching permission check passes. Search opens a dialog with
 * BillFilterFragment3, which is built lazily from the same arguments and reloaded whenever the
 * arguments are read again.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.api.FormRequestBody
import app.order.toBigDecimal
import app.util.AppUtils.formatMoney
import app.util.AppUtils.formatWithScale
import app.util.AppUtils.parse
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal

class StatisticFragment : BillStatisticFragment() {

    private var branchIds = ""
    /**
     * These keys match the titles at indexes 9, 10, 14, 15 and 16, and they are the only ones
     * accumulateTotals adds up.
     */
    private val statisticTitles = arrayOf("数量", "赠送数量", "金额", "销售成本", "毛利")
    /**
     * Built on first use, with the same arguments bundle this fragment has.
     */
    private val resultHolder by lazy {
        val fragment = BillFilterFragment3()
        fragment.arguments = arguments
        ChildFragmentDialog(fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf("单据日期", "单据编号", "单据类型", "往来单位", "仓库", "商品名称", "商品编码", "规格", "型号", "数量", "赠送数量", "单价", "折后单价", "折扣", "金额", "销售成本", "毛利", "毛利率")
        visibleColumns = BooleanArray(titles.size){
            true
        }
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        branchIds = bundle.getString("branchid", "")
        filterBills = bundle.getString("filterBills", "")
        // Reading isAdded creates the holder if it does not exist yet; it reloads only while it is
        // attached.
        if (resultHolder.isAdded) resultHolder.reload()
    }

    override fun loadOrders() {
        // The values are added in a fixed order, so moving a line changes what each position
        // carries.
        val params = ArrayList<Any?>()
        params.add(orderNo)
        params.add(goodsId)
        params.add(partnerId)
        params.add(stockId)
        params.add(staffId)
        params.add(startDate)
        params.add(endDate)
        params.add(BaseApplication.getUserID())
        params.add(pageSize)
        params.add(page)
        params.add(trayId)
        params.add(departId)
        params.add(branchIds)
        params.add(filterBills)
        apiService.postData(code = 93, body = FormRequestBody(params)).subscribe(lifecycle,{ resp ->
            val list = resp.toMapList().toMutableList<Map<String, String>>()
            // The last map is the totals row; it is removed before the rows are added, so it never
            // shows as a data row, and its values replace the totals.
            for (column in list.removeAt(list.lastIndex)) {
                totals[column.key] = parse(column.value)
            }
            adapter.addAll(list)
            // The page advances only on success, so a failed load asks for the same page again.
            page++
            updateTotal(totals)
            // Both are finished because this one method serves pull-to-refresh and load-more.
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        }){ e: Throwable ->
            DialogUtils.showError(context, e)
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        }
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindViewHolder(viewHolder: T, position: Int, isStatisticsTable: Boolean) {
        val item = adapter.getItem(position)?:return
        val holder = viewHolder as BasicStatisticAdapter.RowHolder
        val textView = (holder.scrollLayout.getChildAt(0) as TextView)
        val statisticAdapter = adapter as BasicStatisticAdapter
        val columnWidth = statisticAdapter.screenWidth/5
        var i = 0
        // i counts visible columns: positions 0 and 1 use titleColumn children, and later ones use
        // scrollLayout child i-2, created from the first scroll cell as a template when missing.
        // For example, with column 2 hidden, column 3 lands in scroll child 0.
        for (n in 0..titles.lastIndex) {
            if (visibleColumns[n]){
                val view = (if (i<2) holder.titleColumn.getChildAt(i) else holder.scrollLayout.getChildAt(i-2)) as? TextView
                    ?: adapter.addLimitTextView(holder.scrollLayout, textView)
                view.visibility = View.VISIBLE
                // 9–10 are quantities, 11–12 prices, 14 amount, and 15–17 cost, gross profit and
                // margin.
                view.text = when(n){
                    9, 10 ->   formatWithScale(item[titles[n]], StringUtils.QUANTITY_SCALE)
                    11, 12 -> if (isStatisticsTable)  formatWithScale(item[titles[n]], StringUtils.PRICE_SCALE) else "***"
                    14 -> if (isStatisticsTable)  formatMoney(item[titles[n]]) else "***"
                    15, 16, 17 -> if (isCanViewCost())  formatMoney(item[titles[n]]) else "***"
                    else -> item[titles[n]]
                }
                i++
                if (view.width != columnWidth) view.width = columnWidth
            }
        }
        // Scroll cells past the last visible column, left over from a bind with more columns, are
        // hidden.
        for (index in i-2..titles.lastIndex) {
            holder.scrollLayout.getChildAt(index)?.visibility = View.GONE
        }
    }

    override fun updateTotal(map: Map<String, BigDecimal?>) {
        // The two fixed title columns have no footer cells.
        val footerSize = visibleColumns.count{it} - 2
        val array = SparseArray<String>(footerSize)
        // position among the visible columns; the first two are the fixed title columns
        var i = 0
        for ((n, visible) in visibleColumns.withIndex()) {
            if (visible) {
                if (i >= 2) {
                    // Only quantity, amount, cost and profit get footer totals; every other
                    // visible column gets an empty cell.
                    array.put(i - 2, when (n) {
                        9, 10 -> formatWithScale(map[titles[n]], StringUtils.QUANTITY_SCALE)
                        14 -> if (isCanViewAmount()) formatMoney(map[titles[n]]) else "***"
                        15, 16-> if (isCanViewCost()) formatMoney(map[titles[n]]) else "***"
                        else -> ""
                    })
                }
                i++
            }
        }
        (adapter as BasicStatisticAdapter).updateFooter(array, footerSize)
    }

    /**
     * Adds each row's value onto the running total for that key, e.g. a total of 3 for 数量 and a
     * row value of "2" give 5.
     */
    override fun accumulateTotals(list: List<Map<String, String>>) {
        for (map in list) {
            for ((key, value) in map) {
                if (key in statisticTitles){
                    var now = parse(totals[key])
                    now += value.toBigDecimal()
                    totals[key] = now
                }
            }
        }
    }


    override fun onSearchOpened() {
        // The tag "search" is used with the child fragment manager, so the dialog belongs to this
        // fragment.
        resultHolder.show(childFragmentManager, "search")
    }
}
