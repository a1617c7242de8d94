/*
 * Shows a paged report of per-organization balances: opening, current-period and closing advance
 * and outstanding amounts on both the receivable and payable sides, plus their subtotals. Filters
 * read from the arguments go into request 153. Each page of rows goes into the shared adapter, the
 * footer is refreshed from the running totals, and the page counter advances. Row binding and
 * footer building follow the same rule: the first two visible columns sit in a fixed title column,
 * and the rest fill a scrolling strip. Money cells and footer sums are masked as "***" unless
 * amounts may be shown.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.api.FormRequestBody
import app.extension.toDecimal
import app.util.DialogUtils
import app.util.NumberUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal

/**
 * 机构统计
 */
class OrganizeSummaryPage : StatisticFilterBase() {

    /**
     * Both type fields hold one-based codes, because readArguments adds one to the zero-based
     * argument.
     */
    private var targetType = 0
    private var dateType = 0
    private var organizeCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "机构编号",
            "机构名称",
            "期前预收款",
            "期前预付款",
            "期前应收款",
            "期前应付款",
            "本期预收款",
            "本期预付款",
            "本期应收款",
            "本期应付款",
            "期末预收款",
            "期末预付款",
            "期末应收款",
            "期末应付款",
            "期前应收预收合计",
            "期前应付预付合计",
            "本期应收预收合计",
            "本期应付预付合计",
            "期末应收预收合计",
            "期末应付预付合计",
        )

        visibleColumns = BooleanArray(titles.size) { true }
    }

    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        // A missing "targetType" reads as 0 and is sent as 1.
        targetType = arguments.getInt("targetType", 0) + 1
        dateType = arguments.getInt("dateType", 0) + 1
        organizeCode = arguments.getString("organize_code", "")
    }

    override fun showFooterView() {
        super.showFooterView()
        showSecAction = false
        showVane = false
    }

    override fun loadOrders() {
        // The positional arguments follow FormRequestBody's parameter order, so reordering them
        // changes the request.
        apiService.postData(code = 153, body = FormRequestBody(
            pageSize,
            page,
            startDate,
            endDate,
            targetType,
            dateType,
            organizeCode,
            branchId,
            0,
            1,
            staffId,
            "",
            0,
            BaseApplication.getUserID(),
        )).map(responseHandler)
            .subscribe(lifecycle, {
                val list = it.toMapList()
                // the last row of the response is left out of the list
                adapter.addAll(list.subList(0, list.lastIndex))
                // The footer is rebuilt from the shared totals after every page, so it reflects
                // all rows loaded so far.
                updateTotal(totals)
                ++page
            }, {
                // The error path and the final block both stop the pull-to-refresh and load-more
                // indicators, so neither stays spinning.
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
                DialogUtils.showError(context, it)
            }) {
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
            }
    }

    override fun<T : BaseListAdapter<Map<String, String>>.ViewHolder> bindItem(
        holder: T,
        position: Int,
        isShowPrice: Boolean
    ) {
        val item = adapter.getItem(position) ?: return
        holder as BasicStatisticAdapter.RowHolder

        // The first scroll child is passed to addLimitTextView whenever a missing cell has to be
        // created.
        val labelView = holder.scrollLayout.getChildAt(0) as TextView
        // Each cell is one fifth of the screen wide, and the width is only set when it differs, to
        // avoid needless relayout.
        val width = (adapter as BasicStatisticAdapter).screenWidth / 5
        // columnIndex counts the visible columns placed so far and picks the slot for the next
        // one.
        var columnIndex = 0

        titles.forEachIndexed { index: Int, title: String ->
            if (visibleColumns[index]) {
                // the first two visible columns sit in the fixed title column
                val child: View? = if (columnIndex < 2) {
                    holder.titleColumn.getChildAt(columnIndex)
                } else {
                    holder.scrollLayout.getChildAt(columnIndex - 2)
                }
                val textView = (child as? TextView)
                    ?: adapter.addLimitTextView(holder.scrollLayout, labelView)
                textView.isVisible = true
                // Titles 2 to 19 cover every amount column; only the number and name columns stay
                // unformatted.
                textView.text = if (index in 2..19) {
                    if (isShowPrice) NumberUtils.formatMoney(item[titles[index]]) else "***"
                } else {
                    item[titles[index]]
                }
                ++columnIndex
                if (textView.width != width) {
                    textView.setWidth(width)
                }
            }
        }

        // This hides the leftover scroll cells from reused rows. With all 20 columns visible,
        // columnIndex ends at 20, cells 0 to 17 are used, and cells from 18 on are hidden.
        for (index in columnIndex - 2..titles.lastIndex) {
            holder.scrollLayout.getChildAt(index)?.isGone = true
        }
    }

    override fun updateTotal(totals: Map<String, BigDecimal>) {
        // The two fixed columns get no footer slot, so 20 visible columns give 18 slots.
        val size = visibleColumns.count { it } - 2
        val summary = SparseArray<String>(size)
        // acc counts the visible columns seen so far. With everything visible, title index 2 lands
        // in footer slot 0.
        visibleColumns.foldIndexed(0) { index, acc, current ->
            if (current) {
                if (acc >= 2) {
                    summary.put(acc - 2, if (index in 2..19) {
                        if (isCanViewAmount) {
                            NumberUtils.formatMoney(totals[titles[index]])
                        } else {
                            "***"
                        }
                    } else {
                        ""
                    })
                }
                acc + 1
            } else {
                acc
            }
        }
        (adapter as BasicStatisticAdapter).updateFooter(summary, size)
    }

    /**
     * Any key containing the receivable, payable or subtotal markers is summed into the shared
     * totals. Only the number and name keys lack these markers.
     */
    override fun accumulateTotals(data: List<Map<String, String>>) {
        val totals = totals
        for (item in data) {
            item.entries.forEachIndexed { _, entry ->
                if (entry.key.contains("收款")
                    || entry.key.contains("付款")
                    || entry.key.contains("合计")) {
                    totals[entry.key] = NumberUtils.toBigDecimal(totals[entry.key]) + entry.value.toDecimal()
                }
            }
        }
        // Every column this screen totals is summed above; the base would sum it again.
    }

    /**
     * Tapping a row does nothing on this screen.
     */
    override fun openItem(position: Int) {
    }
}
