/*
 * Runs the same search-then-open flow for stock bills. It uses a fixed list of seven fields that
 * includes stockid, checks the "ordergoods" permissions, and opens OrderListFragment4. The bill
 * state is read from this fragment's arguments, not from the form.
 */
package app.report

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import app.util.ConfigLoader
import app.util.DialogUtils
import entry.BillShownItem
import entry.ClickType.STAFF
import entry.ClickType.STOCK
import entry.ShowType.NORMAL_TEXT
import entry.ViewType
import entry.ViewType.InputText
import entry.ViewType.Spinner
import entry.ViewType.Text

internal class StockSearchFragment : BaseBillFragment() {

    override fun getShowItems(): List<BillShownItem> {
        // No type id or build-flag filtering is applied, so 审核状态 is always shown.
        return listOf(
                BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                BillShownItem("orderno", "单据编号", "orderno", InputText + NORMAL_TEXT),
                BillShownItem("staffid", "经手人", "staff", Text + NORMAL_TEXT + STAFF),
                BillShownItem("stockid", "仓库", "stock", Text + NORMAL_TEXT + STOCK),
                BillShownItem("billState", "单据状态", "", Spinner.toFlag()),
                BillShownItem("auditStatus", "审核状态", "", Spinner.toFlag()),
                BillShownItem("additional", "附加说明", "additional", InputText + NORMAL_TEXT))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                clearSearchFocus()
                ConfigLoader(this, "ordergoods").loadWithCallback { openBillList(it) }
            }
            else -> super.onClick(v)
        }
    }

    private fun openBillList(p: ConfigLoader.PermissionMap) {
        // If billState is absent, the default of 0 gives -1, which matches neither checked state
        // and opens the list without a permission check.
        val state = requireArguments().getInt("billState", 0) - 1
        // Because && binds tighter than ||, this groups the same way as the fully parenthesised
        // check in the order search.
        if (state == 0 && !(p["业务草稿"] as Boolean) || (state == 1 && !(p["经营历程"] as Boolean))) {
            DialogUtils.showMessage(context, R.string.author_forbidden)
            return
        }
        // The copied arguments keep everything passed in, and billState is replaced with the
        // shifted value.
        val data = Bundle(requireArguments())
        data.putInt("billState", state)
        data.putString("ordertypename", arguments?.getString("name"))
        data.putString("title", arguments?.getString("name") + "列表")
        val frag: Fragment = OrderListFragment4()
        frag.arguments = data
        (activity as BaseFragmentActivity).showFragment(frag)
    }

}
