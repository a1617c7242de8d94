/*
 * Shows bill statistics as a wide table whose columns the user can hide and whose footer shows
 * column totals. The original orientation is saved in onCreate, showFooterView switches to
 * landscape and restores the status filter and column flags, and onDestroyView restores the
 * orientation and saves the column flags. loadOrders appends each page of rows and recomputes the
 * totals. bindOrderRow and updateTotal then render the visible columns. The titles,
 * visibleColumns, totals, choices and billStatus fields are shared by all of these steps.
 */
package app.report

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter
import app.order.toBigDecimal
import app.util.AppUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.SqlDataResponse
import java.math.BigDecimal

open class BillStatisticFragment : BaseListFragment2() {

    /**
     * Saved in onCreate so onDestroyView can undo the landscape switch made in showFooterView.
     */
    private var originalOrientation: Int = 0
    /**
     * Each title is also the key into row maps and totals, and its position matters: indices 7–8
     * are quantities, 9–13 are money and 14–15 are gross profit, so reordering breaks the range
     * checks below.
     */
    protected var titles = arrayOf(
        "单据编码", "单据日期", "单据时间", "单位名称", "经手人", "单据状态", "执行情况",
        "订单数量", "已执行数量", "合计金额", "折后金额", "已执行金额", "已回款金额", "未回款金额", "已执行金额毛利", "已执行金额毛利率",
        "订单成交率", "摘要", "附加说明"
    )
    /**
     * One flag per title, saved as bits of a Long, so at most 64 titles can be stored.
     */
    protected var visibleColumns = BooleanArray(titles.size) { true }

    // 汇总
    val totals = mutableMapOf<String, BigDecimal?>()
    /**
     * When false, summary cells are not written in updateFooter, and the flag is also passed to
     * bindListView.
     */
    protected var dividerEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read here, before showFooterView can force landscape.
        originalOrientation = requireActivity().requestedOrientation
    }

    override fun onDestroyView() {
        super.onDestroyView()

        requireActivity().requestedOrientation = originalOrientation
        // Builds a bitmask of the visible column indices. For example, columns 0, 1 and 3 give 1 +
        // 2 + 8 = 11. If every column is hidden, 0 is stored, and restoreState treats 0 as no
        // saved config.
        val long = visibleColumns.indices.filter { visibleColumns[it] }
            .fold(0L) { acc, i -> acc or (1L shl i) }
        PrefsHelper.putUserValue(requireContext(), this::class.java.simpleName + "config", long)
    }

    override fun createAdapter(): BaseListAdapter<Map<String, String>> {
        val listView = binding.listView

        val adapter = object : GoodsTableAdapter(context) {
            override fun onRowSelected(index: Int) {
                openItem(index)
            }

            override fun updateFooter(footer: SparseArray<String?>?, count: Int) {
                super.updateFooter(footer, count)
                if (dividerEnabled) {
                    // Child i of this layout is footer slot i, and only the slots that
                    // isSummaryColumn accepts get their text written.
                    val container: ViewGroup = summaryView.findViewById<LinearLayout>(R.id.scrolllayout)
                    for (i in 0 until container.childCount.coerceAtMost(count)) {
                        if (isSummaryColumn(i)) {
                            (container.getChildAt(i) as TextView).text = footer?.get(i)
                        }
                    }
                }
            }

            override fun bindRow(holder: GoodsTableAdapter.RowHolder, position: Int) {
                bindOrderRow(
                    holder, position,
                    showPrice
                )
            }
        }
        listView.setPadding(0, 0, 0, 0)
        listView.divider = ColorDrawable(0x88cccccc.toInt())
        // The density is truncated, so a density of 2.75 gives a divider 2 px high.
        listView.dividerHeight = resources.displayMetrics.density.toInt()
        adapter.bindListView(listView, dividerEnabled)
        bindAdapterTitles(adapter)
        return adapter
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun showFooterView() {
        // Stays landscape until onDestroyView puts the saved orientation back.
        if (originalOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        showActionView = true
        showSecAction = true
        actionResId = R.drawable.ic_baseline_settings_24
        showVane = true
        setPullRefreshEnable(false)

        // The search bar is removed; status filtering goes through the dialog in onSearchOpened.
        binding.root.removeView(searchBinding.root)
        binding.footerView.visibility = View.GONE

        // This must run before restoreState, which writes into choices and sets the lateinit
        // billStatus that loadOrders reads.
        choices = BooleanArray(statusNames.size)
        restoreState()

        bindAdapterTitles(adapter as GoodsTableAdapter)
        updateTotal(totals)
    }

    override fun loadOrders() {
        val parameters = listOf(
            132, pageSize, page, startDate, endDate,
            partnerId, staffId, billStatus, BaseApplication.getUserID()
        )
        dataCapture.query(wrapCallback { list, columns ->
            if (!StringUtils.isEmpty(list)) {
                // The page advances only when rows came back, so an empty page does not skip
                // ahead.
                page++
                adapter.setColumns(columns)
                adapter.addAll(list!!)
                // Sums each key's values over every loaded row, not just the new page, so the
                // totals cover all pages loaded so far.
                val stats = adapter.items.flatMap { it.entries }.groupBy({ it.key }, { it.value })
                    .mapValues { (_, values) -> values.fold(BigDecimal.ZERO) { sum, v -> sum + AppUtils.parse(v) } }
                totals.clear()
                stats?.forEach { (key, value) ->
                    totals[key] = AppUtils.parse(value)
                }
                updateTotal(totals)
            }
        }, parameters)
    }

    override fun refresh() {
        // Clears the totals and footer before the reload, so old sums do not stay on screen.
        totals.clear()
        updateTotal(totals)
        super.refresh()
    }

    /**
     * Fills one row. The first two visible columns go into the fixed titleColumn, and later ones
     * go into scrollLayout at position index − 2. Missing cells are created from the first scroll
     * cell as a template.
     */
    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindOrderRow(
        viewHolder: T, position: Int, canReview: Boolean
    ) {
        @Suppress("UNCHECKED_CAST")
        val row = adapter.getItem(position) as Map<String, String>?
            ?: return

        val header = viewHolder as GoodsTableAdapter.RowHolder
        val container = header.scrollLayout
        var templateColumn = container.getChildAt(0) as TextView
        // Every column gets a fifth of the screen width; a screen 1920 px wide gives 384 px
        // columns.
        val columnWidth = (adapter as GoodsTableAdapter).screenWidth / 5

        var index = 0
        for (visibleIndex in 0..titles.lastIndex) {
            if (!visibleColumns[visibleIndex]) {
                if (visibleIndex == titles.lastIndex)
                    break
                continue
            }
            val textView = if (index < 2) {
                header.titleColumn.getChildAt(index)
            } else {
                header.scrollLayout.getChildAt(index - 2)
            }
            val holder = textView as? TextView
                ?: adapter.addLimitTextView(header.scrollLayout, templateColumn)
            holder.visibility = View.VISIBLE
            // Money columns 9–13 need canReview. Profit columns 14–15 need both isCanViewCost and
            // canReview. Other columns show the raw text. Masked cells show "***".
            val showText = if (visibleIndex in 9..13 && canReview) {
                AppUtils.formatMoney(row[titles[visibleIndex]])
            } else if (visibleIndex !in 9..13) {
                if (visibleIndex in 14..15) {
                    if (isCanViewCost() && canReview) {
                        AppUtils.formatMoney(row[titles[visibleIndex]])
                    } else {
                        "***"
                    }
                } else {
                    row[titles[visibleIndex]]
                }
            } else {
                "***"
            }
            holder.text = showText
            ++index

            if (holder.width != columnWidth) {
                holder.width = columnWidth
            }

            if (visibleIndex == titles.lastIndex)
                break
        }

        // Hides the leftover scroll cells past the last one filled. With 6 visible columns, index
        // is 6, so scroll children from 4 up are hidden. With fewer than two visible columns the
        // range starts below zero, and getChildAt returns null there.
        for (i in index - 2..titles.lastIndex) {
            header.scrollLayout.getChildAt(i)?.visibility = View.GONE
        }

        return
    }

    override fun updateTotal(footers: Map<String, BigDecimal?>) {
        // Keys are footer slots, which are visible positions shifted left by the two fixed
        // columns.
        var footer: SparseArray<String?> = SparseArray()
        var visiblePos = 0
        titles.forEachIndexed { idx, key ->
            val value = footers[key]
            var str = ""
            // Only columns 7–15 get formatted text; all other visible columns get an empty string.
            if (idx in 7..8) {
                str = AppUtils.formatWithScale(value, StringUtils.SCALE)
            } else if (idx in 9..13) {
                str = AppUtils.formatMoney(value)
            } else if (idx in 14..15) {
                // The footer checks canReviewPrice here, while rows use the showPrice value passed
                // to bindOrderRow.
                if (canReviewPrice() && isCanViewCost()) {
                    str = AppUtils.formatMoney(value)
                } else {
                    str = "***"
                }
            }
            if (visibleColumns[idx]) {
                // The footer slot is the visible position minus two. The two fixed columns get no
                // footer cell.
                if (visiblePos > 1) {
                    footer.put(visiblePos - 2, str)
                }
                visiblePos++
            }
        }
        (adapter as GoodsTableAdapter).updateFooter(footer, titles.size - 2)
    }

    override fun openItem(index: Int) {
    }

    protected open fun isSummaryColumn(i: Int): Boolean {
        // Maps footer slot i back to title index i + 2; slot 5 gives 7, a quantity column.
        return i + 2 in 7..8
    }

    /**
     * Adds each row's quantity, amount and profit values, found by those words in the key, onto
     * the running totals without clearing them first. It is called from responseHandler.
     */
    protected open fun accumulateTotals(list: List<Map<String, String>>) {
        for (item in list) {
            for (pair in item.entries) {
                val key = pair.key
                if (!(key.contains("数量") || key.contains("金额") || key.contains("毛利"))) {
                    continue
                }
                val now = AppUtils.parse(totals[key])
                totals[key] = now + toBigDecimal((pair.value))
            }
        }
    }

    override fun onSearchOpened() {
        // A copy is passed, so a cancelled dialog leaves choices unchanged.
        DialogUtils.showMultiChoiceDialog(
            context,
            statusNames,
            choices.copyOf(), this::applyBillStatusChoice, true
        )
    }

    /**
     * Encodes one character per status in order; for example [true, false, true] gives "101". The
     * list is then refreshed with the new filter.
     */
    private fun applyBillStatusChoice(zs: BooleanArray, canceled: Boolean) {
        if (canceled) {
            return
        }
        for (i in zs.indices) {
            choices[i] = zs[i]
        }
        val sb = StringBuilder()
        for (i in choices.indices) {
            sb.append(if (choices[i]) "1" else "0")
        }
        billStatus = sb.toString()
        refresh()
    }

    override fun onActionViewClick() {
        // Shows the column titles in a two-column multi-choice dialog, again on a copy of the
        // flags.
        DialogUtils.showMultiChoiceDialogInColumns(
            context,
            titles, visibleColumns.copyOf(), this::applyColumnChoice, false, 2
        )
    }

    private fun applyColumnChoice(zs: BooleanArray, canceled: Boolean) {
        if (canceled) {
            return
        }
        for (i in zs.indices) {
            visibleColumns[i] = zs[i]
        }
        // The headers, footer and rows are rebuilt in turn so all three follow the new column
        // flags.
        bindAdapterTitles(adapter as GoodsTableAdapter)
        updateTotal(totals)
        adapter.notifyDataSetChanged()

    }

    /**
     * Allocated in showFooterView at the size of statusNames.
     */
    private lateinit var choices: BooleanArray
    private lateinit var billStatus: String
    private val statusNames by lazy {
        resources.getStringArray(R.array.cs_dd_track_status)
    }

    // 从参数恢复单据状态，从本地配置恢复显示列
    protected open fun restoreState() {
        // The default of 127 has its low seven bits set, so the first seven statuses are chosen.
        val inStatus = arguments?.getLong("status", 127L) ?: 127L
        var status = inStatus
        val sb = StringBuilder()
        var i = 0
        // Reads the bits lowest first. For example, 5 gives "101" and sets choices 0 and 2. The
        // string ends at the highest set bit, so it can be shorter than the status list.
        while (status > 0) {
            if ((status and 1) == 1L) {
                sb.append("1")
                choices[i] = true
            } else {
                sb.append("0")
            }

            status = status ushr 1
            i++
        }
        billStatus = sb.toString()

        var defaultFlags = (PrefsHelper.getPrivateSpValue(
            requireContext(), this::class.java.simpleName + "config", 0L
        ) as Number).toLong()
        // A value of 0 means nothing was saved, so the all-visible defaults stay.
        if (defaultFlags > 0L) {
            visibleColumns.fill(false)
            var i = 0
            while (defaultFlags > 0) {
                // Bits beyond the number of titles are ignored.
                if (i >= visibleColumns.size) {
                    break
                }
                visibleColumns[i] = (defaultFlags and 1L) == 1L
                defaultFlags = defaultFlags ushr 1
                i++
            }
        }
    }

    protected open fun bindAdapterTitles(adapter: GoodsTableAdapter) {
        // Titles ending in 率 get a "(%)" suffix and 备注 is shown as 附加说明; all others stay as they
        // are.
        adapter.setHeaderTitles(titles.filterIndexed { i, columnName -> visibleColumns[i] }
            .map { columnName ->
                if (columnName.endsWith("率")) {
                    "$columnName(%)"
                } else if (columnName == "备注") {
                    "附加说明"
                } else {
                    columnName
                }
            }.toTypedArray())
    }

    /**
     * An empty response throws with a message saying no entries matched. Otherwise its rows are
     * added into totals and the response is passed on unchanged.
     */
    val responseHandler: (SqlDataResponse) -> SqlDataResponse = {
        if (it.isEmpty()) {
            throw IllegalStateException("没有找到符合条件的条目数据")
        }

        accumulateTotals(it.toMapList())

        it
    }
}
