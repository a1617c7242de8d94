/*
 * Shows a paged table of per-staff purchase statistics, with one row per staff member and a footer
 * of column totals. loadOrders fetches each page through dataCapture, strips the trailing totals
 * row into totals, and then calls updateTotal. Rows and footer are laid out from the shared titles
 * and visibleColumns arrays, so a column-choice change has to rebind the header, the footer and
 * the rows together. The bill-type choices are turned into the comma-separated billTypeSummary
 * that goes into the query, and the first four flags are passed on to the detail fragment when a
 * row is opened.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import java.math.BigDecimal

class StaffPurchaseStatFragment : BillStatisticFragment() {

    /**
     * The first four entries are bill types that StringUtils.getBillTypeMap turns into codes; the
     * fifth only drives the showDisabled toggle in the same multi-choice dialog.
     */
    private val billTypeNames = arrayOf("进货单", "进货退货单", "进货换货单", "受托结算单", "显示停用")
    private var showDisabled = 1
    private var billTypeSummary = ""
    private var billTypeChoices = BooleanArray(5) { true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "职员编码",
            "职员名称",
            "进货次数",
            "入库数量",
            "入库金额",
            "进货数量",
            "进货均价",
            "进货金额",
            "含税均价",
            "价税合计",
            "获赠数量",
            "获赠金额",
            "税额",
            "成本均价",
            "成本金额",
            "速记码"
        )
        // Indices 0 to 11 start visible, and indices 12 to 15 start hidden until they are chosen
        // in the column dialog.
        visibleColumns = BooleanArray(titles.size) { it <= 11 }
    }

    override fun loadOrders() {
        // The callback pops the last row as the totals and appends the rest, then advances page so
        // the next call fetches the following page.
        dataCapture.load(paginate({ result: MutableList<Map<String, String>>, _: Array<String> ->
            // the last row carries the column totals
            val total = result.removeAt(result.lastIndex)
            // The totals are keyed by column title, which is the same key that updateTotal looks
            // up through titles[index].
            total.forEach { (k, v) -> totals[k] = AppUtils.toBigDecimal(v) }
            adapter.addAll(result)
            updateTotal(totals)
            page += 1
        }), listOf(192, pageSize, page, startDate, endDate, goodsId, stockId,
            partnerId, departId, 0, 0, 0, staffId, showDisabled, billTypeSummary,
            searchBinding.searchInput.text?.toString() ?: "", BaseApplication.getUserID()))
    }

    override fun openItem(position: Int) {
        val item = adapter.getItem(position) as? Map<String, String> ?: return
        val fragment = BillStatisticFragment2()
        val bundle = Bundle()
        bundle.putAll(arguments)
        bundle.putString("startdate", startDate)
        bundle.putString("enddate", endDate)
        // Only the four bill-type flags are forwarded, since index 4 is the show-disabled toggle
        // and not a bill type.
        bundle.putBooleanArray("billTypes", billTypeChoices.take(4).toBooleanArray())
        bundle.putString("title", item["职员名称"] + "采购统计明细")
        bundle.putInt("staffid", AppUtils.toInt(item["职员ID"]))
        fragment.arguments = bundle
        (activity as? BaseFragmentActivity)?.showFragment(fragment)
    }

    override fun showFooterView() {
        super.showFooterView()
        showActionView = true
        showSecAction = true
        actionResId = R.drawable.ic_baseline_settings_24
        secActionResId = R.drawable.ic_baseline_filter_alt_24
        // Flags passed in by a parent fragment replace the first four local choices, so the
        // summary and later detail screens keep the parent's filter.
        val billTypes = arguments?.getBooleanArray("billTypes") ?: billTypeChoices.take(4).toBooleanArray()
        billTypes.copyInto(billTypeChoices, 0, 0, 4)
        val billBuf = StringBuilder()
        billTypes.forEachIndexed { index: Int, value: Boolean ->
            if (value) {
                billBuf.append(StringUtils.getBillTypeMap()[billTypeNames[index]]).append(',')
            }
        }
        // This drops the trailing comma, so codes A and B become "A,B".
        billBuf.deleteCharAt(billBuf.lastIndex)
        billTypeSummary = billBuf.toString()
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindViewHolder(viewHolder: T, position: Int, selected: Boolean) {
        val holder = viewHolder as BasicStatisticAdapter.RowHolder
        val item = adapter.getItem(position) as? Map<String, String> ?: return
        val template = holder.scrollLayout.getChildAt(0) as TextView
        // Each cell is one fifth of the adapter's screen width, and the width is set only when it
        // differs so unchanged cells are left alone.
        val columnWidth = (adapter as BasicStatisticAdapter).screenWidth / 5
        var colIndex = 0
        // colIndex counts visible columns only. The first two go into titleColumn children 0 and
        // 1, and the later ones go into scrollLayout child colIndex-2. When no TextView exists
        // there yet, one is created from the template.
        titles.forEachIndexed { index, _ ->
            if (visibleColumns[index]) {
                // the first two visible columns sit in the fixed title column
                var view = if (colIndex < 2) {
                    holder.titleColumn.getChildAt(colIndex)
                } else {
                    holder.scrollLayout.getChildAt(colIndex - 2)
                }
                if (view !is TextView) {
                    view = adapter.addLimitTextView(holder.scrollLayout, template)
                }
                colIndex++
                view.visibility = View.VISIBLE
                // Amount and price columns show "***" without cost permission. The tax column (12)
                // is checked against amount permission instead, and columns 0, 1 and 15 show the
                // raw value.
                view.text = when (index) {
                    2, 3, 5, 10 -> AppUtils.formatWithScale(item[titles[index]], StringUtils.SCALE_AMOUNT)
                    4, 7, 9, 11, 14 -> if (isCanViewCost()) AppUtils.formatMoney(item[titles[index]]) else "***"
                    6, 8 -> if (isCanViewCost()) AppUtils.formatWithScale(item[titles[index]], StringUtils.SCALE_PRICE) else "***"
                    12 -> if (isCanViewAmount()) AppUtils.formatMoney(item[titles[index]]) else "***"
                    13 -> if (isCanViewCost()) AppUtils.formatWithScale(item[titles[index]], StringUtils.SCALE_PRICE) else "***"
                    else -> item[titles[index]]
                }
                if (view.width != columnWidth) {
                    view.width = columnWidth
                }
            }
        }
        // These lines hide scroll cells left over from a wider layout. With the default 12 visible
        // columns, children 10 to 15 are hidden, and getChildAt gives null past the end, hence the
        // safe call.
        val otherViews = colIndex - 2..titles.lastIndex
        otherViews.map { holder.scrollLayout.getChildAt(it) }.forEach { it?.visibility = View.GONE }
    }

    override fun updateTotal(map: Map<String, BigDecimal?>) {
        // Footer cells are keyed by scroll position (visible order minus the two fixed columns).
        // Columns 6, 8, 13 and 15 get an empty string rather than a total.
        val pages = SparseArray<String>(visibleColumns.count { it } - 2)
        var it = 0
        visibleColumns.forEachIndexed { index, visible ->
            if (visible) {
                if (it >= 2) {
                    val text = when (index) {
                        2, 3, 5, 10 -> AppUtils.formatWithScale(map[titles[index]], StringUtils.SCALE_AMOUNT)
                        4, 7, 9, 11, 14 -> if (isCanViewCost()) AppUtils.formatMoney(map[titles[index]]) else "***"
                        12 -> if (isCanViewAmount()) AppUtils.formatMoney(map[titles[index]]) else "***"
                        else -> ""
                    }
                    pages.put(it - 2, text)
                }
                it++
            }
        }
        (adapter as BasicStatisticAdapter).updateFooter(pages, visibleColumns.count { it } - 2)
    }

    override fun bindAdapterTitles(adapter: BasicStatisticAdapter) {
        adapter.setHeaderTitles(titles.filterIndexed { index, _ -> visibleColumns[index] }.toTypedArray())
    }

    override fun onSearchOpened() {
        // A copy is handed to the dialog, so changes that end in a cancel leave billTypeChoices as
        // it was.
        DialogUtils.showMultiChoiceDialog(context, billTypeNames, billTypeChoices.copyOf(), { choices: BooleanArray, cancelled: Boolean ->
            if (!cancelled) {
                val buf = StringBuilder()
                choices.take(4).forEachIndexed { index: Int, value: Boolean ->
                    if (value) buf.append(StringUtils.getBillTypeMap()[billTypeNames[index]]).append(',')
                }
                // When no bill type is ticked, all four are re-enabled and listed in the summary,
                // while the show-disabled flag still follows choices[4].
                if (buf.length > 0) {
                    buf.deleteCharAt(buf.lastIndex)
                    billTypeChoices = choices.copyOf()
                } else {
                    billTypeChoices.fill(true, 0, 4)
                    billTypeNames.take(4).forEach { buf.append(StringUtils.getBillTypeMap()[it]).append(',') }
                    buf.deleteCharAt(buf.lastIndex)
                }
                billTypeSummary = buf.toString()
                showDisabled = if (choices[4]) 1 else 0
                // refresh reloads the data with the new billTypeSummary and showDisabled values.
                refresh()
            }
        }, true)
    }

    override fun onActionViewClick() {
        // Confirmed choices are copied into visibleColumns in place. Then the header titles, the
        // footer totals and every row are rebound, since all of them index through visibleColumns.
        DialogUtils.showColumnChoiceDialog(context, titles, visibleColumns.copyOf(), { choices: BooleanArray, hide ->
            if (!hide) {
                choices.forEachIndexed { index, value -> visibleColumns[index] = value }
                val statisticAdapter = adapter as BasicStatisticAdapter
                bindAdapterTitles(statisticAdapter)
                updateTotal(totals)
                adapter.notifyDataSetChanged()
            }
        })
    }
}
