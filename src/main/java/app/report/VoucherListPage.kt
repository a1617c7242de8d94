/*
 * Lists the line items of one voucher, selected by the "AutoID" argument, through paged request
 * 160. Columns cover the voucher, partner, goods, quantity, people, status, warehouse and notes.
 * Rows are bound as plain text: the first two visible columns go in the fixed title column and the
 * rest in the scrolling strip, and nothing is masked. The footer shows a total only under the
 * goods quantity column, and isSummaryColumn marks that same slot.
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
import app.util.DialogUtils
import app.util.NumberUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal

/**
 * 查询单据的
 */
class VoucherListPage : StatisticFilterBase() {

    /**
     * This is 0 when the argument is absent, because Bundle.getInt defaults to 0.
     */
    private var autoId = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "单据类型",
            "单据日期",
            "单据编号",
            "往来机构",
            "商品编码",
            "商品名称",
            "单位",
            "商品数量",
            "经手人",
            "制单人",
            "审核人",
            "单据状态",
            "仓库编码",
            "仓库名称",
            "单据备注",
            "摘要",
        )

        visibleColumns = BooleanArray(titles.size) { true }
    }

    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        autoId = arguments.getInt("AutoID")
    }

    override fun showFooterView() {
        super.showFooterView()
        showSecAction = false
        showVane = false
    }

    override fun loadOrders() {
        // The voucher id is sent together with the current page, the page size and the user id.
        apiService.postData(
            code = 160,
            body = FormRequestBody(
                pageSize,
                page,
                autoId,
                0,
                BaseApplication.getUserID(),
            )
        ).map(responseHandler)
            .subscribe(lifecycle, {
                val list = it.toMapList()
                // the last row of the response is left out of the list
                adapter.addAll(list.subList(0, list.lastIndex))
                updateTotal(totals)
                ++page
            }, {
                // Both the error and final paths stop the refresh indicators. Only the error path
                // also shows a dialog.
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

        val labelView = holder.scrollLayout.getChildAt(0) as TextView
        // The width is a fifth of the screen, shared with the adapter's layout, and is reapplied
        // only when a recycled cell differs.
        val width = (adapter as BasicStatisticAdapter).screenWidth / 5
        var columnIndex = 0

        titles.forEachIndexed { index: Int, title: String ->
            if (visibleColumns[index]) {
                // the first two visible columns sit in the fixed title column
                val child: View? = if (columnIndex < 2) {
                    holder.titleColumn.getChildAt(columnIndex)
                } else {
                    holder.scrollLayout.getChildAt(columnIndex - 2)
                }
                // A slot that is not yet a TextView gets a new cell added to the scroll layout.
                val textView = (child as? TextView)
                    ?: adapter.addLimitTextView(holder.scrollLayout, labelView)
                textView.isVisible = true
                textView.text = item[titles[index]]
                ++columnIndex
                if (textView.width != width) {
                    textView.setWidth(width)
                }
            }
        }

        // This hides the scroll cells beyond the used ones, so a recycled row shows no stale
        // values.
        for (index in columnIndex - 2..titles.lastIndex) {
            holder.scrollLayout.getChildAt(index)?.isGone = true
        }
    }

    override fun updateTotal(totals: Map<String, BigDecimal>) {
        val size = visibleColumns.count { it } - 2
        val summary = SparseArray<String>(size)
        visibleColumns.foldIndexed(0) { index, acc, current ->
            if (current) {
                if (acc >= 2) {
                    // Title index 7 is the goods quantity column. With all columns visible it maps
                    // to footer slot 5 (7 - 2), formatted with the quantity scale.
                    summary.put(acc - 2, if (index == 7) {
                        NumberUtils.formatWithScale(totals[titles[index]], StringUtils.QUANTITY)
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

    override fun isSummaryColumn(position: Int): Boolean {
        // This is true only for scroll position 5, the quantity slot that updateTotal fills when
        // every column is visible.
        return position + 2 == 7
    }

}
