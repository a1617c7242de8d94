/*
 * Shows a paged, horizontally scrolling table of bill rows with footer totals, filtered by bill
 * type and an optional red-flush status. loadOrders sends the current filters as positional
 * parameters and appends each page. The server's last row holds the totals, which feed
 * updateTotal. Two dialogs drive refreshes: onSearchOpened edits the bill-type flags and red-flush
 * flag, and onActionViewClick edits visibleColumns in place. The rows, header and footer all read
 * the same visibleColumns array, and the first two visible columns always go to the fixed title
 * column.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.util.DialogUtils
import app.util.StringUtils
import app.util.formatMoney
import app.util.formatNumber
import app.util.parse
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal

//统计分析
class BillStatisticFragment2 : BaseBillFragment2() {
    /**
     * Set from the fifth dialog choice; it switches the status filter sent by loadOrders between
     * "-2,-1,0" and "0".
     */
    private var showRedFlush = false
    private val billTypeNames = arrayOf("进货单", "进货退货单", "进货换货单", "受托结算单", "显示红冲")
    /**
     * The first four flags match the bill types in billTypeNames and start checked; the fifth is
     * the red-flush toggle and starts unchecked.
     */
    private var billTypeChecked = BooleanArray(5) { it < 4 }
    /**
     * Comma-joined codes of the checked bill types, sent as a query parameter; for example, the
     * first and third types checked give "code1,code3".
     */
    private var billTypeSummary = ""

    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        titles = arrayOf("单据日期", "单据编号", "商品编码", "商品名称",
            "单价", "数量", "单据数量", "折后金额",
            "往来单位名称", "仓库名称", "货位名称", "往来单位编码", "商品基本单位", "单位数量", "换算比率", "单据摘要",
            "单据备注", "单据单位", "商品规格", "商品型号", "商品备注", "仓库编码"
        )
        // Only columns 0 to 11 start visible.
        visibleColumns = BooleanArray(titles.size) { it <= 11 }
    }

    override fun showFooterView() {
        super.showFooterView()
        showActionView = true
        showSecAction = true
        actionResId = R.drawable.ic_baseline_settings_24
        secActionResId = R.drawable.ic_baseline_filter_alt_24
        // Falls back to the current defaults; arraycopy then needs at least four flags in the
        // array.
        val billTypes = arguments?.getBooleanArray("billTypes")
            ?: billTypeChecked.take(4).toBooleanArray()
        System.arraycopy(billTypes, 0, billTypeChecked, 0, 4)
        val summary = StringBuilder()
        for (i in billTypes.indices) {
            if (billTypes[i]) {
                summary.append(StringUtils.billTypeCodes()[billTypeNames[i]]).append(',')
            }
        }
        // Drops the trailing comma; this relies on at least one type being checked, because an
        // empty builder has no last index.
        summary.deleteCharAt(summary.lastIndex)
        billTypeSummary = summary.toString()
    }

    // 单据查询
    override fun loadOrders() {
        dataCapture.request(
            newDataCallback({ rows, _ ->
                // the last row carries the column totals
                val sum = rows.removeAt(rows.lastIndex)
                for ((key, value) in sum) {
                    totals[key] = parse(value)
                }
                adapter.addAll(rows)
                updateTotal(totals)
                // Advanced only on success, so a failed request retries the same page.
                page++
            }),
            listOf(
                193,
                pageSize,
                page,
                startDate,
                endDate,
                staffId,
                goodsId,
                stockId,
                departId,
                0,
                0,
                partnerId,
                0,
                0,
                billTypeSummary,
                (if (showRedFlush) "-2,-1,0" else "0"),
                BaseApplication.getUserID()
            )
        )
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindOrderRow(
        holder: T,
        position: Int,
        refresh: Boolean
    ) {
        val h = holder as BasicStatisticAdapter.RowHolder
        val item = adapter.getItem(position) ?: return
        val baseLayout = (h.scrollLayout.getChildAt(0) as TextView)
        // Each cell is one fifth of the screen wide, so five columns fill the width.
        val width = ((adapter as BasicStatisticAdapter).screenWidth / 5)
        var viewIndex = 0
        for (i in titles.indices) {
            if (!visibleColumns[i]) continue
            // Visible columns fill title slots 0 and 1 first, then scroll slots from 0; for
            // example, visible columns 0, 1, 2 and 5 map to title 0, title 1, scroll 0 and scroll
            // 1.
            val v = if (viewIndex < 2) h.titleColumn.getChildAt(viewIndex)
            else h.scrollLayout.getChildAt(viewIndex - 2)
            // Missing cells are created with the first scroll cell as template.
            val view = ((v as? TextView) ?: adapter.addLimitTextView(h.scrollLayout, baseLayout))
            ++viewIndex
            view.visibility = View.VISIBLE
            view.text = when (i) {
                //单价需要查看权限
                4 -> if (isCanViewCost) item[titles[i]].formatNumber(StringUtils.priceScale) else "***"
                5, 6 -> item[titles[i]].formatNumber(StringUtils.quantityScale)
                //金额需要查看权限
                7 -> if (isCanViewCost) item[titles[i]].formatMoney() else "***"
                else -> item[titles[i]]
            }
            if (view.width != width) {
                view.width = width
            }
        }
        // Hides scroll cells left over from an earlier binding with more visible columns;
        // getChildAt returns null past the end, so the range may overrun safely.
        for (i in viewIndex - 2..titles.lastIndex) {
            h.scrollLayout.getChildAt(i)?.visibility = View.GONE
        }
    }

    override fun updateTotal(totals: Map<String, BigDecimal>) {
        // The footer covers only the scroll area, so the two title columns are excluded.
        val len = visibleColumns.count { it } - 2
        val footer = SparseArray<String>(len)
        var index = 0
        for (i in visibleColumns.indices) {
            if (!visibleColumns[i]) continue
            if (index >= 2) {
                // Only quantity columns 5 and 6 and amount column 7 get totals; other columns get
                // an empty cell.
                footer.put(index - 2, when (i) {
                    //数量
                    5, 6 -> totals[titles[i]].formatNumber(StringUtils.quantityScale)
                    //金额
                    7 -> if (isCanViewCost) totals[titles[i]].formatMoney() else "***"
                    else -> ""
                })
            }
            ++index
        }
        (adapter as BasicStatisticAdapter).updateFooter(footer, len)
    }

    override fun bindAdapterTitles(adapter: BasicStatisticAdapter) {
        adapter.setHeaderTitles(titles.filterIndexed { index, _ -> visibleColumns[index] }.toTypedArray())
    }

    override fun onSearchOpened() {
        // A copy is passed so that a cancel leaves billTypeChecked unchanged.
        DialogUtils.showMultiChoiceDialog(context, billTypeNames, billTypeChecked.copyOf(), { selection, cancelled ->
            if (!cancelled) {
                billTypeChecked = selection.copyOf()
                val summary = StringBuilder()
                // Only the first four choices become type codes; the fifth is the red-flush flag.
                for (x in selection.take(4).withIndex()) {
                    if (x.value) summary.append(StringUtils.billTypeCodes()[billTypeNames[x.index]])
                        .append(',')
                }
                if (summary.isNotEmpty()) {
                    summary.deleteCharAt(summary.lastIndex)
                    billTypeChecked = selection.copyOf()
                } else {
                    // With nothing checked, the stored flags revert to all four checked while
                    // billTypeSummary stays empty.
                    billTypeChecked.fill(true, 0, 4)
                }
                billTypeSummary = summary.toString()
                showRedFlush = selection[4]
                refresh()
            }
        }, true)
    }

    override fun onActionViewClick() {
        DialogUtils.showCheckDialog(
            context,
            titles,
            visibleColumns.copyOf(),
            { chosen, cancelled ->
                if (!cancelled) {
                    // The array is copied into in place, so the header, footer and rows below all
                    // see the new flags.
                    chosen.forEachIndexed { index, b -> visibleColumns[index] = b }
                    bindAdapterTitles(adapter as BasicStatisticAdapter)
                    updateTotal(totals)
                    adapter.notifyDataSetChanged()
                }
            },
            false,
            2
        )
    }
}
