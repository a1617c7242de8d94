/*
 * Shows a statistics table with one row per counterparty: the first two visible columns stay fixed
 * and the rest scroll. onCreate sets 29 titles and shows the first 17 by default, and restoreState
 * replaces that with a saved bit mask. loadOrders pages through a query, treats the last returned
 * row as totals and feeds the footer through updateTotal. bindRow and updateTotal format each cell
 * by column group and show "***" when view permissions are missing. The column and option dialogs
 * change the shared visibleColumns and optionChecked arrays, and onDestroyView saves the mask
 * again.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal
import kotlin.math.min
import app.util.DialogUtils
import app.util.StringUtils as Precision
import app.util.PrefsHelper
import app.util.formatMoney
import app.util.formatWithScale
import app.order.toBigDecimal

open class BranchStatisticFragment : BaseBillFragment2 () {
    /**
     * One flag per optionNames entry, in the same order; each is sent as 1 or 0 in loadOrders.
     */
    protected val optionChecked = booleanArrayOf(false, false)
    protected var optionNames = arrayOf("包含停用的往来单位",
            "赠品是否计入成本")

    /**
     * Cost columns: shown only when both isCanViewCost and the amount permission hold, and footer
     * sums are masked the same way.
     */
    protected var columnIndexes = intArrayOf(3, 9, 15, 16, 24, 25)
    /**
     * Columns 0, 1 and 18 to 22 are shown as raw text with no number formatting.
     */
    protected var textColumns = (0..1) + (18..22)
    /**
     * Columns 6, 7, 8 and 10 use the quantity scale, and these are the only columns
     * isSummaryColumn accepts.
     */
    protected var decimalColumns = (6..8) + 10
    /**
     * Both types are stored one above the argument, so a missing argument is sent as 1.
     */
    private var dateType = 0
    private var targetType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf("往来单位编码", "往来单位名称", "销售比重", "利润比重", "一般费用", "其它收入", "赠送数量", "销售数量", "日销量",
                "赠送成本金额", "销售次数", "赠送折后金额", "销售金额", "税额", "价税合计", "毛利", "毛利率", "整单优惠额",
                "速记码", "别名", "联系人", "联系电话", "地区", "销售均价", "成本均价", "成本金额", "折前均价", "折前金额", "折后金额")
        // One flag per title; indexes 0 to 16 start visible.
        visibleColumns = BooleanArray(29) { it < 17 }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Visible columns are stored as a bit mask
        val visibleIndices = visibleColumns.indices.asSequence().filter { visibleColumns[it] }
        // Bit i is set when column i is visible, so columns 0, 1 and 2 alone give 7; all 29 bits
        // fit in a Long.
        var value = 0L
        visibleIndices.forEach { value = value or (1L shl it) }
        // The key includes the runtime class name, so each subclass keeps its own mask.
        PrefsHelper.putUserValue(requireContext(), javaClass.simpleName + "config", value)
    }

    override fun createAdapter(): BaseListAdapter<Map<String, String>> {
        val adapter = object : BasicStatisticAdapter(context) {
            override fun onRowSelected(position: Int) {
                this@BranchStatisticFragment.openItem(position)
            }

            override fun updateFooter(summaryArray: SparseArray<String>?, visibleColumns: Int) {
                super.updateFooter(summaryArray, visibleColumns)
                val scrollLayout = footerView.findViewById<LinearLayout>(R.id.scrolllayout)
                // super fills the footer first; then only the quantity columns among the visible
                // scroll positions are overwritten from summaryArray.
                for (i in (0 until min(scrollLayout.childCount, visibleColumns))
                        .filter { isSummaryColumn(it) }) {
                    val textView = scrollLayout.getChildAt(i) as TextView
                    textView.text = summaryArray?.get(i)
                }
            }

            override fun bindRow(viewHolder: BasicStatisticAdapter.RowHolder, position: Int) {
                this@BranchStatisticFragment.bindRow(viewHolder, position, isCanViewAmount)
            }
        }
        binding.listView.setPadding(0, 0, 0, 0)
        binding.listView.divider = ColorDrawable(0x88CCCCCC.toInt())
        // The divider is one density pixel tall, truncated, so a density of 2.75 gives 2.
        binding.listView.dividerHeight = resources.displayMetrics.density.toInt()
        adapter.bindListView(binding.listView, true)
        return adapter
    }

    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        dateType = arguments.getInt("dateType", 0) + 1
        targetType = arguments.getInt("targetType", 0) + 1
        pageSize = 100
    }

    override fun loadOrders() {
        val params: MutableList<Any> = mutableListOf(134, pageSize, page, startDate, endDate, staffId, stockId, goodsId)
        for (b in optionChecked) {
            params.add(if (b) 1 else 0)
        }
        // add(lastIndex, …) inserts before the last item. With ten items, the user id goes to
        // index 9, between the two option flags, and the second flag moves to index 10.
        params.add(params.lastIndex, BaseApplication.getUserID())
        params.add(targetType)
        params.add(dateType)
        params.add(filterBills)
        dataCapture.query(createCallback({ datas, _ ->
            // The last row holds the totals
            val totalRow = datas.removeAt(datas.lastIndex)
            for ((key, value) in totalRow) {
                totals[key] = value.toBigDecimal()
            }
            adapter.addAll(datas)
            // The page advances only when a result arrives, so the next call fetches the following
            // page.
            page += 1
            updateTotal(totals)
        }), params)
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindRow(viewHolder: T,
                                            position: Int, isViewAmount: Boolean) {
        val rowData = adapter.getItem(position) ?: return
        val holder = viewHolder as BasicStatisticAdapter.RowHolder
        val titleColumn = holder.titleColumn
        val scrollLayout = holder.scrollLayout
        var columnIndex = 0
        val templateView = scrollLayout.getChildAt(0) as TextView
        val amountColumns = columnIndexes
        val columnWidth = (adapter as BasicStatisticAdapter).columnWidth
        // columnIndex counts visible columns; the first two fill title column children, and the
        // rest fill scroll child columnIndex-2.
        for (i in 0..visibleColumns.lastIndex) {
            if (visibleColumns[i]) {
                // The first two visible columns sit in the fixed title column
                var textView = (if (columnIndex < 2) {
                    titleColumn.getChildAt(columnIndex)
                } else {
                    scrollLayout.getChildAt(columnIndex - 2)
                }) as? TextView
                if (textView == null) {
                    // Missing scroll children are cloned from the first scroll child when the
                    // visible count grows.
                    textView = adapter.addLimitTextView(scrollLayout, templateView)
                }
                textView.visibility = View.VISIBLE
                // The checks run in order: column 2 uses scale 2, then quantity, cost, text, and
                // every other column is money masked only by isViewAmount.
                textView.text = when {
                    i == 2 -> formatWithScale(rowData[titles[i]], 2)
                    decimalColumns.contains(i) -> formatWithScale(rowData[titles[i]], Precision.quantityScale)
                    amountColumns.contains(i) -> if (isViewAmount && isCanViewCost) formatWithScale(rowData[titles[i]], Precision.moneyScale) else "***"
                    textColumns.contains(i) -> rowData[titles[i]]
                    else -> if (isViewAmount) formatWithScale(rowData[titles[i]], Precision.moneyScale) else "***"
                }
                columnIndex++
                if (textView.width != columnWidth) {
                    textView.width = columnWidth
                }
            }
        }
        (columnIndex - 2..visibleColumns.lastIndex).map { scrollLayout.getChildAt(it) }.forEach {
            it?.visibility = View.GONE
        }
    }

    override fun updateTotal(total: Map<String, BigDecimal>) {
        val adapter = adapter as BasicStatisticAdapter
        // One footer slot per visible scroll column; this is never negative when fewer than two
        // columns are visible.
        val count = (visibleColumns.count { it } - 2).coerceAtLeast(0)
        val array = SparseArray<String>(count)
        var index = 0
        // Money columns whose sums need only the amount permission; a visible column in no group
        // gets an empty footer cell.
        val lastColumns = (4..5) + 9 + (11..15) + 17 + 25 + 27 + 28
        visibleColumns.forEachIndexed { i, b ->
            if (b) {
                // The two title columns get no footer cell, and index-2 matches the cell's scroll
                // position.
                if (index >= 2) {
                    val value = when {
                        columnIndexes.contains(i) -> if (isCanViewCost && isCanViewAmount) {
                            total[titles[i]].formatMoney()
                        } else {
                            "***"
                        }
                        lastColumns.contains(i) -> if (isCanViewAmount) {
                            total[titles[i]].formatMoney()
                        } else {
                            "***"
                        }
                        decimalColumns.contains(i) -> formatWithScale(total[titles[i]], Precision.quantityScale)
                        else -> ""
                    }
                    array.put(index - 2, value)
                }
                index++
            }
        }
        adapter.updateFooter(array, count)
    }

    /**
     * Adds 2 to turn a scroll position into a title index, so position 4 maps to column 6, a
     * quantity column.
     */
    override fun isSummaryColumn(position: Int): Boolean = position + 2 in decimalColumns

    override fun bindAdapterTitles(adapter: BasicStatisticAdapter) {
        adapter.headerTitles = titles.filterIndexed { index, _ -> visibleColumns[index] }.map {
            when {
                // Ratio and margin rate headers get a "(%)" suffix, and "折后金额" is labelled "折扣金额".
                it.contains("比重") || it == "毛利率" -> it + "(%)"
                it == "折后金额"-> "折扣金额"
                else -> it
            }
        }.toTypedArray()
    }

    override fun restoreState() {
        var value = PrefsHelper.getUserValue(requireContext(), javaClass.simpleName + "config", 0L)
        // A stored 0 or a missing value keeps the defaults from onCreate.
        if (value > 0) {
            visibleColumns.fill(false)
            for (i in visibleColumns.indices) {
                // Bit 0 maps to column 0; once the shifted value reaches 0, the remaining columns
                // stay hidden, so 7 shows only columns 0 to 2.
                if (value > 0) {
                    val bit = value and 1L
                    visibleColumns[i] = bit == 1L
                    value = value ushr 1
                } else {
                    break
                }
            }
        }
    }

    /**
     * Left empty, so selecting a row has no effect here.
     */
    override fun openItem(position: Int) {
    }

    override fun onSearchOpened() {
        // The dialog gets a copy, so cancelling leaves the flags unchanged; confirming copies them
        // back and reloads through refresh.
        DialogUtils.showMultiChoiceDialog(context, optionNames, optionChecked.copyOf(), { choice, cancel ->
            if (!cancel) {
                choice.forEachIndexed { index, b ->
                    optionChecked[index] = b
                }
                refresh()
            }
        }, true)
    }

    override fun onColumnSettingOpened() {
        // Uses the same relabel as the headers, but without the "(%)" suffix.
        DialogUtils.showMultiChoiceDialog(context, titles.map {
            when {
                "折后金额" == it -> "折扣金额"
                else -> it
            }
        }.toTypedArray(), visibleColumns.copyOf(), { checked, cancel ->
            if (!cancel) {
                checked.forEachIndexed { index, b ->
                    visibleColumns[index] = b
                }
                val adapter = adapter as BasicStatisticAdapter
                // Headers, footer and rows are rebuilt from the new visibility, in that order.
                bindAdapterTitles(adapter)
                updateTotal(totals)
                this.adapter.notifyDataSetChanged()
            }
        }, true)
    }
}
