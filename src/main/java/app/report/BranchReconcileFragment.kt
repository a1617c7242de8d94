/*
 * Builds the filter screen for reconciling dealings with one branch (机构往来对账): it supplies the
 * filter fields and, on search, opens StatisticsActivity as a fragment with a copy of this
 * fragment's arguments plus a title. The branch check reads delegateItem under "branchid", the
 * same key given to the branch field in getShowItems.
 */
package app.report

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import app.util.DialogUtils

class BranchReconcileFragment : BillFilterFragment4() {

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                // A missing key and a stored 0 both count as no branch chosen, so the search stops
                // with a toast and nothing is opened.
                if (delegateItem.getInt("branchid", 0) == 0) {
                    DialogUtils.showToast(activity, "机构名称不能为空!")
                    return
                }
                clearErrors()
                // Copies the arguments into a new Bundle, so adding the title leaves this
                // fragment's own arguments unchanged.
                val args = Bundle(requireArguments())
                args.putString("title", "机构往来对账")
                val f = StatisticsActivity() as Fragment
                f.arguments = args
                (activity as BaseFragmentActivity).showFragment(f)
            }
            else -> super.onClick(v)
        }
    }

    /**
     * Each flag is built by adding view, show and click types with +; the branch, goods, staff and
     * department fields differ only in their keys and the ClickType they carry.
     */
    override fun getShowItems(): MutableList<BillShownItem> {
        return mutableListOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem(
                "branchid",
                "往来机构",
                "branch",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED
            ), 
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem(
                "goodsid",
                "商品名称",
                "goodsname",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS
            ),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART)
        )
    }
}
