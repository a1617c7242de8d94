/*
 * Filter form for the sales order execution report, with date, bill number, goods, handler,
 * partner and department rows. Search opens a statistics report only when the ordergoods config
 * grants the 销售订单执行情况 flag, and shows a message otherwise.
 */
package app.report

import android.os.Bundle
import android.view.View
import app.util.ConfigLoader
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import app.util.DialogUtils

class SalesExecFragment : BaseBillFragment() {
    override fun onClick(view: View?) {
        if (view?.id == R.id.search) {
            clearSearchFocus()
            // The report opens inside the load callback, after the config arrives. Unlike the
            // order query, no typeId skips the permission check.
            ConfigLoader(this, "ordergoods").loadWithCallback { item ->
                if (item["销售订单执行情况"] as Boolean) {
                    val args = Bundle(requireArguments())
                    args.putString("ordertypename", args.getString("name", ""))
                    args.putString("title", "销售订单执行情况")
                    val listFragment = StatisticReportFragment()
                    listFragment.arguments = args
                    (activity as BaseFragmentActivity).showFragment(listFragment)
                } else {
                    DialogUtils.showMessage(context, "您尚未被授权执行该功能！")
                }
            }
            // Returning here keeps a search click from also reaching the base handler.
            return
        }
        super.onClick(view)
    }

    override fun getShowItems(): List<BillShownItem> {
        return listOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
            BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART)
        )
    }
}
