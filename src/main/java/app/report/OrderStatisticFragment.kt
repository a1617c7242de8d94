/*
 * Shows settlement bills as a table with a fixed two-cell title column and a horizontally
 * scrolling body, where only the columns flagged in visibleColumns are drawn. loadOrders sends a
 * positional argument list to dataCapture; each page's last row is split off into totals, which
 * feeds the footer through updateTotal. Amount columns are formatted, or masked as "***" when
 * viewing amounts is not permitted. The two dialogs edit copies of statusFilter and visibleColumns
 * and apply them only when confirmed: a new status filter reloads the data, a new column set
 * redraws headers, footer and rows.
 */
package app.report

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter
import app.order.toBigDecimal
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.StringUtils
import app.util.formatMoney
import app.util.formatWithScale
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal

class OrderStatisticFragment : BillStatisticFragment() {

    /**
     * Read from the "settleid" argument and sent with every page request; stays 0 when the
     * argument is absent.
     */
    private var settleId = 0
    private var canViewOthers = false
    /**
     * Indexes into titles of the four amount columns, which get money formatting and masking in
     * both rows and footer.
     */
    private val amountColumns = 10..13
    /**
     * One flag per status choice in onSearchOpened, all selected at first; each is sent to the
     * loader as 1 or 0.
     */
    private var statusFilter = BooleanArray(3) { true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "往来单位",
            "单据日期",
            "单据编号",
            "单据类型",
            "经手人",
            "部门",
            "数量",
            "结算次数",
            "结算状态",
            "结算方式",
            "金额",
            "结算金额",
            "未结算金额",
            "优惠金额",
            "结算单位",
            "单据摘要",
            "附加说明",
            "对账状态",
            "结算单位编码",
            "结算单位速记码",
            "结算单位别名",
            "结算单位所属地区",
            "结算单位单位税号",
            "结算单位开户账号",
            "结算单位对口联系人",
            "结算单位联系人",
            "结算单位电子邮件",
            "结算单位移动电话",
            "结算单位联系电话",
            "结算单位传真",
            "结算单位邮政编码",
            "结算单位地址",
            "往来单位编码",
            "往来单位速记码",
            "往来单位别名",
            "往来单位所属地区",
            "往来单位单位税号",
            "往来单位开户账号",
            "往来单位对口联系人",
            "往来单位联系人",
            "往来单位电子邮件",
            "往来单位移动电话",
            "往来单位联系电话",
            "往来单位传真",
            "往来单位邮政编码",
            "往来单位地址"
        )
        // Only the first 18 titles, indices 0 to 17, start visible.
        visibleColumns = BooleanArray(titles.size) { it < 18 }
        ConfigLoader(this, "ordergoods")
            .loadWithCallback {
                if (it["查看他人过账单据"] as Boolean) canViewOthers = true
            }
    }

    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        // Set after super so it replaces any value the base class read.
        orderTypeId = 1
        settleId = arguments.getInt("settleid")
    }

    override fun loadOrders() {
        // The server reads these by position, so the order of the entries must not change.
        // Example: statusFilter [true, false, true] appends 1, 0, 1 before the trailing 1 and the
        // user id.
        mutableListOf<Any?>(
                177,
                pageSize,
                page,
                startDate,
                endDate,
                partnerId,
                settleId,
                staffId,
                0,
                billState,
                auditStatus,
                orderNo,
                notes,
                additional,
            ).plus(statusFilter.asList().map { if (it) 1 else 0 })
            .plus(1)
            .plus(BaseApplication.getUserID())
            .let { args ->
                dataCapture.load(
                    paginate { list, _ ->
                        // the last row carries the column totals
                        list.removeAt(list.lastIndex)
                            .entries
                            .forEach { totals[it.key] = it.value.toBigDecimal() }
                        // Each page's totals row replaces the matching keys in totals before the
                        // remaining rows are appended and page advances.
                        adapter.addAll(list)
                        page++
                        updateTotal(totals)
                    }, args
                )
            }
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindOrderRow(
        viewHolder: T,
        position: Int,
        viewPermission: Boolean
    ) {
        val item: Map<String, String> = this.adapter.getItem(position) ?: return
        val holder = viewHolder as GoodsTableAdapter.RowHolder
        // The first scroll child is handed to addLimitTextView when a row has too few cells for
        // the visible columns.
        val emptyText = holder.scrollLayout.getChildAt(0) as TextView
        // Every cell gets a fifth of the screen width; the width is set only when it differs.
        val width = (adapter as GoodsTableAdapter).run { screenWidth / 5 }
        var col = 0
        // col counts visible columns only. The first two go to titleColumn children 0 and 1, and
        // later ones go to scrollLayout child col - 2.
        for (idx in 0..titles.lastIndex) {
            if (visibleColumns[idx]) {
                // the first two visible columns sit in the fixed title column
                val textView =
                    (if (col < 2)
                        holder.titleColumn.getChildAt(col)
                    else
                        holder.scrollLayout.getChildAt(col - 2)) as? TextView
                        ?: adapter.addLimitTextView(holder.scrollLayout, emptyText)
                textView.visibility = View.VISIBLE
                if (idx in amountColumns) {
                    // Amount cells use SCALE_A when permitted and "***" otherwise.
                    textView.text = if (viewPermission)
                        item[titles[idx]].formatWithScale(StringUtils.SCALE_A)
                    else
                        "***"
                } else {
                    textView.text = item[titles[idx]]
                }
                col++
                if (textView.width != width) textView.width = width
            }
        }
        (col - 2..titles.lastIndex).map { holder.scrollLayout.getChildAt(it) }
            .forEach { it?.visibility = View.GONE }
    }

    override fun updateTotal(total: Map<String, BigDecimal?>) {
        // Footer cells line up with the scroll cells, so the two title-column positions are left
        // out.
        val count = visibleColumns.count { it } - 2
        val views = SparseArray<String>(count)
        var jdx = 0
        visibleColumns.forEachIndexed { idx, show ->
            if (show) {
                if (jdx >= 2) {
                    // Keys are scroll positions, not title indexes. Example: with columns 0 to 17
                    // visible, title 10 is at jdx 10 and lands at key 8. Only amount columns and
                    // column 6 show a value; all other cells are blank.
                    views.put(
                        jdx - 2,
                        if (idx in amountColumns)
                            if (isCanViewAmount())
                                total[titles[idx]].formatMoney()
                            else
                                "***"
                        else if (idx == 6)
                            total[titles[idx]].formatWithScale(StringUtils.SCALE_B)
                        else
                            ""
                    )
                }
                jdx++
            }
        }
        (adapter as GoodsTableAdapter).updateFooter(views, count)
    }

    override fun bindAdapterTitles(adapter: GoodsTableAdapter) {
        // Headers keep the order of titles, so they line up with the cells drawn in bindOrderRow.
        adapter.setHeaderTitles(titles.filterIndexed { idx, _ -> visibleColumns[idx] }.toTypedArray())
    }

    /**
     * Tapping a row does nothing here.
     */
    override fun openItem(position: Int) {}

    override fun isSummaryColumn(idx: Int) = idx == 4

    override fun onSearchOpened() {
        DialogUtils.showMultiChoice(
            context,
            arrayOf("已对账", "部分对账", "未对账"),
            statusFilter.copyOf(),
            { selected, canceled ->
                if (!canceled) {
                    // The dialog edited a copy, so the current filter changes only on
                    // confirmation, and refresh reloads with the new flags.
                    statusFilter = selected
                    refresh()
                }
            },
            true
        )
    }

    override fun onActionViewClick() {
        DialogUtils.showMultiChoiceColumns(
            context,
            titles,
            visibleColumns.copyOf(),
            { selected, canceled ->
                if (!canceled) {
                    // Copies the choice into the existing array instead of replacing it. Headers,
                    // footer and rows are then rebuilt because they all depend on the visible set.
                    selected.copyInto(visibleColumns)
                    bindAdapterTitles((adapter as GoodsTableAdapter))
                    updateTotal(totals)
                    adapter.notifyDataSetChanged()
                }
            },
            false,
            2
        )
    }

}
