/*
 * Shows receipt statistics as a table with fifteen columns named by titles, and each row map is
 * keyed by those titles. loadOrders posts query 143 with paging and filters, appends every row
 * except the last, then hands the totals to updateTotal. bindRow puts the first two visible
 * columns in the fixed title column and the rest in the scroll layout. updateTotal builds the
 * footer using that same visible-column ordering.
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

class ReceiptStatisticsFragment : StatisticFilterBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf("单据日期", "单据编号", "单据类型", "发货机构", "收货状态", "要货数量",
                "要货金额", "含税金额", "要货确认数量", "要货确认金额",
                "收货数量", "要货确认单状态", "未预付金额", "已预付金额", "到货日期")
        // Every column starts visible, so the fixed part holds 单据日期 and 单据编号.
        visibleColumns = BooleanArray(titles.size) { true }
    }

    override fun showFooterView() {
        super.showFooterView()
        showSecAction = false
        showVane = false
    }

    override fun loadOrders() {
        // The body is positional, so the server reads each filter by its place in this array, and
        // reordering it changes the query.
        dataCapture.postQuery(code = 143, body = FormRequestBody(arrayOf<Any?>(pageSize, page, startDate, endDate,
                orderNo, branchId, 0, departId, staffId, 0, 0, BaseApplication.getUserID())))
                .map(responseHandler)
                .subscribeWithLifecycleAndComplete(lifecycle, {
                    val list = it.toMapList()
                    // the last row holds the totals and is not added as an item
                    adapter.addAll(list.subList(0, list.lastIndex))
                    updateTotal(totals)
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

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindRow(h: T, position: Int, canViewAmount: Boolean) {
        val rowData = adapter.getItem(position) ?: return
        val rh = h as BasicStatisticAdapter.RowHolder
        val title = rh.scrollLayout.getChildAt(0) as TextView
        // Each cell gets a fifth of the screen width, so five columns fill one screen.
        val columnWidth = (adapter as BasicStatisticAdapter).screenWidth / 5
        var count = 0
        for (column in 0..titles.lastIndex) {
            if (!visibleColumns[column]) {
                continue
            }
            // the first two visible columns live in the fixed title column, the rest in the scroll layout
            (if (count < 2) rh.titleColumn.getChildAt(count) else rh.scrollLayout.getChildAt(count - 2)).run {
                // When no TextView exists at that scroll slot, one is created through
                // addLimitTextView in the scroll layout, so rows grow to the visible column count.
                val tv = (this as? TextView) ?: adapter.addLimitTextView(rh.scrollLayout, title)
                tv.visibility = View.VISIBLE
                // Indexes 6, 7, 9, 12 and 13 are the amount columns, shown as money or masked as
                // "***" without permission.
                tv.text = if ((column in intArrayOf(6, 7, 9, 12, 13))) {
                    if(canViewAmount) AppUtils.formatMoney(rowData[titles[column]]) else "***"
                } else {
                    rowData[titles[column]]
                }
                ++count
                if(tv.width != columnWidth) {
                    tv.width = columnWidth
                }
            }
        }
        (count-2..titles.lastIndex).map {
            rh.scrollLayout.getChildAt(it)
        }.forEach {
            if(it == null) {
                return@forEach
            }
            it.visibility = View.GONE
        }
    }

    override fun updateTotal(result: Map<String, BigDecimal>) {
        // Footer slots match scroll positions, so the two fixed columns are excluded from the
        // count.
        val footerSize = visibleColumns.count { it } - 2
        val titleIndex2VisibleIndex = SparseArray<String>(footerSize)
        var visibleIndex = 0
        for ((titleIdx, v) in visibleColumns.withIndex()) {
            if (!v) {
                continue
            }
            if (visibleIndex >= 2) {
                // Quantity columns 5, 8 and 10 use the decimal scale, amount columns are masked
                // without permission, and the rest stay blank. Example: with all columns visible,
                // 要货数量 (title 5) fills footer slot 3.
                titleIndex2VisibleIndex.put(visibleIndex - 2, when (titleIdx) {
                    in intArrayOf(5, 8, 10) -> AppUtils.formatWithScale(result[titles[titleIdx]], StringUtils.DECIMAL_SCALE)
                    in intArrayOf(6, 7, 9, 12, 13) -> if (canViewAmount()) AppUtils.formatMoney(result[titles[titleIdx]]) else "***"
                    else -> ""
                })
            }
            visibleIndex++
        }
        (adapter as BasicStatisticAdapter).updateFooter(titleIndex2VisibleIndex, footerSize)
    }

    /**
     * Adding two maps a scroll position back to a title index, and this mapping holds while every
     * column is visible. Example: scroll position 3 gives title 5.
     */
    override fun isSummaryColumn(column: Int) = (column + 2) in intArrayOf(5, 8, 10)
}
