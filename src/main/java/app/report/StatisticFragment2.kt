/*
 * Sales report list: declares fifteen columns, starting all visible, pages through rows from query
 * 151, and lays each row out as two title cells plus a horizontally scrolled strip. loadOrders
 * sends the page request; handleResponse appends rows, refreshes the footer totals and advances
 * pageIndex, so the next call fetches the next page. The footer sums only columns 6 and 12 and
 * amount column 7. Both the error and completion handlers end the refresh and load-more
 * animations.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.api.FormRequestBody
import entry.SqlDataResponse
import flow.Consumer
import java.math.BigDecimal
import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils

//销售报表
class StatisticFragment2 : StatisticFilterBase() {

    private fun handleResponse(sqlDataResponse: SqlDataResponse) {
        // Every element except the last is appended as a row; with five elements, indices 0 to 3
        // are added.
        val responses = sqlDataResponse.toMapList()
        listAdapter().addAll(
            responses.subList(
                0,
                responses.lastIndex
            )
        )

        // Footer totals come from totalMap, and pageIndex moves forward only after a page has
        // arrived.
        updateTotal(totalMap())
        setPageIndex(pageIndex() + 1)
    }

    private fun handleError(throwable: Throwable) {
        viewBinding().refreshLayout.finishRefresh()
        viewBinding().refreshLayout.finishLoadMore()
        DialogUtils.showError(context, throwable)
    }

    private fun onRequestFinished() {
        viewBinding().refreshLayout.finishRefresh()
        viewBinding().refreshLayout.finishLoadMore()
    }

    private var countType = 0
    private var dateType = 0
    private var organizeId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setColumnNames(
            arrayOf<String>(
                "单据日期",
                "单据编号",
                "赠品",
                "商品编码",
                "商品名称",
                "单价",
                "单据数量",
                "折后金额",
                "机构编码",
                "机构名称",
                "商品基本单位",
                "换算比率",
                "销售数量",
                "单位数量",
                "单据单位"
            )
        )

        val size = columnNames().size
        val valueArray = BooleanArray(size)
        for (i in 0 until size) {
            valueArray[i] = true
        }
        setColumnVisible(valueArray)
    }

    override fun readArguments(args: Bundle) {
        super.readArguments(args)
        // Defaults when absent: organizeid 0, countType 1, dateType 1.
        organizeId = args.getInt("organizeid", 0)
        countType = args.getInt("countType", 1)
        dateType = args.getInt("dateType", 1)
    }

    override fun showFooterView() {
        super.showFooterView()
        // This report hides the footer's count and sum fields.
        setFooterCountVisible(false)
        setFooterSumVisible(false)
    }

    override fun loadOrders() {
        // Values go into FormRequestBody by position, so their order must match what query 151
        // expects; the two zeros sit between storeId and the user id.
        val request = apiService.fetchData(
            queryId = 151, body = FormRequestBody(
                pageSize(),
                pageIndex(), beginDate(),
                endDate(),
                countType, dateType, organizeId, goodsId(),
                partnerId,
                storeId(), 0, 0,
                BaseApplication.getUserID()
            )
        )
        val mapper = responseMapper()
        request.map<SqlDataResponse>(mapper).subscribe(
            lifecycle, Consumer<SqlDataResponse> { t -> handleResponse(t) },
            Consumer<Throwable> { t -> handleError(t) },
            { onRequestFinished() })
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindViewHolder(
        holder: T,
        position: Int,
        visible: Boolean
    ) {
        val rowData = listAdapter().getItem(position) ?: return
        val rowHolder = holder as BasicStatisticAdapter.RowHolder
        val scrollLayout = rowHolder.scrollLayout
        val combineWidth = 0
        // Child 0 of the strip is the template that addLimitTextView clones when a row lacks a
        // cell for a column.
        val scrollViewItem = scrollLayout.getChildAt(combineWidth) as TextView
        val adapter = listAdapter() as BasicStatisticAdapter
        // Each cell is a fifth of the screen width; e.g. a width of 1080 px gives 216 px.
        val singleWidth = adapter.screenWidth / 5
        var index = 0
        for (i in 0 until columnNames().lastIndex + 1) {
            if (columnVisible()[i]) {
                // The first two visible columns go in titleColumn, and later ones go in the strip
                // at index minus 2; with all columns visible, column 14 lands in strip child 12.
                var valueView = when (index < 2) {
                    true -> rowHolder.titleColumn.getChildAt(index)
                    else -> rowHolder.scrollLayout.getChildAt(index - 2)
                } as? TextView
                if (valueView == null) {
                    valueView = listAdapter().addLimitTextView(
                        rowHolder.scrollLayout,
                        scrollViewItem
                    )
                }
                valueView.visibility = View.VISIBLE

                val value =
                    when (i) {
                        // Column 7 (折后金额) is an amount, shown as *** when visible is false; column
                        // 2 (赠品) shows 是 or 否.
                        7 -> if (visible) AppUtils.formatAmount(rowData[columnNames()[i]]) else "***"
                        2 -> if (AppUtils.isTrue(rowData[columnNames()[i]])) "是" else "否"
                        else -> rowData[columnNames()[i]]
                    }
                valueView.text = value
                index++
                //调整列宽
                if (valueView.width != singleWidth) {
                    valueView.width = singleWidth
                }
            }
            if (i == columnNames().lastIndex) {
                break
            }
        }
        //不可见控件
        (index - 2..columnNames().lastIndex).map {
            rowHolder.scrollLayout.getChildAt(it)
        }.filterNotNull().forEach {
            it.visibility = View.GONE
        }
    }

    override fun updateTotal(data: Map<String, BigDecimal>) {
        val visibleCount = columnVisible().count { it }
        // Footer slots are keyed by visible position minus 2, matching the strip cells; the two
        // title columns get no slot.
        val array = SparseArray<String>(visibleCount - 2)
        var i = 0
        (columnVisible().indices).forEach {
            if (columnVisible()[it]) {
                if (i >= 2) {
                    array.put(
                        i - 2,
                        if (intArrayOf(6, 12).contains(it))
                            AppUtils.formatNumber(
                                data[columnNames()[it]],
                                StringUtils.QUANTITY
                            )
                        else when (it) {
                            7 -> {
                                if (canViewAmount()) {
                                    AppUtils.formatAmount(data[columnNames()[it]])
                                } else {
                                    "***"
                                }
                            }
                            else -> ""
                        }
                    )
                }

                i++
            }
        }
        (listAdapter() as BasicStatisticAdapter).updateFooter(array, i - 2)
    }

    override fun isSummaryColumn(i: Int): Boolean {
        // i plus 2 must be 6 or 12, so i is 4 or 10, which are those columns' strip positions when
        // every column is visible.
        return intArrayOf(
            6, 12
        ).contains(i + 2)
    }
}
