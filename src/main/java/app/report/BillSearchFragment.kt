/*
 * Shows a bill search form with fields for date, document number, a handler picked from staff, the
 * original document ID as an integer and the original document number. The search button opens the
 * split-inspection list in the hosting activity. That list fragment receives a copy of this
 * fragment's arguments, extended with type name, operator ID, title and class name, and every
 * other click falls through to the base fragment.
 */
package app.report

import android.os.Bundle
import android.view.View
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillSearchFragment : BaseBillFragment() {
    override fun getShowItems(): List<BillShownItem> {
        return arrayOf(
                BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
                BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
                BillShownItem("org_doc_id", "原单据ID", "org_doc_id", ViewType.InputText + ShowType.INT),
                BillShownItem("org_doc_no", "单据编号", "org_doc_no", ViewType.InputText + ShowType.NORMAL_TEXT),
        ).asList()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                clearSearchFocus()
                // Copying the arguments keeps this fragment's own bundle unchanged, and
                // requireArguments throws if none were set.
                val args = Bundle(requireArguments())
                args.putString("ordertypename", args.getString("name", ""))
                args.putInt("opera_id", BaseApplication.getID())
                args.putString("title", "分量盘点单列表")
                args.putString("className", SplitInspectFragment::class.java.simpleName)
                val fragment = SplitInspectFragment()
                fragment.arguments = args
                val activity = activity as BaseFragmentActivity
                activity.showFragment(fragment)
            }

            else -> {
                super.onClick(v)
            }
        }
    }
}
