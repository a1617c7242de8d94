/*
 * Shows a paged goods report from request code 149 in a GoodsTableAdapter, and derives its columns
 * from the keys of the first returned row. readArguments stores the filter values, and loadOrders
 * sends them with the page, the dates and the flags from selectedColumns. On the first page,
 * buildColumns fills titles and visibleColumns before the adapter is attached and given headers.
 * bindRow and updateTotal then format every visible column by its index. onSearchOpened edits the
 * flags and reloads, and onDestroyView saves visibleColumns as a bitmask before clearing the
 * column state.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.api.FormRequestBody
import app.util.DialogUtils
import util.NumberScale
import app.util.PrefsHelper
import app.util.StringUtils
import java.math.BigDecimal

/**
 * 商品查询。
 */
class GoodsStatisticFragment2 : StatisticFilterBase() {
    // Call 149 ends with no 合计 row: every row is listed and summed.
    override val hasTotalsRow = false
    private var queryType = 0
    private var branchIds = ""
    private var goodsName = ""
    private var branch = ""
    private var spCode = ""
    private var sjCode = ""
    private var barcode = ""
    /**
     * Four flags, one per option of the dialog in onSearchOpened: the first three become
     * saleColumns and the last becomes otherColumns.
     */
    private var selectedColumns = booleanArrayOf(false, false, false, false)

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        branchIds = bundle.getString("branchid", "")
        queryType = bundle.getInt("queryType", 0)
        goodsName = bundle.getString("goodsname", "")
        branch = bundle.getString("branch", "")
        spCode = bundle.getString("spcode", "")
        sjCode = bundle.getString("sjcod", "")
        barcode = bundle.getString("barcode", "")
    }

    override fun showFooterView() {
        super.showFooterView()
        showSecAction = true
        showVane = false
    }

    override fun loadOrders() {
        // Set flags become their 1-based positions, followed by a trailing 0; for example, [true,
        // false, true, false] gives "1,3,0", and no set flags give "0".
        val saleColumns = selectedColumns.take(3).withIndex().joinToString("") { if (it.value) "${it.index + 1}," else "" } + "0"
        // Boolean.compareTo(false) gives 1 when the fourth flag is set and 0 otherwise.
        val otherColumns = selectedColumns.takeLast(1).any { it }.compareTo(false)

        // The array is positional, so each value's meaning comes from its slot and reordering the
        // entries changes the query.
        dataCapture.postData(
            code = 149,
            body = FormRequestBody(
                arrayOf<Any?>(
                    pageSize, page, startDate, endDate,
                    branchIds, 1, 1, 0, saleColumns, spCode, goodsName, sjCode,
                    "", "", "", "", barcode, queryType, otherColumns,
                    BaseApplication.getUserID()
                )
            )
        ).map(responseMapper).subscribe(lifecycle, { response ->
            val list = response.toMapList()
            // Columns are built only while the adapter is empty, so later pages reuse the titles
            // taken from the first page.
            if (adapter.count == 0) {
                buildColumns(list)
                binding.listView.setAdapter(adapter)
                bindAdapterTitles(adapter as GoodsTableAdapter)
            }
            adapter.addAll(list as Collection<MutableMap<String, String>>)
            updateTotal(totals)
            // The page advances only on success, so a failed load asks for the same page again.
            page++
        }, { e ->
            binding.refreshLayout.finishRefresh()
            // Both refresh and load-more are ended because this one method serves both gestures.
            binding.refreshLayout.finishLoadMore()
            DialogUtils.showError(context, e)
        }, {
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        })
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindRow(viewHolder: T, position: Int, canViewAmount: Boolean) {
        val item = adapter.getItem(position) as Map<String, String>? ?: return

        val holder = viewHolder as GoodsTableAdapter.RowHolder
        val scrollLayout: ViewGroup = holder.scrollLayout
        val textSample = scrollLayout.getChildAt(0) as TextView
        // Every cell gets the same width, one fifth of the adapter's screenWidth.
        val columnWidth = (adapter as GoodsTableAdapter).screenWidth / 5

        // 前两个可见列放在固定的标题列，其余放入可滚动区域
        var i = 0
        titles.indices.forEach { index->
            if (!visibleColumns[index]) return@forEach

            // The counter i numbers the visible columns: the first two use fixed titleColumn cells
            // and the rest use scrollLayout child i-2. A new TextView is created from textSample
            // when that slot is empty.
            val tv = (if (i < 2) holder.titleColumn.getChildAt(i)
                      else holder.scrollLayout.getChildAt(i - 2)) as? TextView
                ?: adapter.addLimitTextView(holder.scrollLayout, textSample)
            tv.visibility = View.VISIBLE

            tv.text = when {
                // Indexes 0–8 are the fixed titles from buildColumns; index 2 reads the 助记码 key
                // instead of its own title.
                index < 8 -> when (index) {
                    2 -> item["助记码"] // 速记码
                    4 -> if (StringUtils.toBoolean(item[titles[index]])) "是" else "" // 停用
                    else -> item[titles[index]]
                }
                // From index 8 on, odd indexes are formatted as quantities and even ones as
                // amounts, so index 9 uses SCALE_DEFAULT and index 10 uses SCALE_DETAIL.
                index % 2 == 1 -> StringUtils.formatWithScale(item[titles[index]], NumberScale.SCALE_DEFAULT) // 数量
                canViewAmount -> StringUtils.formatWithScale(item[titles[index]], NumberScale.SCALE_DETAIL) // 金额
                else -> "***"
            }

            i++
            if (tv.width != columnWidth) {
                tv.width = columnWidth
            }
        }
        (i - 2..titles.lastIndex).map { holder.scrollLayout.getChildAt(it) }.forEach {
            it?.visibility = View.GONE
        }
    }

    override fun updateTotal(total: Map<String, BigDecimal>) {
        // The footer covers only the visible columns after the first two, which are the ones in
        // the scroll area.
        val titleLen = visibleColumns.count { it } - 2
        val footerTitles = SparseArray<String>(titleLen)
        visibleColumns.withIndex().filter { it.value }.filterIndexed { pos, _-> pos >= 2 }.forEachIndexed{ idx, it ->
            footerTitles.put(idx,
                when (it.index) {
                    // Index 7 is the total quantity, later columns follow the same odd/even rule
                    // as bindRow, and other fixed columns stay blank.
                    7 -> StringUtils.formatWithScale(total[titles[it.index]], NumberScale.SCALE_DEFAULT)
                    in 8..visibleColumns.size -> when {
                        it.index % 2 == 1 -> StringUtils.formatWithScale(total[titles[it.index]], NumberScale.SCALE_DEFAULT)
                        isCanViewAmount -> StringUtils.formatWithScale(total[titles[it.index]], NumberScale.SCALE_DETAIL)
                        else -> "***"
                    }

                    else -> ""
                })
        }
        (adapter as GoodsTableAdapter).updateFooter(footerTitles, titleLen)
    }

    /**
     * True for indexes 5, 7 and 8; for example, index 5 gives 7, which is in the set.
     */
    override fun isSummaryColumn(index: Int) = index + 2 in intArrayOf(7, 9, 10)

    override fun bindAdapterTitles(adapter: GoodsTableAdapter) {
        adapter.setHeaderTitles(titles.filterIndexed { index, _ -> visibleColumns[index] }.toTypedArray())
    }

    override fun onSearchOpened() {
        // The dialog gets a copy, so selectedColumns changes only on confirmation.
        DialogUtils.multiChoice(
            context,
            arrayOf("停用", "停购", "停销", "显示无销售记录机构"),
            selectedColumns.copyOf(),
            { choice, cancelled ->
                if (!cancelled) {
                    choice.forEachIndexed{ i, it ->
                        selectedColumns[i] = it
                    }
                    refresh()
                }
            },
            true
        )
    }

    private fun buildColumns(dt: List<Map<String, String>>) {
        if (dt.isNotEmpty()) {
            // These nine fixed titles sit at indexes 0–8, matching the index checks in bindRow and
            // updateTotal.
            titles = arrayOf("商品编码", "单位", "速记码", "别名", "停用", "商品名称", "转换率", "合计数量", "合计金额")
            val columnTitles = mutableListOf<String>()
            val summaryTitles = mutableListOf<String>()
            columnTitles += titles // 固定的几个
            // Only the first row's keys are scanned; a key containing both markers would be added
            // twice.
            dt[0].keys.forEach{
                if (it.contains("（数量）")) summaryTitles += it
                if (it.contains("（金额）")) summaryTitles += it
            }

            // Sorting makes the column order independent of the map's key order.
            summaryTitles.sort()
            columnTitles += summaryTitles
            titles = columnTitles.toTypedArray()
            visibleColumns = BooleanArray(titles.size) { true }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Each visible column sets bit index, so visibility [true, false, true] is stored as 1 + 4
        // = 5.
        PrefsHelper.putUserValue(
            requireContext(),
            "${GoodsStatisticFragment2::class.java.simpleName}config",
            visibleColumns.mapIndexed { index, it -> if (it) 1L shl index else 0L }.sum()
        )
        // Emptied so that the next view starts without stale columns.
        visibleColumns = BooleanArray(0)
        titles = emptyArray()
    }
}
