/*
 * Shows a per-customer report with eight fixed columns, loads it page by page, keeps the totals
 * row apart and can print the list. loadOrders removes the last response row into columnTotals,
 * appends the remaining rows and passes the totals to updateTotal, which writes them into the
 * adapter footer. bindItemView and updateTotal place visible columns the same way: two fixed cells
 * first, then scrolling cells. printType, the chosen printer width, is restored in onCreate,
 * changed by the settings action and saved in onDestroyView. onSearchOpened copies the rows, dates
 * and totals into the arguments and sends them to a saved default printer or to BluetoothMain.
 */
package app.report

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import app.order.setupSearchCallback
import app.util.AppUtils
import app.util.DialogUtils
import app.util.ParcelableList
import app.util.PrefsHelper
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BluetoothMain
import print.ReportPrinter
import java.math.BigDecimal
import java.util.LinkedHashMap
import kotlin.math.max

class ReportFragment : BaseBillFragment2(){
    private var printType: Int = 0
    /**
     * Totals are keyed by column title, and LinkedHashMap keeps them in response order for the
     * "合计" entries added when printing.
     */
    private val columnTotals : MutableMap<String, BigDecimal> = LinkedHashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles   = arrayOf(
            "序号", "客户名称", "客户编码", "销售金额", "实收金额",
            "欠款金额", "整单优惠", "含税金额"
        )
        val size = titles.size
        visibleColumns = BooleanArray(size) { true }
        // The current printType (0 on first use) is the default when nothing is stored under the
        // class name plus "printerType".
        val ordinal = PrefsHelper.getPrivateSpValue(
            requireContext(),
            ReportFragment::class.java.simpleName + "printerType",
            printType
        ) as Number
        printType = ordinal.toInt()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        PrefsHelper.putUserValue(requireContext(),
            ReportFragment::class.java.simpleName + "printerType", printType)
    }

    override fun showFooterView() {
        // Pull refresh is off, the search view is removed and the footer is hidden. The action
        // slot shows a settings icon that runs onActionViewClick, and the secondary slot shows a
        // print icon.
        pullRefreshEnable = false
        binding.root.removeView(searchBinding.root)
        binding.footer.visibility = View.GONE
        showSecAction = true
        actionResId = R.drawable.ic_baseline_settings_24
        secActionResId = R.drawable.ic_baseline_print_white_24
    }

    override fun loadOrders() {
        dataCapture
            .load(setupSearchCallback(requireContext(), { data, _ ->
                // the last row holds the column totals
                columnTotals.putAll((data as MutableList).removeAt(data.lastIndex).mapValues { AppUtils.parse(it.value) })
                // putAll overwrites key by key, so each later page replaces the totals with its
                // own last row. If only the totals row came back, nothing is added and page stays
                // the same.
                if (data.isNotEmpty()) {
                    adapter.addAll(data)
                    page++
                }
                updateTotal(columnTotals)
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
            }),
                listOf(180,20, page, startDate, endDate, staffId, partnerId, stockId,
                    BaseApplication.getUserID()
                )

            )
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindItemView(
        viewHolder: T,
        position: Int,
        autoScroll: Boolean
    ) {
        val rowHolder = viewHolder as BasicStatisticAdapter.RowHolder
        val row     = adapter.getItem(position) as Map<String, String>? ?: return
        val text      = rowHolder.scrollLayout.getChildAt(0) as TextView
        // Each cell is one fifth of the adapter's screen width.
        val colWidth  = (adapter as BasicStatisticAdapter).screenWidth / 5
        var colCount  = 0
        for (i in titles.indices) {
            if (!visibleColumns.get(i)) {
                continue
            }
            // Visible columns are packed in order: the first two go into titleColumn children 0
            // and 1, and later ones go into scrollLayout child colCount - 2. A missing cell is
            // created from the template text view with addLimitTextView.
            val cell: View? = if (colCount < 2) {
                rowHolder.titleColumn.getChildAt(colCount)
            } else {
                rowHolder.scrollLayout.getChildAt(colCount - 2)
            }
            val tv  = (cell as? TextView) ?: adapter.addLimitTextView(rowHolder.scrollLayout, text)
            colCount++
            tv.visibility = View.VISIBLE
            if (i == 0) {
                tv.text = "" + (position + 1)
            } else if (i in 3..7) {
                tv.text = if (autoScroll) {
                    AppUtils.formatMoney(row[titles[i]])
                } else {
                    "***"
                }
            } else {
                tv.text = row[titles[i]]
            }
            if (tv.width != colWidth) {
                tv.width = colWidth
            }
        }
        (colCount - 2..max(titles.lastIndex, rowHolder.scrollLayout.childCount - 1)).map {
            // Scroll cells from colCount - 2 up to the larger of the last title index and the last
            // child index are hidden. getChildAt returns null past the end, and filterNotNull
            // drops those. With all eight columns visible, children 0 to 5 hold columns 2 to 7,
            // and any child from 6 on is hidden.
            rowHolder.scrollLayout.getChildAt(
                it
            )
        }.filterNotNull().forEach { view -> view.visibility = View.GONE }
    }

    override fun updateTotal(map: Map<String, BigDecimal>) {
        val footer = SparseArray<String>()
        var index = 0
        var colCount = 0
        for (title in titles) {
            // Amount columns 3 to 7 get a money total, or "***" when isCanViewAmount is false; all
            // other columns get an empty string.
            val totalText =
                if (index in 3..7) if (isCanViewAmount) AppUtils.formatMoney(
                    map[title]
                ) else "***" else ""
            // The footer skips the first two visible columns and is keyed by visible position - 2,
            // matching how the row cells are packed.
            if (visibleColumns.get(index)) {
                val pos = colCount++ - 2
                // With all columns visible, titles 2 to 7 land at footer positions 0 to 5, and the
                // footer is sized for titles.size - 2 = 6 cells.
                if (pos >= 0) footer.put(pos, totalText)
            }
            index++
        }
        (adapter as BasicStatisticAdapter).updateFooter(footer, titles.size - 2)
    }

    override fun onSearchOpened() {
        val bundle = arguments
        if (bundle != null) {
            // The report flag, title, dates, printType, the adapter's rows and each total (under
            // its title plus "合计") are written into the fragment's own arguments, and the printer
            // path reads them back with requireArguments.
            bundle.putBoolean("report", true)
            bundle.putString("报表名称", fragmentTitle)
            bundle.putString("开始日期", startDate)
            bundle.putString("结束日期", endDate)
            bundle.putInt("printType",printType)
            bundle.putParcelable("list", ParcelableList(adapter.items))
            for ((key, value) in columnTotals) {
                bundle.putString(key + "合计", AppUtils.formatMoney(value))
            }
        }
        val defaultPrinter = PrefsHelper.getPrivateSpValue(
            requireContext(),
            "default_print", ""
        )
        // A non-empty "default_print" value prints directly through ReportPrinter, whose second
        // argument is true when the value contains "{". A loading indicator is shown and then
        // hidden again on success or on failure.
        if (defaultPrinter.isNotEmpty()) {
            val base: Context? = getActivity()
            (base as? BaseActivity)?.showLoading(false)
            ReportPrinter(defaultPrinter, defaultPrinter.contains("{"))
                .print(requireContext(), requireArguments())
                .subscribe(lifecycle,
                    { result: Pair<Boolean, String> ->
                        DialogUtils.showMessage(getActivity(), result.second)
                        (getActivity() as? BaseActivity)?.scheduleHideLoading()
                    }) { ex: Throwable? ->
                    DialogUtils.showMessage(
                        context,
                        "打印失败" + ex!!.message
                    )
                    (getActivity() as? BaseActivity)?.scheduleHideLoading()
                }
        } else {
            // Without a default printer, BluetoothMain is started with request code 0.
            startActivityForCode(Intent(
                getActivity(),
                BluetoothMain::class.java
            ).also {
                // The bundle is handed over through StringUtils.tempBundle before the
                // activity starts, not through intent extras.
                StringUtils.tempBundle = bundle
            }, 0)
        }
    }

    override fun onActionViewClick() {
        DialogUtils.showSingleChoiceDialog(
            context, "选择打印机类型", arrayOf(
                "58打印机",
                "80打印机",
                "110打印机"
            ), printType, true
        ) { _, which ->
            if (which >= 0) {
                // A negative which leaves printType unchanged. Otherwise the choice is 0 for 58, 1
                // for 80 or 2 for 110, and it is saved when the view is destroyed.
                printType = which
            }
        }
    }

    override fun openItem(i: Int) {

    }


}
