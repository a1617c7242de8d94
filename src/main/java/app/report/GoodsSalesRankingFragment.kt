/*
 * Shows a paged goods sales ranking table with fixed and scrolling columns, and opens a price
 * history screen for a tapped row. loadOrders builds a positional parameter list from the date
 * range, ids, filter dialog state and option flags, then posts it. From the reply it splits the
 * last row off as totals and appends the other rows to the adapter. updateTotal and bindViewHolder
 * both walk titles together with visibleColumns: the first two visible columns go to the fixed
 * title column and the rest to the scrolling layout, and cost or amount cells are masked as "***".
 * The filter and option dialogs change shared fields and reload the list.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.api.FormRequestBody
import app.order.toBigDecimal
import app.util.AppUtils
import app.util.AppUtils.formatMoney
import app.util.AppUtils.formatWithScale
import app.util.AppUtils.parse
import app.util.DialogUtils
import app.util.StringUtils
import app.util.StringUtils.PRICE_SCALE
import app.util.StringUtils.QTY_SCALE
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.SalesHistory
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * @description: 商品销售排行列表
 */
class GoodsSalesRankingFragment : BaseBillFragment2() {

    private var filterType = 0
    private var dateType = 0
    private var targetType = 0
    /**
     * Five flags in the same order as the five options in onActionViewClick, with only the last
     * checked at first; the first three are sent as a position list and the last two as 0/1
     * values.
     */
    private var selectedColumns = booleanArrayOf(false, false, false, false, true)
    /**
     * Title indices 10 and 11, the last two columns, whose cells are shown only when cost can be
     * viewed.
     */
    private var visibleRange = 10..11
    private var filterText = ""

    /**
     * Passes the row's ProdId as an int, the product name plus a suffix as the title, and the
     * fragment's current store and partner ids.
     */
    override fun openItem(position: Int) {
        val item = adapter.getItem(position) ?: return
        val intent = Intent(context, SalesHistory::class.java)
        intent.putExtra("商品ID", AppUtils.toInt(item["ProdId"]))
        intent.putExtra("title", StringUtils.toSafeString(item["商品名称"]) + "历史售价")
        intent.putExtra("storeId", stockId)
        intent.putExtra("partnerid", partnerId)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "商品名称",
            "商品编码",
            "规格",
            "型号",
            "数量",
            "赠送数量",
            "成本均价",
            "平均售价",
            "金额",
            "赠送金额",
            "毛利",
            "毛利率"
        )
        // Every column starts visible; the flags are indexed in step with titles, which both the
        // footer and the row binding rely on.
        visibleColumns = BooleanArray(titles.size) { true }
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        // Bundle values are shifted up by one, so a missing argument (default 0) is sent as 1.
        dateType = bundle.getInt("dateType", 0) + 1
        targetType = bundle.getInt("targetType", 0) + 1
        pageSize = 100
    }

    override fun showFooterView() {
        super.showFooterView()
        showSecAction = false
        binding.footerView.visibility = View.GONE
        actionResId = R.drawable.ic_baseline_filter_alt_24
    }

    override fun loadOrders() {
        val options = mutableListOf<Any?>(
            pageSize,
            page,
            startDate,
            endDate,
            partnerId,
            stockId,
            departId,
            staffId,
            BaseApplication.getUserID()
        )
        // Takes the fourth and fifth option flags and adds each as 1 or 0; with the default flags
        // this adds 0 then 1.
        val columnsToRemove = selectedColumns.copyOfRange(3, 5)
        columnsToRemove.forEach { options.add(if (it) 1 else 0) }
        // The request body is positional, so the order in which values are appended must not
        // change.
        options.addAll(arrayOf(filterType, filterText))
        options.add(targetType)
        options.add(dateType)
        // 1-based positions of the checked flags among the first three, comma separated
        options.add(selectedColumns
            .copyOfRange(0, 3)
            .foldIndexed(StringBuilder()) { i, acc, b ->
                if (b) acc.append(i + 1).append(',') else acc
            }
            .also {
                // Drops the trailing comma; if none of the first three flags is set the string
                // stays empty, and flags true, false, true give "1,3".
                if (it.isNotEmpty()) it.deleteCharAt(it.length - 1)
            }
            .toString())
        // An empty string keeps its slot in the positional list.
        options.add("")
        options.add(filterBills)
        options.add(branchId)
        dataCapture
            .postData(code = 131, body = FormRequestBody(options))
            .map(responseHandler)
            .subscribe(lifecycle, { result ->
                val list = result.toMapList().toMutableList()
                // The last row of the reply is taken as the totals row, so the reply must contain
                // at least that row.
                val footer = list.removeAt(list.lastIndex) as MutableMap<String, String>
                // Each total is parsed to BigDecimal and stored by key, replacing any value from
                // an earlier page.
                footer.forEach { (k, v) -> totals[k] = toBigDecimal(v) }
                // The page only advances after a successful reply.
                page++
                adapter.setColumns(result.keywords)
                adapter.addAll(list as List<Map<String, String>>)
                updateTotal(totals)
            }, {
                // Both the refresh and the load-more indicators are stopped, since either one may
                // have started this load.
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
                DialogUtils.showException(context, it)
            }, {
                // On completion both indicators are stopped as well.
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
            })
    }

    override fun onSearchOpened() {
        val v = View.inflate(context, R.layout.listfilter, null)
        val name = v.findViewById<TextView>(R.id.textView)
        val accountno = v.findViewById<TextView>(R.id.accountno)
        v.findViewById<View>(R.id.ordername).visibility = View.GONE
        v.findViewById<View>(R.id.ordertype).visibility = View.VISIBLE
        val type = v.findViewById<TextView>(R.id.textView3)
        val spinner = v.findViewById<Spinner>(R.id.spinner)
        // The spinner choices come from a resource array, and the selected position becomes
        // filterType.
        val array = resources.getStringArray(R.array.goods_sales_ranking_filter)
        val filterAdapter = ArrayAdapter(
            requireContext(),
            R.layout.spinneritem,
            R.id.textView,
            array
        )
        spinner.adapter = filterAdapter
        type.text = "过滤类型"
        name.text = "过滤内容"
        AlertDialog.Builder(requireContext())
            .setView(v)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ ->
                filterType = spinner.selectedItemPosition
                filterText = accountno.text.toString()
                // Resetting to page 1 and clearing the adapter makes the filtered results replace
                // the list instead of being appended to it.
                page = 1
                adapter.clear()
                loadOrders()
            }
            .show()
    }

    override fun onActionViewClick() {
        // The dialog gets a copy of the flags, so cancelling leaves selectedColumns unchanged; on
        // confirm each returned flag is written back by index and the list is refreshed.
        DialogUtils.showMultiChoice(context, arrayOf("停用", "停购", "停销", "赠品计入销售成本", "只显示数量不为0商品"),
            selectedColumns.copyOf(), { which, cancel ->
                if (!cancel) {
                    which.forEachIndexed { index: Int, b: Boolean -> selectedColumns[index] = b }
                    refresh()
                }
            }, true)

    }

    override fun isSummaryColumn(index: Int): Boolean {
        // True only for index 2 or 3, since 2+2=4 and 3+2=5.
        return index + 2 in 4..5
    }

    override fun updateTotal(map: Map<String, BigDecimal>) {
        // Capacity is the number of visible scrolling columns, which excludes the two fixed title
        // columns.
        val footers = SparseArray<String>(visibleColumns.count { it } - 2)
        // footer cells are keyed by visible position, skipping the two fixed title columns
        var visibleIndex = 0
        visibleColumns.forEachIndexed { index, b ->
            if (b) {
                if (visibleIndex >= 2) {
                    var column = ""
                    // Only title indices 4–5 and 8–11 get a value, and every other column gets an
                    // empty string; indices 10–11 need both amount and cost permission.
                    when (index) {
                        in 10..11 -> {
                            column = if (isCanViewAmount && isCanViewCost)
                                formatMoney(map[titles[index]]) else "***"
                        }
                        in 8..9 -> {
                            column = formatMoney(map[titles[index]])
                        }
                        in 4..5 -> {
                            column = formatWithScale(map[titles[index]], QTY_SCALE)
                        }
                    }
                    // The key is shifted by two so the first scrolling column is 0; with all
                    // columns visible, title index 4 is stored under key 2.
                    footers.put(visibleIndex - 2, column)
                }
                visibleIndex++
            }
        }
        (adapter as BasicStatisticAdapter).updateFooter(footers, visibleColumns.count { it } - 2)
    }


    /**
     * After the base accumulation, each row's gross margin rate is rounded to two decimals with
     * HALF_UP and written back into the row, which must be a mutable map.
     */
    override fun accumulateTotals(list: List<Map<String, String>>) {
        super.accumulateTotals(list)
        list.forEach {
            (it as MutableMap<String, String>)["毛利率"] = parse(it["毛利率"])
                .setScale(2, RoundingMode.HALF_UP).toPlainString()
        }
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindViewHolder(
        holder: T,
        position: Int,
        visible: Boolean
    ) {
        val rowHolder = holder as BasicStatisticAdapter.RowHolder
        val item = adapter.getItem(position) ?: return
        // The first scrolling child serves as the template for any text views added below.
        val textView = rowHolder.scrollLayout.getChildAt(0) as TextView
        // Each cell is one fifth of the adapter's screen width wide.
        val width = (adapter as BasicStatisticAdapter).screenWidth / 5
        var index = 0
        for (i in titles.indices) {
            if (visibleColumns[i]) {
                // index counts only visible columns: the first two go into titleColumn, and later
                // ones into scrollLayout at index minus two.
                val view = if (index < 2)
                    rowHolder.titleColumn.getChildAt(index)
                else
                    rowHolder.scrollLayout.getChildAt(index - 2)
                index++
                val tv = view as? TextView ?: adapter.addLimitTextView(rowHolder.scrollLayout, textView)
                tv.visibility = View.VISIBLE
                when (i) {
                    in 4..5 -> {
                        tv.text = formatWithScale(item[titles[i]], QTY_SCALE)
                    }
                    6 -> {
                        // The cost price is masked unless the row is visible and cost can be
                        // viewed.
                        tv.text = if (!visible || !isCanViewCost)
                            "***" else formatWithScale(item[titles[i]], PRICE_SCALE)
                    }
                    7 -> {
                        tv.text = if (visible)
                            formatWithScale(item[titles[i]], PRICE_SCALE) else "***"
                    }
                    8 -> {
                        tv.text = if (visible) formatMoney(item[titles[i]]) else "***"
                    }
                    9 -> {
                        tv.text = if (visible) formatMoney(item[titles[i]]) else "***"
                    }
                    in visibleRange -> {
                        tv.text = if (visible && isCanViewCost)
                            formatMoney(item[titles[i]]) else "***"
                    }
                    else -> {
                        // Text columns such as name, code, spec and model are shown unformatted.
                        tv.text = item[titles[i]]
                    }
                }
                if (tv.width != width) {
                    tv.width = width
                }
            }
        }
        // Hides scrolling children from the first unused slot to titles.lastIndex, so cells left
        // over from a layout with more visible columns disappear; getChildAt gives null past the
        // end, which the safe call skips.
        val excesses = index - 2..titles.lastIndex
        excesses.map { rowHolder.scrollLayout.getChildAt(it) }.forEach { v ->
            v?.visibility = View.GONE
        }
    }

    override fun bindAdapterTitles(adapter: BasicStatisticAdapter) {
        with(adapter) {
            // Header titles containing 率 get a "(%)" suffix, while rows are still looked up by the
            // plain titles.
            val titles = titles.map { if (it.contains("率")) "$it(%)" else it }
            setHeaderTitles(titles.toTypedArray())
        }
    }
}
