/*
 * Lists expense and income bills in a column table. onSearchOpened lets the user pick which of the
 * two detail classes to request and then reloads. loadOrders fetches a page, moves its final
 * totals row into totals and appends the other rows. The first two visible columns are drawn in a
 * fixed area and the rest in a scrolling area, with the footer built over the same scroll
 * positions. Amount columns show "***" when amounts may not be shown.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.api.FormRequestBody
import app.order.toBigDecimal
import app.util.DecimalType
import app.util.DialogUtils
import app.util.formatDecimal
import app.util.formatMoney
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal

//财务-费用和收入类统计
class StatisticActivity : BaseBillFragment2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "单据日期", "单据编号", "单据类型", "标记", "账户名称",
            "金额增加", "金额减少", "合计金额", "摘要", "附加说明",
            "经手人", "审核人", "制单人", "单位名称", "数量", "成交金额"
        )
        // visibleColumns is indexed like titles, and all later column loops depend on that.
        visibleColumns = BooleanArray(titles.size) { true }
    }

    //显示合计等视图
    override fun showFooterView() {
        super.showFooterView()
        showSecAction = true
    }

    override fun loadOrders() {
        val options = detailOptions
        // Both options on gives "45,23", expense only gives "45,", income only gives "23" and
        // neither gives an empty string.
        val cls = (if (options[0]) "45," else "") + if (options[1]) "23" else ""
        dataCapture.getBillList(
            cmd = 175, body = FormRequestBody(
                pageSize, page, startDate, endDate, 1, cls, 0, partnerId, BaseApplication.getUserID()
            )
        ).map(responseHandler).subscribe(lifecycle, { response ->
            val data = response.toMapList().toMutableList<Map<String, String>>()
            // Each page's last row is taken to be the totals row and is never shown as data.
            val lastItem = data.removeAt(data.lastIndex)//删除最后一样总计行
            //更新合计数据
            lastItem.forEach { (key, value) -> totals[key] = value.toBigDecimal() }
            // The page counter only advances after a successful load.
            page++
            adapter.columns = response.keywords
            adapter.addAll(data)
            updateTotal(totals)
        }, {
            // Both refresh and load-more indicators are stopped before showing the error, as on
            // normal completion.
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
            DialogUtils.showError(context, it)
        }) {
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        }
    }

    //绑定数据
    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindViewHolder(holder: T, position: Int, showAmount: Boolean) {
        val entry = adapter.getItem(position) ?: return
        val rowHolder = holder as BasicStatisticAdapter.RowHolder
        val template = rowHolder.scrollLayout.getChildAt(0) as TextView
        // Every cell is forced to a fifth of the screen width.
        val avgWidth = (adapter as BasicStatisticAdapter).screenWidth / 5
        var scrollIndex = 0
        //遍历所有可见的列，将列值填入对应的TextView中，前两列在固定区域
        for (index in titles.indices) {
            if (visibleColumns[index]) {
                // Visible columns 0 and 1 go to titleColumn children 0 and 1, and visible column 2
                // maps to scrollLayout child 0.
                val view = if (scrollIndex < 2) {
                    rowHolder.titleColumn.getChildAt(scrollIndex)
                } else {
                    rowHolder.scrollLayout.getChildAt(scrollIndex - 2)
                }
                // Missing scroll cells are created from the first scroll child as template.
                val tv = view as? TextView ?: adapter.addLimitTextView(rowHolder.scrollLayout, template)
                tv.visibility = View.VISIBLE
                // Indexes 5, 6, 7 and 15 are the amount columns and 14 is the quantity column.
                tv.text = when (index) {
                    in (5..7) + 15 -> if (showAmount) {
                        entry[titles[index]].formatMoney()
                    } else {
                        "***"
                    }

                    14 -> entry[titles[index]].formatDecimal(DecimalType.QUANTITY)
                    else -> entry[titles[index]]
                }
                scrollIndex++

                if (tv.width != avgWidth) tv.width = avgWidth
            }
        }
        (scrollIndex - 2..titles.lastIndex).map {
            rowHolder.scrollLayout.getChildAt(it)
        }.forEach {
            it?.visibility = View.GONE
        }
    }

    /**
     * True only for column 12.
     */
    override fun isSummaryColumn(column: Int) = (column + 2) in listOf(14)

    override fun updateTotal(data: Map<String, BigDecimal>) {
        // The two fixed columns get no footer cells.
        val footerSize = visibleColumns.count { it } - 2
        val sparse = SparseArray<String>(footerSize)
        var visibleIndex = 0
        visibleColumns.forEachIndexed { index, visible ->
            if (visible) {
                // Keys are scroll positions, matching bindViewHolder's scrollIndex - 2.
                if (visibleIndex >= 2) {
                    sparse.put(visibleIndex - 2, when (index) {
                        in (5..7) + 15 -> if (canViewAmount()) data[titles[index]].formatMoney() else "***"
                        14 -> data[titles[index]].formatDecimal(DecimalType.QUANTITY)
                        else -> ""
                    })
                }
                visibleIndex++
            }
        }
        (adapter as BasicStatisticAdapter).updateFooter(sparse, footerSize)
    }

    override fun bindAdapterTitles(adapter: BasicStatisticAdapter) {
        // Header titles keep column order but skip hidden columns.
        adapter.headerTitles = this.titles.filterIndexed { index, _ ->
            visibleColumns[index]
        }.toTypedArray()
    }

    //费用类、收入类明细的显示选项
    private var detailOptions = BooleanArray(2) { true }

    override fun onSearchOpened() {
        DialogUtils.showMultiChoiceDialog(
            context,
            arrayOf("显示费用类明细", "显示收入类明细"),
            detailOptions.copyOf(), { newVisible, cancelled ->
                if (!cancelled) {
                    detailOptions = newVisible
                    // refresh reloads the list with the new classes.
                    refresh()
                }
            }, false, 1
        )
    }
}
