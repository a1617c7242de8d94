/*
 * Sets up the filter form for branch requisition confirmation, with rows for date, requesting
 * branch and bill number. The search button opens a bill list preset to one order type and state.
 * The form's values reach the list only through the copied arguments bundle.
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

class BranchOrderFragment : BaseBillFragment() {

    override fun onClick(view: View?) {
        if (view?.id == R.id.search) {
            // Copying the arguments keeps the keys written below out of this fragment's own
            // bundle, so a later search starts again from the same base.
            val args = Bundle(requireArguments())
            args.putString("title", "机构要货确认单处理")
            // The branch requisitions (机构要货单, 158) sent in (posted), which await confirmation.
            args.putInt("ordertypeid", 158)
            args.putInt("billState", 1)
            val listFragment = BillListFragment()
            listFragment.arguments = args
            (activity as BaseFragmentActivity).showFragment(listFragment)
        } else {
            super.onClick(view)
        }
    }

    override fun getShowItems(): List<BillShownItem> {
        return listOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("branchid", "要货机构", "branch", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT)
        )
    }
}
