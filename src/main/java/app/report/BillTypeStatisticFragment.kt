/*
 * Shows a paged detail table of bills filtered by bill type, with a footer of column totals.
 * loadOrders fetches one page at a time, appends its rows to the adapter, then calls updateTotal
 * and advances page. bindRow and updateTotal walk the same titles and visibleColumns arrays and
 * count visible positions the same way: the first two visible columns sit in the fixed column and
 * the rest scroll. The search dialog toggles one request flag and reloads.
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

class BillTypeStatisticFragment : StatisticFilterBase() {

    private var targetType = 0
    private var keyword = ""
    /**
     * Bill type filter read from the fragment arguments and sent as-is in the request; empty when
     * the argument is absent.
     */
    private var billTypes = ""
    /**
     * One flag per option in the search dialog; index 0 decides the 0/1 value that loadOrders
     * sends.
     */
    private var billTypeChoices = booleanArrayOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "审核日期", "单据日期", "单据编号", "仓库货位",
            "标记", "单据类型", "往来机构名称",
            "仓库名称", "商品名称", "数量",
            "单位", "单位换算率", "单据数量",
            "单据单位", "单据价格", "换算比率",
            "折扣(%)", "赠送数量", "赠送金额",
            "成本金额", "折后金额", "单价",
            "零售价", "折后单价", "含税单价", "含税金额",
            "单据明细备注"
        )
        // All columns start visible; the base class column chooser rewrites this array in place,
        // and both bindRow and updateTotal read it.
        visibleColumns = BooleanArray(titles.size) { true }
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        billTypes = bundle.getString("billTypes", "")
    }

    override fun showFooterView() {
        super.showFooterView()
        showSecAction = true
        showVane = false
    }

    override fun loadOrders() {
        var showHongchong = 0
        // The request takes 1 or 0 here, not a Boolean.
        if (billTypeChoices[0]) showHongchong = 1
        dataCapture.postForm(
            sqlId = 147,
            body = FormRequestBody(
                pageSize, page, startDate, endDate, orderNo, showHongchong,
                branchId, stockId, "", departId, 0, BaseApplication.getUserID(),
                staffId, billTypes, 1, 1, goodsId, "", "", "", targetType, BaseApplication.getUserID()
            )
        )
            .map(responseHandler)
            .subscribe(lifecycle, {
                val dataList = it.toMapList()
                // 最后一行不加入列表
                adapter.addAll(dataList.subList(0, dataList.lastIndex))
                updateTotal(totals)
                // page only advances after a successful response, so a failed load asks for the
                // same page again.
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
        // The cast requires every row to already hold at least one TextView in its scroll area.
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
            
            // Rows are recycled, so a view hidden by an earlier bind must be made visible again.
            textView.visibility = View.VISIBLE
            
            // 设置文本内容
            val text = if (index in intArrayOf(14, 18, 19, 20, 21, 23, 24, 25)) {
                if (permission && isCanViewCost) {
                    StringUtils.formatMoney(bean[titles[index]])
                } else {
                    "***"
                }
            } else {
                bean[titles[index]]
            }
            
            textView.text = text
            
            // After the loop this equals the number of visible columns, so the hiding step below
            // starts at the first unused scroll child; for example, 10 visible columns fill scroll
            // children 0 to 7, and 8 onward are hidden, with out-of-range indexes giving null and
            // being skipped.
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
        // Keys are scroll positions (visibleIndex - 2), matching the footer cells under the
        // scrolling part; the two fixed columns get no total.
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
                    } else if (index in intArrayOf(18, 19, 20, 25)) {
                        // Amount totals need both isCanViewAmount and isCanViewCost, while row
                        // cells in bindRow need the row permission and isCanViewCost.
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
            
            // Counted for every visible column, fixed ones included, so positions line up with
            // bindRow.
            visibleIndex++
        }
        
        // 更新Footer
        (adapter as BasicStatisticAdapter).updateFooter(total, visibleColumnCount - 2)
    }

    override fun isSummaryColumn(index: Int): Boolean {
        // index is shifted by two to a title position, so 7, 10 and 15 answer true for 数量, 单据数量
        // and 赠送数量.
        return (index + 2) in intArrayOf(9, 12, 17)
    }

    override fun onSearchOpened() {
        // The dialog edits a copy, so cancelling leaves billTypeChoices unchanged; on confirm the
        // choices are copied back and refresh reloads.
        DialogUtils.showChoiceDialog(context, arrayOf("显示红冲单"), billTypeChoices.copyOf(), { choice, cancelled ->
            if (!cancelled) {
                choice.forEachIndexed { index, b ->
                    billTypeChoices[index] = b
                }
                refresh()
            }
        }, true)
    }
}
