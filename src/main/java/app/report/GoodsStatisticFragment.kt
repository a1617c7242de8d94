/*
 * Shows a goods quantity report as a table with one quantity column per branch, loaded page by
 * page from a form request. readArguments builds the column titles and must run before the binding
 * and footer methods, which all walk titles and visibleColumns in step. loadOrders adds each page
 * to the adapter and then refreshes the footer totals, and the search dialog edits statusChoices
 * and reloads. The first two visible columns go to a fixed title area and the rest to a scrolling
 * area, so several methods subtract 2 to turn a visible column into a scroll position.
 */
package app.report

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter
import app.util.AppUtils
import app.util.StringUtils.DECIMAL_SCALE
import app.util.DialogUtils
import app.util.PrefsHelper
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.api.FormRequestBody
import datacapture.postDataForm
import entry.SqlDataResponse
import java.math.BigDecimal

class GoodsStatisticFragment : StatisticFilterBase() {
    private var branchIds = ""
    private var goodsName = ""
    private var branch = ""
    private var spCode = ""
    private var sjCode = ""
    private var barcode = ""
    /**
     * Flags for the three stop states offered in the search dialog (停用, 停购, 停销), in that order;
     * loadOrders turns them into the status filter.
     */
    private var statusChoices = booleanArrayOf(false, false, false)
    override fun onDestroyView() {
        super.onDestroyView()
        var result: Long = 0
        // Packs visibility into a bit mask with bit i set when column i is visible; for example,
        // only columns 0 and 2 visible gives 5.
        for (index in visibleColumns.indices.filter { visibleColumns[it] }) result = result or (1L shl index)
        PrefsHelper.putUserValue(requireContext(), GoodsStatisticFragment::class.java.simpleName + "config", result)
        val cols = BooleanArray(0)
        visibleColumns = cols
        titles = arrayOf()
    }

    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        branchIds = arguments.getString("branchid", "")
        goodsName = arguments.getString("goodsname", "")
        branch = arguments.getString("branch", "")
        spCode = arguments.getString("spcode", "")
        sjCode = arguments.getString("sjcod", "")
        barcode = arguments.getString("barcode", "")
        // Each comma-separated branch name becomes an extra quantity column after the eight fixed
        // ones, so "A,B" gives ten titles.
        val split = branch.split(",").toTypedArray()
        val list = ArrayList<String>()
        titles = arrayOf("商品编码", "单位", "速记码", "别名", "停用", "商品名称", "转换率", "合计数量")
        list.addAll(titles.asList())
        for (br in split) {
            list.add(br + "（数量）")
        }
        titles = list.toTypedArray()
        visibleColumns = BooleanArray(titles.size) { true }
    }

    override fun showFooterView() {
        super.showFooterView()
        showFooter = true
        setShowHeader(false)
    }

    override fun loadOrders() {
        val sh = statusChoices.copyOfRange(0, 3)
        // Builds a comma list of the 1-based indexes of the checked states and always ends it with
        // 0: true,false,true gives "1,3,0", and nothing checked gives just "0".
        val sb = StringBuilder()
        var index = 0
        for (shop in sh) {
            index++
            if (shop) {
                sb.append(index)
                sb.append(',')
            }
        }
        if (sb.isNotEmpty()) sb.deleteCharAt(sb.lastIndex)
        if (sb.isNotEmpty()) {
            sb.append(",0")
        } else {
            sb.append("0")
        }
        val handler = responseHandler
        // Posts the filter form with securityId 148 and passes the reply through responseHandler
        // before the subscriber sees it.
        val response = postDataForm(
            dataCapture,
            body = FormRequestBody(
                pageSize,
                page,
                branchIds,
                1,
                1,
                0,
                sb,
                spCode,
                goodsName,
                sjCode,
                "",
                "",
                "",
                "",
                barcode,
                BaseApplication.getUserID()
            ),
            securityId = 148
        ).map { data: SqlDataResponse -> handler(data) }
        response.subscribe(
            lifecycle,
            { sqlDataResponse: SqlDataResponse ->
                val orders = sqlDataResponse.toMapList()
                // Every row of the page except the last is added to the list.
                adapter.addAll(
                    orders.subList(
                        0,
                        orders.lastIndex
                    )
                )
                updateTotal(totals)
                // The page counter advances only after a successful load, so after a failure the
                // next load asks for the same page again.
                page++
            },
            {
                // Stops both refresh indicators before showing the error.
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
                DialogUtils.showError(context, it)
            }
        ) {
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        }
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindViewHolder(
        holder: T,
        position: Int,
        isNormal: Boolean
    ) {
        val stringStringMap = adapter.getItem(position) ?: return
        val holder = holder as GoodsTableAdapter.RowHolder
        // 变量表示当前列数
        var columnIndex = 0
        // The first scroll cell is the template for any extra cells created below.
        val template = holder.scrollLayout.getChildAt(0) as TextView
        val goodsAdapter = adapter as GoodsTableAdapter
        // Each cell gets a fifth of the screen width, so about five columns fit on screen.
        val columnWidth = goodsAdapter.screenWidth / 5

        // 遍历显示每一列的数据
        for (i in 0..titles.lastIndex) {
            if (visibleColumns[i]) {
                val cell: TextView?
                if (columnIndex < 2) {
                    val titleView = holder.titleColumn.getChildAt(columnIndex)
                    cell = titleView as? TextView
                } else {
                    val titleView = holder.scrollLayout.getChildAt(columnIndex - 2)
                    cell = titleView as? TextView
                }
                // Cells missing from the recycled row are created from the template.
                val textView: TextView = cell ?: adapter.addLimitTextView(holder.scrollLayout, template)

                textView.visibility = View.VISIBLE

                // 设置当前列的文本，并根据需要调整列宽
                if (i == 2) {
                    textView.text = stringStringMap["助记码"]
                } else {
                    textView.text = stringStringMap[titles[i]]
                }
                columnIndex++
                if (textView.width != columnWidth) textView.width = columnWidth
            }
        }

        // 隐藏多余的列视图
        for (i in columnIndex - 2..titles.lastIndex) {
            holder.scrollLayout.getChildAt(i)?.visibility = View.GONE
        }
    }

    // 是否为需要汇总的列
    override fun isSummaryColumn(columnIndex: Int): Boolean {
        // Footer positions are scroll positions, so 2 is added back. Positions 5 and 6 map to
        // title indexes 7 and 8, the 合计数量 and first branch columns, when no earlier column is
        // hidden.
        val index = columnIndex + 2
        return index in 7..8
    }

    override fun updateTotal(totals: Map<String, BigDecimal>) {
        // The footer size counts only the visible scroll columns.
        val visibleCount = visibleColumns.count { it } - 2
        val footerValues = SparseArray<String>(visibleCount)
        var columnIndex = 0

        // 遍历每一列，处理只有可见的列
        for ((index, visible) in visibleColumns.withIndex()) {
            if (visible) {
                if (columnIndex >= 2) {
                    // 找到当前列从 totals 中获取的数值
                    val value = when (index) {
                        // Only title index 7 and the branch columns from 8 on get a formatted
                        // total looked up by title, and other visible scroll columns stay blank.
                        // With two branches and all columns visible, footer positions 5 to 7 hold
                        // values and 0 to 4 are empty.
                        7 -> AppUtils.formatWithScale(totals[titles[index]], DECIMAL_SCALE) // 总数量
                        in 8..visibleColumns.size -> AppUtils.formatWithScale(totals[titles[index]], DECIMAL_SCALE) // 各分店的数量
                        else -> ""
                    }
                    footerValues.put(
                        columnIndex - 2, value
                    )
                }
                columnIndex++
            }
        }

        // 更新 adapter 的底部行
        (adapter as GoodsTableAdapter).updateFooter(footerValues, visibleCount)
    }

    override fun bindAdapterTitles(adapter: GoodsTableAdapter) {

        val titles = titles
        val visibleColumns: BooleanArray = visibleColumns
        val filteredTitles: MutableList<String> = ArrayList()
        // Keeps the header titles in the same visible order that bindViewHolder and updateTotal
        // use.
        for (i in titles.indices) {
            if (visibleColumns[i]) {
                filteredTitles.add(titles[i])
            }
        }
        adapter.setHeaderTitles(filteredTitles.toTypedArray())
    }

    override fun onSearchOpened() {
        // The dialog edits a copy, so cancelling leaves statusChoices untouched; confirming copies
        // the selection back and calls refresh.
        DialogUtils.showChoiceDialog(
            context,
            arrayOf("停用", "停购", "停销"),
            statusChoices.copyOf(),
            { selected: BooleanArray, cancel: Boolean ->
                if (!cancel) {
                    for (index in selected.indices) {
                        statusChoices[index] = selected[index]
                    }
                    refresh()
                }
            },
            true
        )
    }
}
