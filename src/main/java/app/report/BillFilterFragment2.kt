/*
 * Filter screen for sales bill reports: it lists the filter rows, handles the bill-type
 * multi-choice row and the two spinner rows, and hands every other click to the parent class.
 * Chosen values go into `values`, with codes stored under each row's key and display text under
 * its showKey. Tapping search opens BranchStatisticFragment, which gets a copy of this fragment's
 * arguments plus its own title and order type name.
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
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillFilterFragment2 : BillFilterFragment4() {

    override fun onClick(view: View?) {
        // The elvis binds tighter than ==, so a null view compares 0 with the search id and falls
        // through to the parent handler.
        if (view?.id?:0 == R.id.search){
            clearSearchFocus()
            // The copy lets the two puts below change only the new fragment's arguments, not this
            // fragment's.
            val bundle = Bundle(requireArguments())
            bundle.putString("ordertypename", bundle.getString("name", ""))
            bundle.putString("title", "往来单位排行榜")
            val fragment = BranchStatisticFragment()
            fragment.arguments = bundle
            (activity as BaseFragmentActivity).showFragment(fragment)
        }else{
            super.onClick(view)
        }
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        currentItem = showItem
        if (showItem.key == "filterBills"){
            // The local build adds the exchange bill type; the dialog's choice flags line up with
            // these indexes.
            val items = if (BuildFlags.isLocal)  arrayOf("销售单", "销售退货单","销售换货单", "委托结算单", "零售单") else arrayOf("销售单", "销售退货单", "委托结算单", "零售单")
            DialogUtils.showMultiChoiceDialog(context, items, { choice, isCancel ->
                if (!isCancel){
                    // Each selected display name and its code from StringUtils.getTypeCodes() are
                    // joined with commas in the same order, e.g. 销售单 and 零售单 give "销售单,零售单" and
                    // the two codes joined the same way.
                    val (types, billTypes) = Pair(StringBuilder(), StringBuilder())
                    for((i,sel) in choice.withIndex()){
                        if (sel){
                            types.append(items[i]).append(',')
                            billTypes.append(StringUtils.getTypeCodes()[items[i]]).append(',')
                        }
                    }
                    // The trailing comma is dropped only when something was picked; an empty pick
                    // writes nothing, so the earlier filter stays.
                    if (types.isNotEmpty()){
                        types.deleteCharAt(types.lastIndex)
                        billTypes.deleteCharAt(billTypes.lastIndex)
                        values.writeValue(null, showItem.key, billTypes.toString())
                        values.writeValue(null, showItem.showKey, types.toString())
                    }
                }
            },true)
        }else{
            super.onItemClick(view, showItem)
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        // Only these two keys have entries; any other spinner row throws NotImplementedError
        // carrying its showKey.
        spinner.adapter = when(showItem.key){
            "dateType" -> ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView,resources.getStringArray(R.array.bill_date_type))
            "targetType" -> ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView,resources.getStringArray(R.array.statistics_types))
            else -> throw NotImplementedError(showItem.showKey)
        }
        // The stored selection index is read under the row key; if none is stored, the first entry
        // is selected.
        spinner.setSelection(values.readValue(Int::class.java, null, showItem.key)?:0)
    }

    override fun getShowItems(): List<BillShownItem> {
        // The first argument is the key that values are written under; "filterBills" is the row
        // handled by onItemClick above.
        return listOf(BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()), BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text+ShowType.NORMAL_TEXT+ClickType.GOODS),
        BillShownItem("staffid", "经手人", "staff", ViewType.Text+ShowType.NORMAL_TEXT+ClickType.STAFF), BillShownItem("stockid", "仓库", "stock", ViewType.Text+ShowType.NORMAL_TEXT+ClickType.STOCK),
            BillShownItem("filterBills", "单据类型", "filterBillsNames", ViewType.Text+ShowType.NORMAL_TEXT+ClickType.CUSTOM), BillShownItem("targetType", "统计类型", "", ViewType.Spinner.toFlag()),
            BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag())
        )
    }

}
