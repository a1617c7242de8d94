/*
 * Sets up a bill filter form and opens a statistic screen from it. getShowItems lists the filter
 * fields. bindSpinner fills the type spinner and restores its saved choice. On a search click,
 * onClick copies this fragment's arguments and adds a title and a billTypes code list picked from
 * the stored type choice. It then hands the result to the host activity as a new
 * BillTypeStatisticFragment. Every other click goes to the base class.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.Fragment
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillTypeFilterFragment : BaseBillFragment() {
    override fun onClick(v: View?) {
        when (v?.id) {
            com.fensatra.pro.R.id.search -> {
                // requireArguments throws if no arguments were set; the copy leaves this
                // fragment's own bundle unchanged.
                val args = Bundle(requireArguments())
                args.putString("title", "机构收货明细统计")
                // ordertypeid holds the saved spinner index; 0, or any value other than 1 and 2,
                // sends both codes as "151,153".
                when (getParamBundle().getInt("ordertypeid")) {
                    1 -> args.putString("billTypes", "151")
                    2 -> args.putString("billTypes", "153")
                    else -> args.putString("billTypes", "151,153")
                }
                val fragment: Fragment = BillTypeStatisticFragment()
                fragment.arguments = args
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
            else -> {
                super.onClick(v)
            }
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        spinner.adapter = ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView, resources.getStringArray(R.array.branch_recv_type))
        // The saved index is read under the item's key and falls back to 0, the first array entry,
        // when nothing is stored.
        spinner.setSelection(getParamBundle().readValue(Int::class.java, null, showItem.key) ?: 0)
    }

    /**
     * The last item's key is the one onClick reads to choose billTypes.
     */
    override fun getShowItems(): List<BillShownItem> = listOf(
                BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                BillShownItem("branchid", "往来机构", "branch", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
                BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
                BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS),
                BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
                BillShownItem("stockid", "仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
                BillShownItem("trayId", "货位", "trayName", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.TRAY),
                BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART),
                BillShownItem("ordertypeid", "单据类型", "", ViewType.Spinner.toFlag()))
}
