/*
 * Filter screen for a bill query. It supplies the filter rows, gives the billType spinner its own
 * status choices, and on the search button passes a copy of the fragment's arguments to an
 * OrderListFragment3. All other clicks and spinners go to BillFilterFragment4 unchanged.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillQueryFragment : BillFilterFragment4() {

    override fun onClick(v: View?) {
        if (v?.id==R.id.search){
            // The Bundle copy keeps the keys added below out of this fragment's own arguments.
            // requireArguments throws if the fragment was created without any.
            val args = Bundle(requireArguments())
            // Copies the name argument into ordertypename for the next screen; a missing name
            // becomes an empty string.
            args.putString("ordertypename", args.getString("name", ""))
            args.putString("title", "仓库要货单查询")
            val fragment = OrderListFragment3()
            fragment.arguments = args
            (activity as BaseFragmentActivity).showFragment(fragment)
        }else{
            super.onClick(v)
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        // Only billType gets this status array; billState, the other spinner row, is bound by the
        // superclass.
        if (showItem.key=="billType"){
            spinner.adapter = ArrayAdapter(
                requireContext(),
                R.layout.spinneritem, R.id.textView, resources.getStringArray(R.array.yhd_bill_status)
            )
        }else{
            super.bindSpinner(spinner, showItem)
        }
    }

    override fun getShowItems(): List<BillShownItem> = listOf(
        BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
        BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
        BillShownItem(
            "staffid", "经手人", "staff",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
        ),
        BillShownItem(
            "stockid", "仓库", "stock",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
        ),
        BillShownItem("billState", "单据状态", "", ViewType.Spinner.toFlag()),
        BillShownItem("billType", "业务类型", "", ViewType.Spinner.toFlag()),
        BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT),
    )
}
