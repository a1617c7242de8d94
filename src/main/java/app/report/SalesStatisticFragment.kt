/*
 * Shows a paged sales detail table with a footer of totals, using the same fixed-plus-scrolling
 * column layout as the bill type report. Arguments set targetType and dateType, and loadOrders
 * sends both with each page request, appends the page's rows, refreshes the totals and advances
 * page. Row cells and footer totals hide money columns behind two permission levels: plain amounts
 * and cost-derived values. bindRow and updateTotal must count visible positions the same way, or
 * totals drift under the wrong cells.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.api.FormRequestBody
import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal

class SalesStatisticFragment : StatisticFilterBase() {

    private var targetType = 0
    private var dateType = 0
    private var keyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "审核日期", "单据日期", "单据编号", "仓库货位",
            "标记", "单据类型", "往来机构名称",
            "仓库名称", "商品名称", "数量",
            "单位", "单位换算率", "单据数量",
            "单据单位", "单据价格", "换算比率",
            "折扣(%)", "赠送数量", "赠送成本金额",
            "赠送折后金额", "成本金额", "折后金额",
            "单价", "零售价", "折后单价",
            "含税单价", "含税金额", "税额",
            "折前金额", "成本单价", "毛利", "毛利率%",
            "单据摘要", "单据附加说明"
        )
        // Every column starts visible; the column chooser in the base class edits this array in
        // place.
        visibleColumns = BooleanArray(titles.size) { true }
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        targetType = bundle.getInt("targetType", 0)
        // Shifted by one, so an absent or 0 argument is sent as 1.
        dateType = bundle.getInt("dateType", 0) + 1
    }

    override fun showFooterView() {
        super.showFooterView()
        showSecAction = false
        showVane = false
    }

    override fun loadOrders() {
        // Paging relies on page being advanced only in the success handler below.
        dataCapture.postForm(
            sqlId = 146,
            body = FormRequestBody(
                pageSize, page, targetType, dateType, startDate, endDate, orderNo, 1,
                branchId, stockId, "", departId, 0, BaseApplication.getUserID(),
                staffId, -1, 1, 0, goodsId, "", "","", trayId, 0,
                BaseApplication.getUserID()
            )
        )
            .map(responseHandler)
            .subscribe(lifecycle, {
                val dataList = it.toMapList()
                // 最后一行不加入列表
                adapter.addAll(dataList.subList(0, dataList.lastIndex))
                updateTotal(totals)
                // Advanced only on success, so an error retries the same page.
                page += 1
            }, {
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
                DialogUtils.showError(context, it)
            }, {
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
            })
    }
 
    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindRow(
        viewHolder: T,
        position: Int,
        permission: Boolean
    ) {
        val bean = adapter.getItem(position) as Map<String, String>? ?: return
        viewHolder as BasicStatisticAdapter.RowHolder
        
        // 滚动布局的第一个TextView作为新建TextView的模板
        val scrollLayout = viewHolder.scrollLayout
        // The cast requires every row to already hold a TextView as its first scroll child; new
        // cells are created from it.
        val templateView = scrollLayout.getChildAt(0) as TextView
        
        val minWidth = (adapter as BasicStatisticAdapter).getScreenWidth() / 5
        var visibleIndex = 0 // 可见列的索引
        
        // 遍历所有列，显示可见的列
        for (index in 0..titles.lastIndex) {
            if (!visibleColumns[index]) continue
            
            // 前两列在固定布局中，其余列在滚动布局中
            val child = if (visibleIndex < 2) {
                viewHolder.titleColumn.getChildAt(visibleIndex)
            } else {
                scrollLayout.getChildAt(visibleIndex - 2)
            }
            
            // 获取或创建TextView
            val textView = child as? TextView ?: adapter.addLimitTextView(scrollLayout, templateView)
            
            // Recycled rows may carry views hidden by an earlier bind, so each used cell is made
            // visible again.
            textView.visibility = View.VISIBLE
            
            // 设置文本内容
            val text = if (index in intArrayOf(14, 19, 21, 22, 23, 24, 25, 26, 27, 28)) {
                if (permission) {
                    StringUtils.formatMoney(bean[titles[index]])
                } else {
                    "***"
                }
            } else if (index in intArrayOf(18, 20, 29, 30, 31)) {
                if (permission && isCanViewCost) {
                    StringUtils.formatMoney(bean[titles[index]])
                } else {
                    "***"
                }
            } else {
                bean[titles[index]]
            }
            
            textView.text = text
            
            // Ends equal to the visible column count, so the hiding step below starts right after
            // the last filled scroll child; with 12 visible columns, scroll children 0 to 9 are
            // filled and 10 onward are set to GONE, and null children past the end are skipped.
            visibleIndex++
            
            // 设置宽度
            if (textView.width != minWidth) {
                textView.width = minWidth
            }
        }
        
        // 隐藏多余的列
        (visibleIndex - 2..titles.lastIndex)
            .map { scrollLayout.getChildAt(it) }
            .forEach { it?.visibility = View.GONE }
    }

    override fun updateTotal(map: Map<String, BigDecimal>) {
        // 计算可见列的数量
        val visibleColumnCount = visibleColumns.count { it }
        // Sized and keyed by scroll position, since the footer has no cells under the two fixed
        // columns.
        val total = SparseArray<String>(visibleColumnCount - 2)
        
        // 遍历所有列，找到可见的列并更新总计值
        var visibleIndex = 0
        visibleColumns.forEachIndexed { index, isVisible ->
            if (!isVisible) return@forEachIndexed
            
            if (visibleIndex >= 2) {
                total.put(
                    visibleIndex - 2, if (index in intArrayOf(9, 12, 17)) {
                        // Quantity totals (数量, 单据数量, 赠送数量) are formatted to AppUtils.SCALE
                        // decimals.
                        StringUtils.formatWithScale(map[titles[index]], AppUtils.SCALE)
                    } else if (index in intArrayOf(19, 21, 26, 27, 28)) {
                        // Amount totals depend on isCanViewAmount, not on the row permission used
                        // in bindRow.
                        if (isCanViewAmount) {
                            StringUtils.formatMoney(map[titles[index]])
                        } else {
                            "***"
                        }
                    } else if (index in intArrayOf(18, 20, 30)) {
                        // Cost totals (赠送成本金额, 成本金额, 毛利) need both flags; other positions, such as
                        // 毛利率%, get an empty cell.
                        if (isCanViewAmount && isCanViewCost) {
                            StringUtils.formatMoney(map[titles[index]])
                        } else {
                            "***"
                        }
                    } else {
                        ""
                    }
                )
            }
            
            // Counted for fixed columns too, keeping keys aligned with the cells bindRow filled.
            visibleIndex++
        }
        
        // 更新Footer
        (adapter as BasicStatisticAdapter).updateFooter(total, visibleColumnCount - 2)
    }

    override fun isSummaryColumn(index: Int): Boolean {
        // Shifted by two, so positions 7, 10 and 15 answer true for the quantity columns.
        return (index + 2) in intArrayOf(9, 12, 17)
    }

}
