/*
 * Filter screen for a sales receipt summary. It lists date, staff, partner and stock filter rows,
 * and on search opens a ReportFragment with a copy of its arguments plus a title, with the name
 * argument also stored under ordertypename. Other clicks go to BillFilterFragment4.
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

class SalesReceiptSummaryFragment : BillFilterFragment4() {

    override fun onClick(v: View?) {
        if (v?.id==R.id.search){
            // The copy keeps these keys out of this fragment's own arguments.
            val args = Bundle(requireArguments())
            // A missing name argument is stored as an empty string.
            args.putString("ordertypename", args.getString("name", ""))
            args.putString("title", "销售收款汇总列表")
            val fragment = ReportFragment()
            fragment.arguments = args
            (activity as BaseFragmentActivity).showFragment(fragment)
        }else{
            super.onClick(v)
        }
    }

    override fun getShowItems(): List<BillShownItem> = listOf(
        BillShownItem(
            "日期", "日期", "日期",
            ViewType.Custom.toFlag()
        ),
        BillShownItem(
            "staffid", "职员", "staff",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
        ),
        BillShownItem(
            "partnerid", "往来单位", "partner",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
        ),
        BillShownItem(
            "stockid", "仓库", "stock",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
        )
    )
}
