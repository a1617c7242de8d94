/*
 * Builds a search form for order bills and, when the search button is pressed, checks permissions
 * before opening OrderListFragment4 for the chosen bill state. getShowItems chooses the form's
 * fields from billData.typeId. onClick clears focus and then starts ConfigLoader for "ordergoods",
 * whose callback runs openBillList. openBillList reads the state from the form, checks it against
 * the permission map, and passes a copy of this fragment's arguments, with billState,
 * ordertypename and title overwritten, to the hosting BaseFragmentActivity.
 */
package app.report

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import app.util.BuildFlags
import app.util.ConfigLoader
import app.util.DialogUtils
import entry.BillShownItem
import entry.ClickType.PARTNER
import entry.ClickType.STAFF
import entry.ShowType.NORMAL_TEXT
import entry.ViewType
import entry.ViewType.InputText
import entry.ViewType.Spinner
import entry.ViewType.Text

class OrderSearchFragment2: BaseBillFragment() {

    override fun getShowItems(): List<BillShownItem> {
        // Type ids 102 and 105 get seven items without partnerid (往来单位); every other id gets eight
        // items including it. The lists are mutable so items can be removed below.
        val out = if (billData.typeId == 102 || billData.typeId == 105) {
            mutableListOf(
                    BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                    BillShownItem("orderno", "单据编号", "orderno", InputText + NORMAL_TEXT),
                    BillShownItem("staffid", "经手人", "staff", Text + NORMAL_TEXT + STAFF),
                    BillShownItem("billState", "单据状态", "", Spinner.toFlag()),
                    BillShownItem("auditStatus", "审核状态", "", Spinner.toFlag()),
                    BillShownItem("notes", "摘要", "notes", InputText + NORMAL_TEXT),
                    BillShownItem("additional", "附加说明", "additional", InputText + NORMAL_TEXT))
        } else {
            mutableListOf(
                    BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                    BillShownItem("orderno", "单据编号", "orderno", InputText + NORMAL_TEXT),
                    BillShownItem("staffid", "经手人", "staff", Text + NORMAL_TEXT + STAFF),
                    BillShownItem("partnerid", "往来单位", "partner", Text + NORMAL_TEXT + PARTNER),
                    BillShownItem("billState", "单据状态", "", Spinner.toFlag()),
                    BillShownItem("auditStatus", "审核状态", "", Spinner.toFlag()),
                    BillShownItem("notes", "摘要", "notes", InputText + NORMAL_TEXT),
                    BillShownItem("additional", "附加说明", "additional", InputText + NORMAL_TEXT))
        }
        // Unless BuildFlags.isLocal is true, the 审核状态 item is dropped by matching its title.
        if (!BuildFlags.isLocal) {
            out.removeAll { it.title == "审核状态" }
        }
        return out
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                clearSearchFocus()
                // openBillList runs only from this callback, so the permission map exists before
                // the check.
                ConfigLoader(this, "ordergoods").loadWithCallback { openBillList(it)}
            }
            else -> super.onClick(v)
        }
    }


    private fun openBillList(p: ConfigLoader.PermissionMap) {
        // The spinner value is shifted down by one: 1 becomes state 0, which is checked against
        // 业务草稿, and 2 becomes 1, which is checked against 经营历程. Any other state skips the
        // permission check.
        val state = formBinder.getInt("billState") - 1
        // The `as Boolean` casts require both keys to be present in the map with Boolean values.
        if ((state == 0 && !(p["业务草稿"] as Boolean)) || (state == 1 && !(p["经营历程"] as Boolean))) {
            DialogUtils.showMessage(context, R.string.author_forbidden)
            return
        }
        // Copying requireArguments() passes every incoming argument on to the list fragment;
        // requireArguments() throws if this fragment has no arguments.
        val data = Bundle(requireArguments())
        data.putInt("billState", state)
        data.putString("ordertypename", arguments?.getString("name"))
        data.putString("title", arguments?.getString("name") + "列表")
        val frag: Fragment = OrderListFragment4()
        frag.arguments = data
        (activity as BaseFragmentActivity).showFragment(frag)
    }
}
