/*
 * Shows a paged goods statistics table whose rows come from request code 144. The rows are
 * filtered by date range, staff, department, the two organization ids, three text filters read
 * from arguments and a three-flag status choice. loadOrders builds the request, appends each page
 * to the list adapter, redraws the footer totals from totalsMap and advances the page index.
 * onSearchOpened edits the status flags and reloads. bindItem lays each row across a fixed title
 * column, which holds the first two visible columns, and a scrolling area for the rest;
 * updateTotal fills a matching footer row. Tapping a row opens a detail fragment carrying the
 * row's s_ID and the current filters.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.api.FormRequestBody
import app.util.decimalParse as toBigDecimalOrDefault
import app.util.AppUtils
import app.util.StringUtils as CurrencyFormats
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import java.math.BigDecimal

class GoodsStatFragment: StatisticFilterBase() {
    /**
     * Organization ids arrive as strings in readArguments and are sent both in the request and to
     * the detail screen.
     */
    private var organizeId_fh: Int = 0
    private var organizeId_yh: Int = 0
    private var goodsname: String = ""
    private var spcode: String = ""
    private var sjcod: String = ""

    /**
     * One flag per status option offered in onSearchOpened; a true flag at position i adds code
     * i+1 to the status filter built in loadOrders.
     */
    private var statusChoices = booleanArrayOf(false, false, false)
    override fun openItem(position: Int) {
        // Rows are string maps; a null item ends the call without opening anything.
        val orderInfoMapIndexed: Map<String, String> = listAdapter().getItem(position) as Map<String, String>? ?: return
        val bun = Bundle()
        // The row's s_ID becomes the goods id of the detail query, while the other values carry
        // this screen's filters over, so the detail covers the same range.
        bun.putInt("goodsid", AppUtils.parseInt(orderInfoMapIndexed["s_ID"]))
        bun.putInt("organizeid_fh", organizeId_fh)
        bun.putInt("organizeid_yh", organizeId_yh)
        bun.putString("startdate", startDate())
        bun.putString("enddate", endDate())
        bun.putInt("staffid", staffId())
        bun.putInt("departid", departId())
        bun.putString("title", "机构要货明细统计")
        val fragment = StockStatisticActivity()
        fragment.setArguments(bun)
        (getActivity() as BaseFragmentActivity).showFragment(fragment)
    }

    override fun readArguments(bun: Bundle) {
        super.readArguments(bun)
        organizeId_fh = AppUtils.parseInt(bun.getString("organizeid_fh", ""))
        organizeId_yh = AppUtils.parseInt(bun.getString("organizeid_yh", ""))
        this.goodsname = bun.getString("goodsname", "")
        this.spcode = bun.getString("spcode", "")
        this.sjcod = bun.getString("sjcod", "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Column order matters: bindItem, updateTotal and isSummaryColumn address columns by index
        // into this array, so inserting or reordering names shifts those index sets.
        setColumns(arrayOf(
            "商品编码",
            "商品名称",
            "要货数量",
            "确认数量",
            "发货数量",
            "收货数量",
            "发货退货数量",
            "发货退货金额",
            "收货退货数量",
            "收货退货金额",
            "速记码",
            "单位",
            "规格",
            "型号",
            "产地",
            "条码",
            "要货金额",
            "确认金额",
            "发货金额",
            "收货金额"
        ))
        // all columns visible at first
        setColumnVisibility(BooleanArray(columns().size) { true })
    }
    /**
     * Adds to the base footer setup by enabling the totals footer and disabling the header.
     */
    override fun showFooterView() {
        super.showFooterView()
        this.setFooterEnabled (true)
        this.setHeaderEnabled (false)
    }
    override fun loadOrders() {
        /*1停用,2停购,3停销,末尾追加0*/
        var whereid = StringBuilder()
            val bs = statusChoices.sliceArray(0..2)
            var i = 1
            for (b in bs) {
                if (b) {
                    whereid.append(i).append(',')
                }
                i++
            }
            // Drops the trailing comma, then 0 is always appended; flags [true,false,true] give
            // "1,3," then "1,3" then "1,3,0", and no flags give "0".
            if (whereid.length > 0) {
                whereid.deleteCharAt(whereid.lastIndex)
            }
            if (whereid.length > 0) {
                whereid.append(",0")
            } else {
                whereid.append("0")
            }
        // Arguments are positional, so their order must follow FormRequestBody's parameters; the
        // status list is passed as the builder itself.
        apiService().postData(
            code = 144,
            body = FormRequestBody(
                pageSize(),
                pageIndex(), startDate(),
                endDate(),
                goodsname,
                sjcod,
                spcode,
                "",
                organizeId_yh,
                organizeId_fh,
                staffId(),
                departId(),
                1,
                sortType(),
                whereid,
                BaseApplication.getUserID()
            )
        ).map(responseMapper()).subscribe(lifecycle, { response ->

            val orders = response.toMapList()
            listAdapter().let {
                it.addAll(
                    orders.subList(
                        0,
                        orders.lastIndex
                    )
                )
            }
            // Footer totals are redrawn after every page, and then the page index moves on so the
            // next load-more call fetches the following page.
            updateTotal(totalsMap())
            setPageIndex(pageIndex() + 1)
        }, { err ->
            viewBinding().refreshLayout.finishRefresh()
            viewBinding().refreshLayout.finishLoadMore()
            DialogUtils.showError(getContext(), err)
        }, {
            // On completion the same two indicators are stopped.
            viewBinding().refreshLayout.finishRefresh()
            viewBinding().refreshLayout.finishLoadMore()
        })
    }
    protected override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindItem(
        holder: T,
        position: Int,
        authed: Boolean
    ) {
        val item = listAdapter().getItem(position) as Map<String, String?>? ?: return
        val itemView = holder as BasicStatisticAdapter.RowHolder
        val sl: ViewGroup = itemView.scrollLayout
        val tp = sl.getChildAt(0) as TextView
        val screenWidth: Int = (listAdapter() as BasicStatisticAdapter).getScreenWidth()
        // Each cell gets one fifth of the screen width, so 1080 px gives 216 px per cell and about
        // five columns fit before scrolling.
        val dw = screenWidth / 5
        var flag = true
        val count = columns().size
        var index = 0
        var sl_child_first_index = 0
        while (flag && index < count) {
            // Hidden columns take no cell. The first two visible columns fill the fixed title
            // column, and later ones fill scrollLayout at their position minus two. When no
            // TextView exists at that spot, a new one is added to scrollLayout.
            if (columnVisibility()[index]) {
                val text: TextView = (if (sl_child_first_index < 2) itemView.titleColumn.getChildAt(sl_child_first_index) else sl.getChildAt(
                    sl_child_first_index - 2
                )) as? TextView
                    ?: listAdapter().addLimitTextView(sl, tp)
                // Cells are made visible again because an earlier binding may have hidden them.
                // Indices 7, 9 and 16–19 show formatted money only when authed, otherwise ***;
                // other columns show the raw map value.
                text.setVisibility(View.VISIBLE)
                /*敏感集合*/text.setText(
                    if (intArrayOf(
                            7,
                            9,
                            16,
                            17,
                            18,
                            19
                        ).contains(index)
                    ) if (authed) AppUtils.formatMoney(
                        item[columns()[index]]
                    ) else "***" else item[columns()[index]]
                )
                sl_child_first_index++
                if (text.getWidth() != dw) {
                    // The width is set only when it differs.
                    text.setWidth(dw)
                }
            }
            if (index == count - 1) {
                flag = false
                // hide the cells left over from columns that are no longer visible
                val iterator: Iterator<View?> = IntRange(
                    sl_child_first_index - 2
                    , count - 1
                ).map {
                    // getChildAt gives null for an index outside the children, and the safe call
                    // below skips it. With 20 columns and 15 visible, scroll cells 0–12 are
                    // filled, so cells 13–19 are hidden.
                    sl.getChildAt(
                        it
                    )
                }.iterator()
                while (iterator.hasNext()) {
                    iterator.next()?.setVisibility(View.GONE)
                }
            }
            ++index
        }
    }

    override fun updateTotal(totalsList: Map<String, BigDecimal>) {
        val visibility = columnVisibility()
        var count = 0
        for (b in visibility) {
            if (b) {
                count++
            }
        }
        // This leaves the number of visible scroll columns, because the first two visible columns
        // sit in the title area and have no footer cell.
        count -= 2
        val totalRow = SparseArray<String>(count)
        var index = 0
        var sl_child_first_index = 0
        for (b in columnVisibility()) {
            if (b) {
                // Footer cells are keyed by scroll position, which matches bindItem's offset of
                // two. Indices 2–6 and 8 show quantity totals, 7, 9 and 16–19 show money totals
                // masked unless canViewAmount, and any other column shows an empty string.
                if (sl_child_first_index >= 2) {
                    totalRow.put(
                        sl_child_first_index - 2,
                        /*统计列集合*/if (intArrayOf(2, 3, 4, 5, 6, 8).contains(index)) AppUtils.formatNumber(
                            totalsList[columns()[index]], CurrencyFormats.QUANTITY
                        ) else if (intArrayOf(7, 9, 16, 17, 18, 19).contains(
                                index
                            )
                        ) if (canViewAmount()) AppUtils.formatMoney(totalsList[columns()[index]]) else "***" else ""
                    )
                }
                sl_child_first_index++
            }
            index++
        }
        (listAdapter() as BasicStatisticAdapter).updateFooter(totalRow, count)
    }

    override fun accumulateTotals(orders: List<Map<String, String>>) {
        val totals = totalsMap()
        for (order in orders) {
            for ((_,  pair) in order.iterator().withIndex()) {
                // Sums each value whose key contains one of these three substrings into totalsMap
                // under the same key; the parsed value is added to whatever total is already
                // stored.
                if (pair.key.contains("数量") || pair.key.contains("金额") || pair.key
                        .contains("毛利")
                ) {
                    totals.put(pair.key, AppUtils.toBigDecimal(totals[pair.key]) + pair.value.toBigDecimalOrDefault())
                }

            }
        }


    }

    override fun isSummaryColumn(index: Int): Boolean {
        // The index is a scroll-area position, so two is added for the title columns: position 0
        // maps to column 2 and counts as summed, while position 5 maps to column 7 and does not.
        return intArrayOf(2,3,4,5,6,8).contains(index+2)
    }

    override fun onSearchOpened() {
        // A copy is passed so that cancelling leaves statusChoices unchanged. On confirm the choices
        // are copied back and the data reloads.
        DialogUtils.showMultiChoice(getContext(), arrayOf(
            "停用", "停购", "停销"
        ), statusChoices.copyOf(),  { choice: BooleanArray, isCancel: Boolean ->
            if (!isCancel) {
                run {
                    // Copies each confirmed flag into the existing array by position; loadOrders
                    // reads only the first three.
                    var i = 0
                    for (b in choice) {
                        statusChoices[i] = b
                        i++
                    }
                }
                refreshData()
            }
        },true)
    }
}
