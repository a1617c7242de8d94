/*
 * Defines a bill filter screen with five rows from getShowItems; pressing search copies this
 * fragment's arguments into a new Bundle, adds a title and shows ReceiptStatisticsFragment in the
 * host BaseFragmentActivity, while any other click goes to BaseBillFragment.
 */
package app.report

import android.os.Bundle
import android.view.View
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillListFragment2 : BaseBillFragment() {
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                val bundle = Bundle(requireArguments())
                bundle.putString("title", "机构要货单列表")
                (activity as BaseFragmentActivity).showFragment(
                    ReceiptStatisticsFragment().apply {
                        arguments = bundle
                    })
            }
            else -> {
                super.onClick(v)
            }
        }
    }
    /**
     * Only the orderno row is typed input and has no click flag, while the branch, staff and
     * depart rows each add a ClickType flag to a Text view.
     */
    override fun getShowItems(): List<BillShownItem> = listOf(
        BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
        BillShownItem("branchid", "发货机构", "branch", ViewType.Text plus ShowType.NORMAL_TEXT plus ClickType.ORGANIZED),
        BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText plus ShowType.NORMAL_TEXT),
        BillShownItem("staffid", "经手人", "staff", ViewType.Text plus ShowType.NORMAL_TEXT plus ClickType.STAFF),
        BillShownItem("departid", "部门", "depart", ViewType.Text plus ShowType.NORMAL_TEXT plus ClickType.DEPART),
    )
}
