/*
 * Filter form for the salesman sales ranking. Besides the usual lookup rows, it has a bill-type
 * multi-choice row whose options depend on build flags, and two spinner rows whose adapters come
 * from string arrays. Choices are stored in delegateItem, which bindSpinner also reads to restore
 * a spinner's position. Search copies the arguments and opens SalesReportActivity through
 * showFragment, with no permission check.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.util.BuildFlags
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import java.lang.StringBuffer

class SalesmanFilterFragment : BaseBillFragment() {
    override fun onClick(view: View?) {
        // A null view reads as id 0 and is handled like any other non-search click.
        if ((view?.id ?: 0) != R.id.search) {
            super.onClick(view)
        } else {
            clearSearchFocus()
            val args = Bundle(requireArguments())
            args.putString("ordertypename", args.getString("name", ""))
            args.putString("title", "业务员销售排行榜")
            val reportActivity = SalesReportActivity()
            reportActivity.arguments = args
            (activity as BaseFragmentActivity).showFragment(reportActivity)
        }
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        if (showItem.key == "filterBills") {
            // The flags are tested in order and the first true one wins. Only a release build with
            // branch support gets the three extra branch and invoice types.
            val types = when {
                BuildFlags.isStaging -> arrayOf("销售单", "销售退货单", "零售单")
                BuildFlags.isStandard -> arrayOf("销售单", "销售退货单", "委托结算单", "零售单")
                BuildFlags.isRelease -> {
                    if (BaseApplication.isBranchSupport())
                        arrayOf("销售单", "销售退货单", "销售换货单", "委托结算单", "零售单", "销售发票", "机构发货单", "机构发货退货单")
                    else
                        arrayOf("销售单", "销售退货单", "销售换货单", "委托结算单", "零售单")
                }
                else -> arrayOf("销售单", "销售退货单", "销售换货单", "委托结算单", "零售单")
            }
            DialogUtils.showMultiChoiceDialog(
                context, types, BooleanArray(types.size), { booleans, cancel ->
                if (!cancel) {
                    // first: selected names, second: their mapped type codes
                    val selected = StringBuffer() to StringBuffer()
                    // Both buffers grow together, one entry per checked box in list order.
                    // Checking 销售单 and 零售单 yields the names 销售单,零售单 and their two codes from
                    // getTypeMap, each buffer with a trailing comma trimmed below.
                    booleans.forEachIndexed { index, isSelected ->
                        if (isSelected) {
                            val entryName = types[index]
                            selected.first.append(entryName).append(',')
                            selected.second.append(StringUtils.getTypeMap()[entryName]).append(',')
                        }
                    }
                    // Checking only the names buffer is enough because the codes buffer is filled
                    // in step. With nothing checked, neither key is written and the previous
                    // choice stays.
                    if (selected.first.isNotEmpty()) {
                        selected.first.deleteCharAt(selected.first.lastIndex)
                        selected.second.deleteCharAt(selected.second.lastIndex)
                        // Codes go under the key filterBills and display names under the showKey
                        // filterBillsNames, matching the row declared in getShowItems.
                        delegateItem.writeValue(
                            null,
                            showItem.key,
                            selected.second.toString()
                        )
                        delegateItem.writeValue(
                            null,
                            showItem.showKey,
                            selected.first.toString()
                        )
                    }
                }
            }, true
            )
        } else super.onItemClick(view, showItem)
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        spinner.adapter = when (showItem.key) {
            "targetType" -> ArrayAdapter(
                requireContext(), R.layout.spinneritem, R.id.textView,
                resources.getStringArray(R.array.goods_sale_status)
            )
            "dateType" -> ArrayAdapter(
                requireContext(), R.layout.spinneritem, R.id.textView,
                resources.getStringArray(R.array.bill_date_type)
            )
            else -> TODO()
        }
        // The stored value is the spinner position itself. When nothing is stored yet, the spinner
        // falls back to the first entry.
        spinner.setSelection(delegateItem.readValue(Int::class.java, null, showItem.key) ?: 0)
    }

    /**
     * The last two rows have an empty showKey, and their display comes from the adapters
     * bindSpinner sets up.
     */
    override fun getShowItems(): List<BillShownItem> {
        return listOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
            BillShownItem("stockid", "仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
            BillShownItem("filterBills", "单据类型", "filterBillsNames", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.CUSTOM),
            BillShownItem("targetType", "统计类型", "", ViewType.Spinner.toFlag()),
            BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag())
        )
    }
}
