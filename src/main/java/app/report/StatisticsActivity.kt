/*
 * Shows a paged statistics table with 21 titled columns, loaded through request type 158. The
 * filter flags come from columnChecked, which onSearchOpened edits before calling refresh.
 * onCreate must fill titles and visibleColumns before rows or totals are drawn, because
 * bindViewHolder and updateTotal index both arrays by column. Each row puts its first two visible
 * columns in a fixed title area and the rest in a scrolling area. The footer mirrors only the
 * scrolling columns.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.api.FormRequestBody
import com.fensatra.t1fxzyb.activity.BaseApplication
import extensions.toBigDecimal
import app.util.DialogUtils
import utils.FormatType
import app.util.StringUtils
import java.math.BigDecimal

class StatisticsActivity : StatisticFilterBase() {
    /**
     * Indexes match the three choices offered in onSearchOpened, in order. Flags 0 and 1 are sent
     * as 1 or 0. Flag 2 widens the status filter from "0" to "0,-1,-2".
     */
    private var columnChecked = booleanArrayOf(true, true, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = (
            arrayOf(
                "单据日期", "单据编号", "往来机构", "商品编码",
                "应收增加", "应收减少", "应收余额", "商品名称", "条码", "商品单位", "数量", "单价", "折后单价", "折后金额", "仓库",
                "预收增加", "预收减少", "预付增加", "预付减少", "应收预收付余额", "对账"
            )
        )
        // Every column starts visible and the array has the same length as titles.
        visibleColumns = BooleanArray(titles.size) { true }
    }

    override fun showFooterView() {
        super.showFooterView()
        showSecAction = true
        showVane = false
    }

    public override fun loadOrders() {
        val checked: BooleanArray = columnChecked
        dataCapture.postOrders(
            type = 158,
            body = FormRequestBody(
                pageSize, page, 1, 1, startDate, endDate,
                -1, branchId, if (checked[2]) "0,-1,-2" else "0",
                orderNo, staffId, departId, goodsId, "", "", "", if (checked[0]) 1 else 0,
                if (checked[1]) 1 else 0, BaseApplication.getUserID()
            )
        )
            .map(responseHandler)
            .subscribe(lifecycle, {
                val list: List<MutableMap<String, String>> = it.toMapList()
                // The last row of the response is left out
                adapter.addAll(list.subList(0, list.lastIndex))
                updateTotal(totals)
                // The page number advances only on success, so a failed load retries the same
                // page.
                ++page
            }, { e: Throwable ->
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
                DialogUtils.showError(context, e)
            }) {
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
            }
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindViewHolder(holder: T, pos: Int, canViewAmount: Boolean) {
        val item = adapter.getItem(pos) ?: return
        val rowHolder = holder as BasicStatisticAdapter.RowHolder
        val scrollView = rowHolder.scrollLayout
        val sample = scrollView.getChildAt(0) as TextView
        val adapter = adapter as BasicStatisticAdapter
        // Every cell gets one fifth of the adapter's screen width, for example 1080 becomes 216.
        val screenWidth: Int = adapter.screenWidth / 5
        var cellIndex = 0
        for (column in 0..titles.lastIndex) visibleColumns.takeIf { it[column] }?.also {
            // cellIndex counts visible columns only, so the third visible column goes to scroll
            // child 0.
            val view = if (cellIndex < 2) rowHolder.titleColumn.getChildAt(cellIndex) else rowHolder.scrollLayout.getChildAt(cellIndex - 2)
            // When no TextView exists at that slot, one is obtained from addLimitTextView, using
            // the first scroll cell as the sample.
            val textView = view as? TextView ?: this.adapter.addLimitTextView(rowHolder.scrollLayout, sample)
            textView.visibility = View.VISIBLE
            // Amount columns are masked unless amounts may be viewed
            textView.text = if (column in intArrayOf(4, 5, 13)) (if (canViewAmount) StringUtils.formatMoney(item[titles[column]]) else "***") else (if (column in 15..18) if (canViewAmount) StringUtils.formatMoney(item[titles[column]]) else "***" else (if (column == 20) if (StringUtils.isTrue(item[titles[column]])) "是" else "否" else item[titles[column]]))
            ++cellIndex
            if (textView.width != screenWidth) textView.width = screenWidth
        }
        // Hide the cells left over from columns that are not shown
        (cellIndex - 2..titles.lastIndex).map { rowHolder.scrollLayout.getChildAt(it) }.forEach { it?.visibility = View.GONE }
    }

    override fun updateTotal(totals: Map<String, BigDecimal>) {
        // The two title columns have no footer cell, so with all 21 columns visible there are 19
        // slots.
        val footerCount = visibleColumns.count { it } - 2
        val sparseArray = SparseArray<String?>(footerCount)
        var visibleIndex = 0
        visibleColumns.forEachIndexed { i, b ->
            if (b) {
                // Visible positions 0 and 1 are title columns and are skipped. Column 10 is always
                // formatted as a quantity, even when amounts are hidden. Columns without a total
                // get an empty string.
                if (visibleIndex >= 2) sparseArray.put(visibleIndex - 2, if (i in intArrayOf(4, 5, 13)) (if (isCanViewAmount)
                    StringUtils.format(totals[titles[i]]) else "***") else if (i == 10) StringUtils.formatNumber(totals[titles[i]], FormatType.QUANTITY)
                else if (i in 15..18) (if (isCanViewAmount) StringUtils.format(totals[titles[i]]) else "***") else "")
                ++visibleIndex
            }
        }
        val adapter = adapter as BasicStatisticAdapter
        adapter.updateFooter(sparseArray, footerCount)
    }

    /**
     * Position counts from the first scroll cell, so only position 8, column 10 when all columns
     * are visible, is a summary column.
     */
    override fun isSummaryColumn(position: Int): Boolean = position + 2 == 10
    override fun onSearchOpened() {
        // The dialog edits a copy, so columnChecked changes only when the choice is confirmed.
        DialogUtils.showMultiChoice(context, arrayOf("已对账", "未对账", "显示红冲单"), columnChecked.copyOf(), { choice, cancel ->
            if (!cancel) {
                choice.forEachIndexed { index, b ->
                    columnChecked[index] = b
                }
                // refresh runs after the flags are copied, so the next loadOrders sends the new
                // filter.
                refresh()
            }
        }, true)
    }
}
