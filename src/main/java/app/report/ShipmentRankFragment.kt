/*
 * Shows a paged ranking of shipments per organization as a table whose columns are the entries of
 * titles, all visible at first. loadOrders posts request 150 with the date range, count and date
 * type, filters and the two dialog options, then appends the rows and refreshes the footer totals.
 * bindRow and updateTotal walk the same visibleColumns flags, placing the first two visible
 * columns in the fixed title column. They mask amount and cost cells with *** depending on the row
 * kind and view permissions. Tapping a row opens StatisticFragment2 for that organization with the
 * current filters.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.api.FormRequestBody
import app.ext.toDecimal
import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import java.math.BigDecimal

class ShipmentRankFragment : BaseFragment() {
    private var dateType = 0
    private var countType = 0
    /**
     * Index 0 is the first dialog choice and becomes showInfo; index 1 is the second and is sent
     * as 1 or 0 later in the request.
     */
    private var queryOptions = booleanArrayOf(false, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
                "机构编码", "机构名称", "发货数量", "发货金额", "销售均价", "成本均价", "折前均价",
                "折前金额", "折扣金额", "赠送数量", "赠送成本金额", "赠送折后金额", "税额", "价税合计",
                "成本金额", "发货比重(%)", "利润比重(%)", "日销量", "毛利", "毛利率(%)", "整单优惠额",
        )
        val visibleColumns = BooleanArray(titles.size) { true }
        this.visibleColumns = visibleColumns
    }

    override fun openItem(position: Int) {
        // Row maps are keyed by column title, S_id holds the organization id, and a null item
        // opens nothing.
        val item = adapter.getItem(position) as Map<String, String>? ?: return
        val bundle = Bundle()
        bundle.putInt("organizeid",  AppUtils.toInt(item["S_id"]))
        bundle.putString("startdate", startDate)
        bundle.putString("enddate", endDate)
        bundle.putInt("countType", countType)
        bundle.putInt("dateType", dateType)
        bundle.putInt("goodsid", goodsId)
        bundle.putInt("departid", departId)
        bundle.putInt("staffid", staffId)
        bundle.putString("title", "机构发货排行榜明细")
        val fragment = StatisticFragment2()
        fragment.arguments = bundle
        val activity = activity as BaseFragmentActivity
        activity.showFragment(fragment)
    }

    override fun readArguments(args: Bundle) {
        super.readArguments(args)
        // Both types are shifted by one, so a passed 0 becomes 1 and a missing value becomes 2.
        countType = args.getInt("targetType", 1) + 1
        dateType = args.getInt("dateType", 1) + 1
        goodsId = args.getInt("goodsid", 0)
    }

    override fun showFooterView() {
        super.showFooterView()
        showSecAction = true
        showVane = false
    }

    override fun loadOrders() {
        val showInfo = if (queryOptions[0]) 1 else 0
        dataCapture.postData(
                code = 150,
                body = FormRequestBody(
                        pageSize, page, startDate, endDate, countType, dateType, 1, showInfo,
                        goodsId, departId, staffId, -1, branchId,
                        if (queryOptions[1]) 1 else 0, 0,
                        BaseApplication.getUserID()
                )
        )
                .map(responseMapper)
                .subscribe(lifecycle, {
                    val maps = it.toMapList()
                    // the last row of the response is left out of the list
                    adapter.addAll(maps.subList(0, maps.lastIndex))
                    updateTotal(totals)
                    // The page only advances on success, so a failed load asks for the same page
                    // again.
                    page++
                }, {
                    binding.refreshLayout.finishRefresh()
                    binding.refreshLayout.finishLoadMore()
                    DialogUtils.showError(context, it)
                }, {
                    binding.refreshLayout.finishRefresh()
                    binding.refreshLayout.finishLoadMore()
                })
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindRow(holder: T, position: Int, isSum: Boolean) {
        val item = adapter.getItem(position) as Map<String, String>? ?: return
        holder as BasicStatisticAdapter.RowHolder
        val textViewSample = holder.scrollLayout.getChildAt(0) as TextView
        val parent = adapter as BasicStatisticAdapter
        // Every cell is a fifth of the screen width, so five cells fill one screen.
        val cellWidth = parent.screenWidth / 5
        // j counts the visible columns written so far: positions 0 and 1 use title column
        // children, later ones use scroll child j-2, and a missing child is added from the sample
        // view.
        var j = 0
        for (i in titles.indices) {
            if (!visibleColumns[i]) continue
            // the first two visible columns sit in the fixed title column
            val textView: TextView = (if (j < 2) holder.titleColumn.getChildAt(j) else {
                holder.scrollLayout.getChildAt(j - 2)
            }) as? TextView ?: adapter.addLimitTextView(
                    holder.scrollLayout, textViewSample)
            textView.visibility = View.VISIBLE
            // Outside the summary row these columns show ***, for example column 3 on an ordinary
            // row; in the summary row columns 5 and 6 use SCALE_A and the rest use SCALE_B.
            textView.text = if (i in intArrayOf(3, 5, 6, 7, 8, 9, 13, 15)) {
                if (!isSum) "***" else AppUtils.formatWithScale(item[titles[i]], when (i) {
                    5, 6 -> StringUtils.SCALE_A
                    else -> StringUtils.SCALE_B
                })
            } else when (i) {
                4 -> AppUtils.formatWithScale(item[titles[i]], StringUtils.SCALE_A)
                17 -> AppUtils.formatWithScale(item[titles[i]], StringUtils.SCALE_C)
                16, 19 -> AppUtils.formatWithScale(item[titles[i]], StringUtils.SCALE_D)
                // Cost columns appear only in the summary row and also need isCanViewCost.
                10, 14 ->
                    if (isSum && isCanViewCost) AppUtils.formatWithScale(item[titles[i]], StringUtils.SCALE_B)
                    else "***"

                else -> item[titles[i]] ?: ""
            }
            if (textView.width != cellWidth) textView.width = cellWidth
            // After the loop j equals the visible count, so scroll children from j-2 on are
            // hidden; with all 21 columns visible, children 19 and 20 are hidden.
            j++
        }

        ((j - 2)..titles.lastIndex)
                .map { holder.scrollLayout.getChildAt(it) }
                .forEach { it?.visibility = View.GONE }
    }

    /**
     * k indexes titles and l counts visible columns, and the first two visible columns get no
     * footer cell, so with all columns visible, column 3 goes to key 1.
     */
    override fun updateTotal(total: Map<String, BigDecimal>) {
        val n = visibleColumns.count { it }
        val size = n - 2
        val values = SparseArray<String>(size)
        var k = 0
        var l = 0
        visibleColumns.forEach { show ->
            if (show) {
                if (l >= 2) {
                    values.put(l - 2, when (k) {
                        in intArrayOf(2, 12, 17) -> AppUtils.formatWithScale(total[titles[k]], StringUtils.SCALE_C)
                        in intArrayOf(3, 7, 8, 9, 11, 13, 18, 20) ->
                            if (isCanViewAmount) AppUtils.formatWithScale(total[titles[k]], StringUtils.SCALE_B)
                            else "***"

                        in intArrayOf(10, 14) ->
                            if (isCanViewAmount && isCanViewCost) AppUtils.formatWithScale(total[titles[k]], StringUtils.SCALE_B)
                            else "***"

                        else -> ""
                    })
                }
                l++
            }
            k++
        }

        (adapter as BasicStatisticAdapter).updateFooter(values, size)
    }

    /**
     * The offset matches updateTotal's keys when all columns are visible: col 0 means column 2,
     * one of the SCALE_C totals.
     */
    override fun isSummaryColumn(col: Int): Boolean {
        return when (col + 2) {
            2, 12, 17 -> true
            else -> false
        }
    }

    override fun bindAdapterTitles(adapter: BasicStatisticAdapter) {
        // Headers list only the visible titles, in order, with EmpName renamed.
        adapter.setHeaderTitles(titles
                .filterIndexed { index, _ -> visibleColumns[index] }
                .map { if (it == "EmpName") "经手人" else it }
                .toTypedArray())
    }

    override fun onSearchOpened() {
        // The dialog edits a copy, so cancelling leaves queryOptions as it was; confirming copies
        // the choices back and reloads.
        DialogUtils.showMultiChoice(context, arrayOf("显示停用", "赠品计入销售成本"),
                queryOptions.copyOf(),
                { choice, cancelled ->
                    if (!cancelled) {
                        choice.forEachIndexed { index, b -> queryOptions[index] = b }
                        refresh()
                    }
                },
                true)
    }
}
