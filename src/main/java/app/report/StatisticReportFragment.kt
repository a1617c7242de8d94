/*
 * Shows a paged, wide table of sales order statistics with 39 named columns. The user chooses
 * which columns are visible, and that choice is kept between views as a bit mask in preferences.
 * onCreate sets the titles and default visibility, restoreState and onDestroyView read and write
 * the mask, and loadOrders fetches pages whose last row carries the totals. bindRow and
 * updateTotal lay out the visible columns in order, the first two in a fixed title column and the
 * rest in a scroll area, and they mask money fields when amounts may not be shown.
 */
package app.report

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter
import app.order.bigDecimal
import app.util.AppUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.api.FormRequestBody
import java.math.BigDecimal

class StatisticReportFragment : BaseBillFragment2() {
    /**
     * This is read from user preferences on first use and defaults to true. It decides whether the
     * stock quantity column shows a value.
     */
    private val showStockValue = lazy { PrefsHelper.getUserValue(requireContext(), "showstock", true) }
    private val showStock
        get() = showStockValue.value

    private var showGiftOnly = false
    /**
     * Formats a cell by its column index in titles. Indexes 13 to 19 are money, shown as "***"
     * unless isFilterOn is true. Index 27 is stock quantity, hidden unless showStock. Indexes 20
     * to 26 are quantities at the default scale, and all other indexes pass through unchanged.
     */
    private fun formatValue(i: Int, s: String, isFilterOn: Boolean): String {
        return if (i in 15..18) {
            if (isFilterOn) {
                AppUtils.formatMoney(s)
            } else {
                "***"
            }
        } else if (i == 13 || i == 14 || i == 19) {
            if (isFilterOn) {
                AppUtils.formatMoney(s)
            } else {
                "***"
            }
        } else if (i == 27) {
            if (showStock) {
                AppUtils.formatWithScale(s, StringUtils.DEFAULT_SCALE)
            } else {
                "***"
            }
        } else if (i in 20..26) {
            AppUtils.formatWithScale(s, StringUtils.DEFAULT_SCALE)
        } else {
            s
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf("单据日期", "单据编号", "往来单位编码", "往来单位", "地区名称", "部门名称", "商品编码", "商品名称",
                "规格", "型号", "产地", "单位", "交货日期", "已销售金额", "未销售金额", "已开票金额", "未开票金额",
                "已结款金额", "未结款金额", "订单含税金额", "订单数量", "已销售数量", "未销售数量", "已出库数量", "未出库数量",
                "已开票数量", "未开票数量", "库存数量", "联系人", "移动电话", "联系电话", "送货地址",
                "经手人", "制单人", "审核人", "审核日期", "单据摘要", "单据明细备注", "单据附加说明")

        // Only the first 14 columns, from 单据日期 to 已销售金额, start visible. restoreState may then
        // replace this from preferences.
        with(BooleanArray(titles.size)) {
            for (index in indices) {
                this[index] = index < 14
            }
            visibleColumns = this
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 保存设置的列
        var value = 0L
        // Bit i holds column i, so all 39 columns fit in a Long. The defaults set bits 0 to 13,
        // which gives the value 16383.
        for (i in visibleColumns.indices.asSequence().filter { visibleColumns[it] }) {
            value = value or (1L shl i)
        }
        PrefsHelper.putUserValue(requireContext(), javaClass.simpleName + "config", value)
    }

    override fun showFooterView() {
        super.showFooterView()
        // The footer view is hidden right after the parent shows it. Totals are passed to the
        // adapter's updateFooter in updateTotal.
        binding.footerView.visibility = View.GONE
    }

    override fun loadOrders() {
        // This requests report type 135. The gift flag is sent as 1 or 0, and paging uses the
        // current pageSize and page.
        val observable = dataCapture.postOrders(type = 135, body = FormRequestBody(pageSize, page, startDate, endDate, partnerId, departId, staffId,
                BaseApplication.getUserID(), goodsId, if (showGiftOnly) 1 else 0, orderNo, 1))
        observable.map(responseHandler).subscribe(lifecycle, {
            val data = it.toMapList().toMutableList<Map<String, String>>()
            // The last row of the response holds the totals. It is taken off the list, and its
            // values, keyed by column title, go into totals as BigDecimal.
            val footer = data.removeAt(data.lastIndex)
            for ((key, value) in footer) {
                totals[key] = value.bigDecimal
            }
            // page advances only after a successful response, so a failed load leaves it
            // unchanged.
            page++
            adapter.columns = it.keywords
            adapter.addAll(data)
            updateTotal(totals)
        }, {
            // Both refresh and load-more are stopped, since either one may have started this load.
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
            DialogUtils.showError(context, it)
        }, {
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        })
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindRow(viewHolder: T, position: Int, isEven: Boolean) {
        val map = adapter.getItem(position) ?: return
        val holder = viewHolder as GoodsTableAdapter.RowHolder

        val template = holder.scrollLayout.getChildAt(0) as TextView
        // Each cell is a fifth of the screen width, so about five columns fit on screen. Widths
        // are set only when they differ.
        val width = (adapter as GoodsTableAdapter).screenWidth / 5

        var cellIndex = 0
        // The first two visible columns fill the fixed title column. The rest fill scrollLayout at
        // cellIndex - 2, and cells missing from a reused row are created from the template.
        for (index in 0..visibleColumns.lastIndex) {
            if (visibleColumns[index]) {
                val view = when (cellIndex) {
                    0, 1 -> holder.titleColumn.getChildAt(cellIndex)
                    else -> holder.scrollLayout.getChildAt(cellIndex - 2)
                } as? TextView ?: adapter.addLimitTextView(holder.scrollLayout, template)
                cellIndex++
                val title = titles[index]
                view.visibility = View.VISIBLE
                view.text = formatValue(index, map[title] ?: "", isEven)
                if (view.width != width) {
                    view.width = width
                }
            }
        }
        // 多余的复用列要隐藏
        (cellIndex - 2..visibleColumns.lastIndex).map {
            holder.scrollLayout.getChildAt(it)
        }.forEach {
            it?.visibility = View.GONE
        }
    }

    override fun updateTotal(totals: Map<String, BigDecimal>) {
        // Footer entries skip the two title-column cells, so the third visible column lands in
        // footer slot 0.
        val array = SparseArray<String>(visibleColumns.count { it } - 2)
        for ((position, index) in visibleColumns.indices.filter { visibleColumns[it] }.withIndex()) {
            if (position < 2) continue
            // Money totals show only when isCanViewAmount is true, and quantity totals use the
            // default scale. Stock and text columns get an empty string.
            array.put(position - 2, when (index) {
                in 15..18 -> {
                    if (isCanViewAmount) {
                        AppUtils.formatMoney(totals[titles[index]])
                    } else {
                        "***"
                    }
                }
                13, 14, 19 -> {
                    if (isCanViewAmount) {
                        AppUtils.formatMoney(totals[titles[index]])
                    } else {
                        "***"
                    }
                }
                in 20..26 -> AppUtils.formatWithScale(totals[titles[index]], StringUtils.DEFAULT_SCALE)
                else -> ""
            })
        }
        (adapter as GoodsTableAdapter).updateFooter(array, visibleColumns.count { it } - 2)
    }

    override fun restoreState() {
        // 读取保存的列
        var value = PrefsHelper.getUserValue(requireContext(), javaClass.simpleName + "config", 0L)
        for (i in visibleColumns.indices) {
            // A stored 0 leaves the defaults set in onCreate untouched. Otherwise every column takes
            // its bit, so columns above the highest set bit are hidden.
            if (i == 0 && value == 0L) return
            // ushr shifts in zeros, so once the mask runs out the remaining columns read as
            // hidden. A stored 16383 restores columns 0 to 13.
            val flag = value and 1L
            visibleColumns[i] = flag == 1L
            value = value ushr 1
        }
    }

    override fun bindAdapterTitles(adapter: GoodsTableAdapter) {
        adapter.headerTitles = titles.filterIndexed { index, _ ->
            visibleColumns[index]
        }.toTypedArray()
    }

    override fun onSearchOpened() {
        DialogUtils.showSingleToggle(context, arrayOf("只显示赠品"), booleanArrayOf(showGiftOnly),
                { array, value ->
                    onGiftToggled(this, array, value)
                }, true
        )
    }

    override fun onActionViewClick() {
        // A copy is passed so the dialog's edits don't touch visibleColumns until onColumnsChosen
        // copies them back.
        DialogUtils.showColumnChoice(context, titles, visibleColumns.copyOf(),
                { array, value ->
                    onColumnsChosen(this, array, value)
                }, false, 2)
    }

    override fun isSummaryColumn(i: Int): Boolean {
        // i counts scroll-area cells, so 2 is added for the title-column cells. For example, i =
        // 18 gives 20, the first quantity column, and 27 (stock quantity) is the last summary
        // column.
        val index = i + 2
        return index in 20..27
    }

    private fun onColumnsChosen(fragment: StatisticReportFragment, array: BooleanArray, value: Boolean) {
        // Choices are applied only when value is false: header titles are rebuilt from them and
        // the list is redrawn. Totals are recomputed in both cases.
        if (!value) {
            for (index in fragment.visibleColumns.indices) {
                fragment.visibleColumns[index] = array[index]
            }
            (fragment.adapter as GoodsTableAdapter).headerTitles = fragment.titles.filterIndexed { index, _ ->
                fragment.visibleColumns[index]
            }.toTypedArray()
            fragment.adapter.notifyDataSetChanged()
        }
        updateTotal(fragment.totals)
    }

    private fun onGiftToggled(fragment: StatisticReportFragment, array: BooleanArray, value: Boolean) {
        // When value is false, the toggle becomes the new gift-only flag and refresh reloads the
        // list, so the next loadOrders sends it.
        if (!value) {
            fragment.showGiftOnly = array[0]
            fragment.refresh()
        }
    }
}
