/*
 * Shows a paged, two-part table of stock request rows. Query code 163 is posted with the current
 * filters, and each page of rows goes to the adapter while the page counter moves forward. Each
 * row is bound by walking the visible columns: the first two go into a fixed title column and the
 * rest into a scrolling strip. Amount cells are masked without view permission, and a footer sums
 * the quantity and amount columns.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.SqlDataResponse
import java.math.BigDecimal
import app.api.FormRequestBody
import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils

class StockExecutionFragment : StatisticFilterBase() {
    private var dateType = 0

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        // The argument is shifted by one before it is sent as the date type, so an absent value
        // yields 2 and 0 yields 1.
        dateType = bundle.getInt("dateType", 1) + 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setColumnNames(arrayOf(
            "单据日期","单据编号","商品编码","商品名称","单位","要货数量","要货金额","确认数量","确认金额","发货数量","发货金额",
            "收货数量","收货金额","未发货数量","未发货金额","未收货数量","未收货金额","库存数量","审核人","制单人",
            "经手人","发货机构编码","发货机构","部门名称","到货日期"
        ))
        // All 25 columns start visible. The index lists used below (6, 8 … 16 for amounts and 5, 7
        // … 15 for quantities) refer to positions in this array.
        setColumnVisibility(BooleanArray(columnNames().size) { true })
    }

    override fun showFooterView() {
        super.showFooterView()
        setHeaderFilterVisible(false)
        setFooterFilterVisible(false)
    }
    
    override fun loadOrders() {
        dataCapture.postQuery(
            code = 163,
            body = FormRequestBody(
                pageSize(), page(), startDate(), endDate(), storeId(), supplierId(), goodsId(), 0,
                BaseApplication.getUserID(), categoryId(), dateType, "", "", "", BaseApplication.getUserID()
            )
        ).map(responseMapper()).subscribe(lifecycle, { response: SqlDataResponse ->
            val dataList = response.toMapList()
            // Every row except the last is added to the list, and the page counter advances only
            // after a successful response.
            adapter().addAll(dataList.subList(0, dataList.lastIndex))
            updateTotal(totals)
            page = page() + 1
        }, { error: Throwable ->
            binding().refreshLayout.finishRefresh()
            binding().refreshLayout.finishLoadMore()
            DialogUtils.showError(context, error)
        }, {
            binding().refreshLayout.finishRefresh()
            binding().refreshLayout.finishLoadMore()
        })
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindItem(holder: T, position: Int, canViewAmount: Boolean) {
        val data = adapter().getItem(position) ?: return
        val vh = holder as BasicStatisticAdapter.RowHolder
        val contentLayout = vh.scrollLayout
        val template = contentLayout.getChildAt(0) as TextView
        // Each cell is set to a fifth of the screen width, for example 216 px on a 1080 px screen.
        val width = (adapter() as BasicStatisticAdapter).getScreenWidth() / 5
        var index = 0
        for (i in 0..columnNames().lastIndex) {
            if (!columnVisibility()[i]) continue
            // the first two visible columns sit in the fixed title column, the rest in the scrollable part
            val textView =
                if (index < 2) vh.titleColumn.getChildAt(index)
                else contentLayout.getChildAt(index - 2)
            // Where the slot does not hold a TextView, a new one is added to the scrolling strip,
            // using its first child as the template.
            val itemView = if (textView is TextView) textView else null ?: adapter().addLimitTextView(contentLayout, template)
            itemView.visibility = View.VISIBLE
            itemView.text =
                if (i in intArrayOf(6, 8, 10, 12, 14, 16)) {
                    if (canViewAmount) AppUtils.formatAmount(data[columnNames()[i]]) else "***"
                } else data[columnNames()[i]]
            index++
            if (itemView.width != width) itemView.width = width
        }
        // Scrolling children from slot index - 2 onward are hidden, clearing cells left over from
        // an earlier bind. With all 25 columns visible, slots 0 to 22 stay shown.
        for (j in (index - 2)..columnNames().lastIndex) {
            contentLayout.getChildAt(j)?.apply { visibility = View.GONE }
        }
    }

    override fun updateTotal(sum: Map<String, BigDecimal>) {
        // Footer cells skip the two fixed columns, so keys run from 0. Quantity sums use the
        // quantity format, amounts are formatted or masked, and all other columns stay blank.
        val size = columnVisibility().count { it } - 2
        val array = SparseArray<String>(size)
        var colIndex = 0
        for ((index, show) in columnVisibility().withIndex()) {
            if (show) {
                if (colIndex >= 2) array.put(colIndex - 2,
                    if (index in intArrayOf(6, 8, 10, 12, 14, 16)) {
                        if (canViewAmount()) AppUtils.formatAmount(sum[columnNames()[index]]) else "***"
                    } else if (index in intArrayOf(5, 7, 9, 11, 13, 15)) {
                        AppUtils.formatNumber(sum[columnNames()[index]], StringUtils.QUANTITY_FORMAT)
                    } else "")
                colIndex++
            }
        }
        (adapter() as BasicStatisticAdapter).updateFooter(array, size)
    }

    /**
     * The index is a scrolling-strip position, and adding the two fixed columns maps it back to a
     * column, so index 3 is the requested quantity column 5.
     */
    override fun isSummaryColumn(index: Int) = index + 2 in intArrayOf(5, 7, 9, 11, 13, 15)
}
