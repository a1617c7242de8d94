/*
 * Shows a paged table of settlement partners, with 36 columns: indexes 2 to 21 hold amounts and
 * the rest hold codes and contact details. loadOrders sends request 173 with the current filters,
 * adds every returned row except the last one, and parses that last row into totals for the
 * footer. bindViewHolder and updateTotal both walk visibleColumns in title order. The first two
 * visible columns go to the frozen title column and later ones go to the scrolling area. The
 * search dialog reloads from page 1, while the column picker only rebinds the header, footer and
 * rows.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.order.toBigDecimal
import app.util.AppUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal

class FinanceStatisticActivity : BaseBillFragment2() {
    /**
     * Sent to the loader as 0 or 1. It is not read from the arguments, so it stays 0 until the
     * search dialog changes it.
     */
    private var showDisabled: Int = 0
    private var showZero: Int = 0
    private var dateType: Int = 0
    private var targetType: Int = 0
    private var title: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "结算单位编码",
            "结算单位名称",
            "期前预收款",
            "期前预付款",
            "期前应收款",
            "期前应付款",
            "本期应收款",
            "本期已收款",
            "本期已付款",
            "本期应付款",
            "本期预收款",
            "本期预付款",
            "期末应收款",
            "期末应付款",
            "期末预收款",
            "期末预付款",
            "期前应收预收合计",
            "期前应付预付合计",
            "本期应收预收合计",
            "本期应付预付合计",
            "期末应收预收合计",
            "期末应付预付合计",
            "编码",
            "速记码",
            "别名",
            "所属地区",
            "单位税号",
            "开户账号",
            "对口联系人",
            "联系人",
            "电子邮件",
            "移动电话",
            "联系电话",
            "传真",
            "邮政编码",
            "地址"
        )
        val size = titles.size
        // Only indexes 0 to 21 start visible, which gives 20 footer slots after the two frozen
        // columns. Columns from 22 on appear only when picked in the column picker.
        visibleColumns = BooleanArray(size) { it < 22 }
    }

    override fun readArguments(args: Bundle) {
        super.readArguments(args)
        showZero = args.getInt("showZero", 1)
        // The arguments are zero-based and the request takes one more, so a dateType argument of 0
        // is sent as 1; targetType works the same way.
        dateType = args.getInt("dateType", 0) + 1
        targetType = args.getInt("targetType", 0) + 1
    }

    override fun showFooterView() {
        super.showFooterView()
        showSecAction = true
        showVane = false
    }

    override fun loadOrders() {
        // The request values are positional, so their order in the list decides what each value
        // means.
        dataLoader.load(createCallback { orders, total ->
            // 最后一条是合计行
            val list = orders.removeAt(orders.lastIndex).entries
            // totals is shared with updateTotal and accumulateTotals. Each key from the summary
            // row replaces the earlier value instead of being added to it.
            val map = totals
            for ((key, value) in list) {
                val bigDecimal = AppUtils.parse(value)
                map[key] = bigDecimal
            }
            adapter.addAll(orders)
            updateTotal(map)
            // page advances only after a successful load, so the next call asks for the following
            // page.
            page++
        }, listOf(
            173,
            pageSize,
            page,
            startDate,
            endDate,
            partnerId,
            staffId,
            "-1",
            showDisabled,
            targetType,
            dateType,
            1,
            showZero,
            BaseApplication.getUserID(),
            0,
            0,
            branchId
        ))
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindViewHolder(
        viewHolder: T,
        i: Int,
        canViewAmount: Boolean
    ) {
        // A missing row skips the bind.
        val item = adapter.getItem(i) as Map<String, String>? ?: return
        viewHolder as BasicStatisticAdapter.RowHolder
        // The first scroll cell is the template that addLimitTextView copies when a row needs more
        // cells.
        val childAt = viewHolder.scrollLayout.getChildAt(0) as TextView
        val goodsTableAdapter = adapter as BasicStatisticAdapter
        val width = goodsTableAdapter.columnWidth
        var index = 0
        for ((j, column) in titles.withIndex()) {
            if (!visibleColumns[j]) {
                if (j == titles.lastIndex) break else continue
            }
            // index counts only visible columns. For example, with the default set, title 5 is
            // visible position 5 and maps to scroll child 3.
            val target = if (index < 2) {
                viewHolder.titleColumn.getChildAt(index)
            } else {
                viewHolder.scrollLayout.getChildAt(index - 2)
            } as? TextView
            // Creating cells on demand lets a row grow when the column picker enables more
            // columns.
            val textView: TextView = target ?: adapter.addLimitTextView(viewHolder.scrollLayout, childAt)
            textView.visibility = View.VISIBLE
            // Amount columns are formatted as money, or masked as *** without permission. Other
            // columns show their raw value, which may be null.
            val text = when (j) {
                in 2..21 -> if (canViewAmount) {
                    AppUtils.formatMoney(item[titles[j]])
                } else {
                    "***"
                }

                else -> item[titles[j]]
            }
            textView.text = text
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
        // The two frozen columns have no footer cell, so 22 visible columns give 20 slots.
        val columnCount = visibleColumns.count { it } - 2
        val sparseArray = SparseArray<String>(columnCount)
        var j = 0
        visibleColumns.forEachIndexed { index, b ->
            if (!b) return@forEachIndexed
            // j counts visible columns and the first two are skipped. After the increment, the
            // third visible column has j = 3 and fills slot 0.
            if (j++ < 2) return@forEachIndexed
            val value = when (index) {
                in 2..21 -> if (isCanViewAmount) {
                    AppUtils.formatMoney(map[titles[index]])
                } else {
                    "***"
                }

                else -> ""
            }
            sparseArray.put(j - 3, value)
        }
        (adapter as BasicStatisticAdapter).updateFooter(sparseArray, columnCount)
    }

    /**
     * Adds each row's values onto totals key by key. A key not seen yet starts from whatever
     * AppUtils.parse returns for a missing entry.
     */
    override fun accumulateTotals(orders: List<Map<String, String>>) {
        val map = totals
        for (order in orders) {
            for ((k, v) in order) {
                val bigDecimal = AppUtils.parse(map[k])
                val newValue = bigDecimal.add(v.toBigDecimal())
                map[k] = newValue
            }
        }
    }

    override fun bindAdapterTitles(adapter: BasicStatisticAdapter) {
        // The header keeps only the checked titles, in title order, which matches the cell order
        // used by bindViewHolder.
        adapter.headerTitles = titles.filterIndexed { index, _ -> visibleColumns[index] }.toTypedArray()
    }

    override fun onSearchOpened() {
        val options = arrayOf("显示停用", "显示期末余额为零的往来单位")
        DialogUtils.showMultiChoice(
            context,
            options,
            arrayOf(showDisabled, showZero).map { it == 1 }.toBooleanArray(),
            { checked, cancelled ->
                if (!cancelled) {
                    // checked[0] and checked[1] follow the order of options.
                    showDisabled = if (checked[0]) 1 else 0
                    showZero = if (checked[1]) 1 else 0
                    // Clearing the adapter and resetting page to 1 restarts paging with the new
                    // filters instead of appending to the old rows.
                    adapter.clear()
                    page = 1
                    loadOrders()
                }
            },
            true
        )
    }

    override fun onActionViewClick() {
        // choose visible columns
        DialogUtils.showCheckList(context, titles, visibleColumns.copyOf(), { checks, cancel ->
            if (!cancel) {
                // The dialog edited a copy, so visibleColumns changes only after confirmation.
                // Header, footer and rows are then rebuilt from the new set.
                System.arraycopy(checks, 0, visibleColumns, 0, checks.size)
                bindAdapterTitles(adapter as BasicStatisticAdapter)
                updateTotal(totals)
                adapter.notifyDataSetChanged()
            }
        }, false, 2)
    }
}
