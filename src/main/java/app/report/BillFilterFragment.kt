/*
 * Builds the filter form for a bill report and opens the statistics screen from it. getShowItems
 * declares which fields the form shows. bindSpinner fills the two spinner fields and restores the
 * index saved for each. onClick handles the search button by opening SalesStatisticFragment with a
 * copy of this fragment's arguments. All other clicks and spinner keys go to BaseBillFragment.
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

class BillFilterFragment : BaseBillFragment() {


    override fun onClick(v: View?) {
        when(v?.id)
        {
            R.id.search->{
                // Copying the arguments into a new Bundle lets the title be overridden for the
                // next screen without changing this fragment's own arguments; requireArguments
                // throws if none were set.
                val bundle = Bundle(requireArguments())
                bundle.putString("title", "机构发货明细统计")
                val fragment = SalesStatisticFragment()
                fragment.arguments = bundle
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
            else ->{
                super.onClick(v)
            }
        }

    }
    /**
     * Each flag is built by adding ViewType, ShowType and ClickType values. The items keyed
     * targetType and dateType are Spinner type, and bindSpinner below handles exactly those two
     * keys.
     */
    override fun  getShowItems(): List<BillShownItem>{

        return listOf(
            BillShownItem("日期" ,"日期","日期",ViewType.Custom.toFlag()),

            BillShownItem("branchid","往来机构", "branch",
                ViewType.Text+ ShowType.NORMAL_TEXT+ClickType.ORGANIZED),
            BillShownItem("orderno","单据编号","orderno",
                ViewType.InputText+ShowType.NORMAL_TEXT),
            BillShownItem("goodsid","商品名称","goodsname",
                ViewType.Text+ShowType.NORMAL_TEXT+ ClickType.GOODS),


            BillShownItem("staffid","经手人", "staff",
                ViewType.Text+ ShowType.NORMAL_TEXT+ ClickType.STAFF),
            BillShownItem("stockid","仓库", "stock",
                ViewType.Text+ ShowType.NORMAL_TEXT+ ClickType.STOCK),
            BillShownItem("trayId","货位","trayName",
                ViewType.Text+ShowType.NORMAL_TEXT+ ClickType.TRAY),
            BillShownItem("departid","部门", "depart",
                ViewType.Text+ ShowType.NORMAL_TEXT+ ClickType.DEPART),
            BillShownItem("targetType","统计类型","", ViewType.Spinner.toFlag()),
            BillShownItem("dateType","日期类型","", ViewType.Spinner.toFlag()),
        )
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        when(showItem.key)
        {
            "dateType"->{
                spinner.adapter = ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView, resources.getStringArray(R.array.bill_date_type))
                // The index stored under the item's key is read as an Int; when none is stored,
                // the elvis falls back to 0, the first entry of the string array.
                spinner.setSelection(delegateItem.readValue(Int::class.java, null, showItem.key)?:0)

            }
            "targetType"->{
                spinner.adapter = ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView, resources.getStringArray(R.array.jg_audit_staus))
                spinner.setSelection(    delegateItem.readValue(Int::class.java, null, showItem.key)?:0    )

            }
            else->{

                // Spinner keys other than dateType and targetType keep the base class binding.
                super.bindSpinner(spinner, showItem)
            }
        }
    }
}
