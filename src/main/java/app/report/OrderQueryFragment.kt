/*
 * Drives the transfer-in order query form. It picks one of two row layouts by billData.typeId and
 * fills a yesterday-to-today date range by default. On search it checks a permission flag from the
 * ordergoods config before opening a result screen, and it shows that screen only inside the
 * config callback. Warehouse rows of the typeId 7 layout open a warehouse picker activity, and all
 * other clicks fall through to the base form.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.EDchoiceActivility
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import java.util.Calendar
import java.util.Locale

class OrderQueryFragment : BaseBillFragment() {

    override fun onClick(view: View?) {
        if (view?.id == R.id.search) {
            clearSearchFocus()
            // The check and the navigation both run in this callback, so nothing is shown until
            // the config has loaded. Without the flag, and with a typeId other than 7, only a
            // message appears.
            ConfigLoader(this, "ordergoods").loadWithCallback { item ->
                if (item["订单查询"] as Boolean || billData.typeId == 7) {
                    val args = Bundle(requireArguments())
                    args.putString("ordertypename", args.getString("name", ""))
                    args.putString("title", fragmentTitle)
                    // OrderProductFragment opens when typeId is 7 or importBillId is 5 or 6, and
                    // ProductSelectFragment opens otherwise. A missing importBillId reads as 0 and
                    // so matches neither 5 nor 6.
                    val listFragment = if (billData.typeId != 7
                        && args.getInt("importBillId", 0) != 6
                        && args.getInt("importBillId", 0) != 5
                    ) ProductSelectFragment() else OrderProductFragment()
                    listFragment.arguments = args
                    (activity as BaseFragmentActivity).showFragment(listFragment)
                } else {
                    DialogUtils.showMessage(context, "您尚未被授权执行该功能！")
                }
            }
        } else super.onClick(view)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title uses the name argument, or 订单 when that key is absent, and the search passes
        // it on as the result screen's title.
        fragmentTitle = "调入" + arguments?.getString("name", "订单") + "查询"
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        // Stored for both branches. The two warehouse rows below share request code 0, so
        // currentItem is the only record here of which row opened the picker.
        currentItem = showItem
        when (showItem.key) {
            "storeid", "outstockid" -> {
                val intent = Intent(context, EDchoiceActivility::class.java)
                intent.putExtra("callno", 62)
                intent.putExtra("title", "仓库选择列表")
                intent.putExtra("includestop", "1")
                intent.putExtra("inorout", 0)
                intent.putExtra("userAuth", 0)
                startActivityForCode(intent, 0)
            }
            else -> super.onItemClick(view, showItem)
        }
    }

    override fun getShowItems(): List<BillShownItem> {
        // The typeId 7 layout drops the partner row and the single warehouse row for separate
        // inbound (storeid) and outbound (outstockid) warehouse rows, the keys onItemClick routes
        // to the picker.
        return if (billData.typeId != 7) listOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
            BillShownItem("stockid", "仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
            BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT)
        )
        else listOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("storeid", "入库仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
            BillShownItem("outstockid", "出库仓库", "outstock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
            BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT)
        )
    }

    override fun loadDefaults() {
        val today = Calendar.getInstance(Locale.CHINA)
        // Both dates come from one Calendar moved back a day and then forward again, so the start
        // must be formatted before the second add. On 1 March the range runs from the last day of
        // February to 1 March, because add rolls the month over.
        today.add(Calendar.DAY_OF_YEAR, -1)
        billData.writeValue(null, "startdate", StringUtils.dateFormat.format(today.time))
        today.add(Calendar.DAY_OF_YEAR, 1)
        billData.writeValue(null, "enddate", StringUtils.dateFormat.format(today.time))
    }
}
