/*
 * Shows a paged table of serial-number stock, one row per record keyed by column title. onCreate
 * sets fifteen titles, all visible, and readArguments takes the serial filter. loadOrders fetches
 * a page with the filters and adds it to the adapter. bindViewHolder fills each row's cells by
 * title and masks cost when it may not be seen.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import app.adapter.BaseListAdapter as TreeAdapter
import app.util.AppUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication

/**
 *序列号库存
 */
class StockStatisticFragment : BaseBillFragment2() {
    private var serial=""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set before super, so the value is in place when the base class's onViewCreated runs.
        dividerEnabled = false;
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "商品编码",
            "商品名称",
            "规格","型号", "仓库", "货位", "最近经手人", "客户", "供应商","序列号","当前状态", "入库时间", "出库时间","在库天数", "成本单价"
        )
        visibleColumns= BooleanArray(titles.size){true};
    }

    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        // An absent serial becomes an empty string, which is then sent as a load parameter.
        serial=arguments.getString("serial", "");
    }

    override fun <T : TreeAdapter<Map<String, String>>.ViewHolder> bindViewHolder(
        holder: T,
        position: Int,
        scroll: Boolean
    ) {
        val order=adapter.getItem(position)?:return

        holder as BasicStatisticAdapter.RowHolder
        var index = 0

        val firstCell = holder.scrollLayout.getChildAt(0) as TextView
        val screenWidth = (adapter as BasicStatisticAdapter).screenWidth
        // Every visible cell gets a fifth of the screen width, e.g. 1080 / 5 = 216 pixels.
        val cellWidth = screenWidth / 5
        val lastIndex = titles.lastIndex
        if (lastIndex >= 0) {
            var i=0
            while (i<=lastIndex) {
                if (visibleColumns[i]) {
                    // the first two visible columns sit in the fixed title column, the rest in the scrolling part
                    val cell = (if (index < 2) {
                        holder.titleColumn.getChildAt(index)
                    } else {
                        holder.scrollLayout.getChildAt(index-2)
                    }) as? TextView ?: adapter.addLimitTextView(holder.scrollLayout,firstCell);
                    index++
                    cell.visibility = View.VISIBLE
                    // Index 14 is the cost unit price column; without cost permission it shows
                    // "***" instead of the scaled value.
                    if (i == 14) {
                        cell.text =if (isCanViewCost) AppUtils.formatWithScale(order[titles[i]],StringUtils.DEFAULT_SCALE)  else  "***";
                    } else {
                        cell.text = order[titles[i]]
                    }
                    if (cell.width != cellWidth) {
                        cell.width = cellWidth
                    }
                }
                i++;
            }
        }

        // Hides leftover scrolling cells. With all 15 columns visible, index ends at 15, so slots
        // 13 and 14 are hidden. Children that don't exist are skipped.
        for (i in index - 2..titles.lastIndex) {
            val cell  = holder.scrollLayout.getChildAt(i) ?:continue;
            cell.visibility=View.GONE
        }

    }

    override fun loadOrders() {
        dataLoader.load(createCallback{list,_->
            adapter.addAll(list)
            // The page counter moves on only in the callback, so the next call asks for the
            // following page.
            page++;
        }, mutableListOf<Any>(
            178,
            20,
            page,
            startDate,
            endDate,
            serial,
                goodsId, stockId, 0, partnerId,
                staffId, 0, 0, 0, 0,
            BaseApplication.getUserID(),
        ))
    }

    override fun showFooterView() {
        super.showFooterView()
        // After the base footer is shown, the summary, total and pager are hidden.
        setSummaryVisible(false)
        setTotalVisible(false);
        setPagerVisible(false);
    }

    override fun bindAdapterTitles(adapter: BasicStatisticAdapter) {
        adapter.setHeaderTitles(titles)
    }
}
