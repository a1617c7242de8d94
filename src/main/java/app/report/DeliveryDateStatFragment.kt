/*
 * Shows a paged table of documents whose delivery date is checked against a user-chosen day count,
 * with user-selectable columns and a totals footer. Each loadOrders call fetches one page: the
 * server's last row holds totals, and the remaining rows are appended. bindOrderRow and
 * itemFillChild lay each row out from titles and visibleColumns. updateTotal and bindAdapterTitles
 * rebuild the footer and header from the same flags. The day count is read from user preferences
 * in onCreate and written back in onDestroyView.
 */
package app.report

import android.os.Bundle
import android.text.InputType
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import app.adapter.BaseListAdapter as TreeAdapter
import app.util.StringUtils.DEFAULT_SCALE
import app.util.AppUtils
import app.util.DialogUtils
import app.util.PrefsHelper

import com.fensatra.t1fxzyb.activity.BaseApplication

import java.math.BigDecimal

class DeliveryDateStatFragment : BaseBillFragment2() {
    /**
     * Kept as a string because it is sent as a request parameter and stored in preferences
     * unchanged.
     */
    private var days = "5" // 天数
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "单据日期",
            "单据类型",
            "单据编号",
            "单据状态",
            "往来单位",
            "出库仓库",
            "经手人",
            "订单数量",
            "订单金额",
            "交货日期",
            "执行情况",
            "超期天数",
            "部门",
            "制单人",
            "审核人",
            "单据摘要",
            "地区",
            "备注"
        )
        // Indexes 0 to 11 start visible and 12 to 17 start hidden.
        visibleColumns = BooleanArray(titles.size) {
            it <= 11
        }
        days = PrefsHelper.getUserPreferences(requireContext()).getString("DeliveryDate", "5")!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Persisting here lets the next onCreate restore the last accepted day count.
        PrefsHelper.putUserValue(requireContext(), "DeliveryDate", days)
    }

    override fun showFooterView() {
        super.showFooterView()
        // This is set after super, so it stays false whatever the base class assigned.
        showVane = false
    }

    override fun loadOrders() {
        // The parameter list carries the current page and day count. page is incremented after
        // each successful load, and onDaysEntered resets it to 1 before reloading.
        dataCapture.load(
            createCallback({ res, columns ->
                adapter.setColumns(columns)
                //最后一行是汇总数据
                val map = res.removeAt(res.lastIndex)
                // Each total is converted to BigDecimal and stored under its column title, and the
                // footer reads it by that title.
                for ((k, v) in map) {
                    totals[k] = AppUtils.toBigDecimal(v)
                }
                adapter.addAll(res.toMutableList())
                page++
                updateTotal(totals)
            }),
            listOf(184, 20, page, days, 0, "", BaseApplication.getUserID(), 0)
        )
    }

    override fun <T : TreeAdapter<Map<String, String>>.ViewHolder> bindOrderRow(
        holder: T,
        position: Int,
        showPrice: Boolean
    ) {
        val viewHolder = holder as BasicStatisticAdapter.RowHolder
        val data = adapter.getItem(position) ?: return
        itemFillChild(viewHolder.scrollLayout, viewHolder.titleColumn, data, showPrice)
    }

    /**填充底部汇总信息*/
    override fun updateTotal(totals: Map<String, BigDecimal>) {
        //显示的列数
        val cols = visibleColumns.count { it }
        val out = SparseArray<String>(cols - 2)
        // idx is the title position and the accumulator counts visible columns. With the default
        // flags, title 7 is the eighth visible column, so its total goes to footer slot 7 - 2 = 5.
        // Hidden columns do not advance the count.
        visibleColumns.foldIndexed(0) { idx, index, b ->
            if (!b) return@foldIndexed index  //未选中
            if (index < 2) return@foldIndexed index + 1 //前两列不显示汇总
            out.put(index - 2, when (idx) {
                // Only titles 7 and 8 get totals. Amounts are masked when the user may not view
                // them.
                7 -> AppUtils.formatWithScale(totals[titles[idx]], DEFAULT_SCALE)
                8 -> if (isCanViewAmount) AppUtils.formatMoney(totals[titles[idx]]) else "***"
                else -> ""
            })
            return@foldIndexed index + 1
        }
        (adapter as BasicStatisticAdapter).updateFooter(out, cols - 2)
    }

    private fun itemFillChild(
        dataColumn: ViewGroup,
        titleColumn: LinearLayout,
        data: Map<String, String?>,
        showPrice: Boolean
    ) {
        val tableView = dataColumn.getChildAt(0) as TextView
        // Each cell is one fifth of the screen wide, so about five data columns show at once
        // beside the two fixed ones.
        val width = (adapter as BasicStatisticAdapter).screenWidth / 5

        var childCount = 0
        titles.forEachIndexed { index, it ->
            if (!visibleColumns[index]) return@forEachIndexed

            // The first two visible columns fill the fixed title column, and later ones map to
            // data cell childCount - 2.
            var fillView =
                (if (childCount < 2) titleColumn.getChildAt(childCount) else dataColumn.getChildAt(
                    childCount - 2
                )) as? TextView
            // Cells are created on demand when more columns are visible than the row already
            // holds.
            if (fillView == null) {
                //添加新View
                fillView = adapter.addLimitTextView(dataColumn, tableView)
            }
            //下标计数+1
            childCount++

            //设置为可见
            if (fillView.visibility != View.VISIBLE) fillView.visibility =
                View.VISIBLE

            fillView.text = when (index) {
                7 -> AppUtils.formatWithScale(data[titles[index]], DEFAULT_SCALE)
                8 -> if (showPrice) AppUtils.formatMoney(data[titles[index]]) else "***"
                else -> data[titles[index]]
            }

            //控制方法：固定前两列，其它按五列五列
            if (fillView.width != width) fillView.width = width
        }

        //隐藏剩下没有用到的
        ((childCount - 2)..titles.lastIndex).map {
            // With 12 visible columns, childCount ends at 12, so data cells 10 to 17 are hidden.
            // Indexes past the last child return null and are skipped.
            dataColumn.getChildAt(it)
        }.forEach { it?.visibility = View.GONE }
    }

    /**绑定标题*/
    override fun bindAdapterTitles(adapter: BasicStatisticAdapter) {  //显示标题
        // Header titles keep the order of titles, minus hidden columns.
        val vtitles = titles.foldIndexed(ArrayList<String>()) { idx, out, title ->
            if (visibleColumns[idx]) out.add(title)
            out
        }.toTypedArray()
        adapter.setHeaderTitles(vtitles)
    }

    override fun onSearchReset() {

    }

    override fun onSearchOpened() {
        // The dialog edits a copy, so visibleColumns changes only when onColumnsChosen applies the
        // result.
        DialogUtils.showMultiChoiceDialog(
            context,
            titles,
            visibleColumns.copyOf(),
            { which: BooleanArray?, other: Boolean ->
                onColumnsChosen(
                    which!!,
                    other
                )
            },
            false,
            2
        )
    }

    private fun onColumnsChosen(which: BooleanArray, other: Boolean) {
        if (!other) {
            which.forEachIndexed { index, b ->
                visibleColumns[index] = b
            }
            // Header, footer and rows are all refreshed, because each depends on visibleColumns.
            bindAdapterTitles(adapter as BasicStatisticAdapter)
            updateTotal(totals)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onActionViewClick() { //输入天数
        DialogUtils.showInputDialog(
            context,
            "请录入天数",
            days,
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED,
            true
        ) { v, other -> onDaysEntered(v, other) }
    }

    private fun onDaysEntered(value: String, other: Boolean) {
        if (!other) {
            // Non-numeric or out-of-range input shows a message and leaves days and the loaded
            // data unchanged.
            if (AppUtils.toInt(value) !in 1..365) {
                DialogUtils.showMessage(context, "请录入大于0小于365的天数")
                return
            }
            days = value
            // Rows are cleared and paging restarts from 1, so results for the old day count are
            // not mixed with the new ones.
            adapter.clear()
            page = 1
            loadOrders()
        }
    }
}
