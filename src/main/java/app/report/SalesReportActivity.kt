/*
 * Shows a paged sales table of 26 columns, led by staff name and department, with a totals footer.
 * onCreate fixes the titles and which indexes are text, decimal, cost-gated or visible. loadOrders
 * fetches one page per call, sending rows to the adapter and the trailing totals row into totals.
 * updateTotal then formats a footer for each visible column after the first two and masks values
 * the user may not view.
 */
package app.report

import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.util.AppUtils
import app.util.StringUtils
import java.math.BigDecimal

class SalesReportActivity : BranchStatisticFragment() {

    private var dateTypeIndex = 0
    private var targetTypeIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        optionNames = arrayOf("赠品是否计入成本", "包含停用的职员")
        titles = (
            arrayOf(
                "职员名称",
                "部门",
                "销售比重",
                "利润比重",
                "销售数量",
                "一般费用",
                "其它收入",
                "赠送数量",
                "销售金额",
                "赠送成本金额",
                "赠送折后金额",
                "价税合计",
                "成本金额",
                "毛利",
                "毛利率",
                "整单优惠金额",
                "折扣金额",
                "折前金额",
                "折前均价",
                "成本均价",
                "税额",
                "销售均价",
                "日销量",
                "速记码",
                "别名",
                "职员编码"
            )
        )
        columnIndexes = intArrayOf(3, 9, 12, 13, 14, 19)
        textColumns = listOf(0, 1, 23, 24, 25)
        decimalColumns = listOf(4, 7, 22)
        visibleColumns = BooleanArray(titles.size) { i -> i < 17 }
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        // Spinner positions are sent 1-based: position 0 becomes 1, and a missing key also gives
        // 1.
        dateTypeIndex = 1 + bundle.getInt("dateType", 0)
        targetTypeIndex = 1 + bundle.getInt("targetType", 0)
        pageSize = 100
    }

    override fun loadOrders() {
        // The list is positional: 17 fixed values, then one 0 or 1 for each entry of
        // optionChecked, then the user id, the statistic type and the date type. Inserting or
        // reordering an entry shifts every later one.
        val params = mutableListOf<Any?>(
            139, pageSize, page, startDate, endDate,
            goodsId, departId, partnerId, "", stockId,
            "", "", filterBills, "", "", "", ""
        )
        params.addAll(optionChecked.map { if (it) 1 else 0 })
        params += BaseApplication.getUserID()
        params += targetTypeIndex
        params += dateTypeIndex

        dataCapture.load(
            createCallback({ rows, _ ->
                // The last row holds the totals
                val totalData = rows.removeAt(rows.lastIndex)
                for (entry in totalData) {
                    totals[entry.key] = entry.value.toBigDecimal()
                }
                adapter.addAll(rows)
                page += 1
                updateTotal(totals)
            }),
            params
        )
    }

    override fun updateTotal(map: Map<String, BigDecimal>) {
        // Get total footer views; the first two visible columns carry no totals
        val size = visibleColumns.count { it } - 2
        val views = SparseArray<String>(size)
        var column = 0
        for ((index, show) in visibleColumns.withIndex()) {
            if (show) {
                if (column >= 2) {
                    views.put(
                        column - 2, when {
                            // columnIndexes is checked first. So 9, 12 and 13, which are also in
                            // the amount set below, need both cost and amount permission.
                            index in columnIndexes -> if (!isCanViewCost || !isCanViewAmount) "***" else map[titles[index]].run(AppUtils::formatMoney)
                            index in (5..6) + (8..13) + (15..17) + 20 -> if (!isCanViewAmount) "***" else map[titles[index]].run(AppUtils::formatMoney)
                            index in decimalColumns -> map[titles[index]].run { AppUtils.formatWithScale(this, StringUtils.DEFAULT_SCALE) }
                            else -> ""
                        }
                    )
                }
                column++
            }
        }
        (adapter as BasicStatisticAdapter).updateFooter(views, size)
    }

    override fun isSummaryColumn(index: Int): Boolean {
        // index is a footer slot. Adding back the two skipped columns gives the title index when
        // the visible columns run unbroken from 0, as they do by default, so slot 2 (title 4) is a
        // summary column.
        return decimalColumns.contains(index + 2)
    }
}
