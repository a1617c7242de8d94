/*
 * Shows a search form for transfer-in orders and opens the order list only when the user holds the
 * query permission. loadDefaults fills billData with a one-day date range and reads the target
 * type, which onViewCreated turns into the title. If loadDefaults has not run by then, the -1
 * default yields the generic title. On search, the permissions for ordergoods are loaded
 * asynchronously, and the callback either opens OrderListFragment or shows a not-authorised
 * message.
 */
package app.report

import android.os.Bundle
import android.view.View
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import java.util.Calendar
import java.util.Locale

class OrderQueryFragment2 : BaseBillFragment() {
    private var targetTypeId = -1

    override fun getShowItems(): List<BillShownItem> {
        return arrayOf(
                BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
                BillShownItem("branchid", "往来机构", "branch", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
                BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT),
        ).asList()
    }

    override fun loadDefaults() {
        // Without arguments nothing is written, so both dates and the target type keep their
        // defaults.
        val args = arguments ?: return
        val calendar = Calendar.getInstance(Locale.CHINA)
        // The range runs from yesterday to today: on the 10th, startdate gets the 9th and enddate
        // the 10th, since the second add undoes the first.
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        billData.writeValue(null, "startdate", StringUtils.dateFormat.format(calendar.time))
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        billData.writeValue(null, "enddate", StringUtils.dateFormat.format(calendar.time))
        targetTypeId = args.getInt("targetTypeId", -1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The types 150, 151, 153 and 159 get specific titles, and any other value, including -1,
        // falls back to the generic title.
        val title = when (targetTypeId) {
            150 -> "调入机构发货单查询"
            151 -> "调入机构收货单查询"
            153 -> "调入机构收货退货单查询"
            159 -> "调入机构要货确认单查询"
            else -> "调入订单条件查询"
        }
        fragmentTitle = title
    }

    private fun openOrderQueryIfAuthorized(fragment: OrderQueryFragment2, permissions: ConfigLoader.PermissionMap) {
        if (permissions["订单查询"] as Boolean) {
            // Copies the arguments, or starts from an empty bundle, so the original stays as it
            // is, and the name argument becomes ordertypename.
            val args = fragment.arguments?.let { Bundle(it) } ?: Bundle()
            args.putString("ordertypename", args.getString("name", ""))
            args.putString("title", "订单查询")
            val listFragment = OrderListFragment()
            listFragment.arguments = args
            val activity = fragment.activity as BaseFragmentActivity
            activity.showFragment(listFragment)
        } else {
            DialogUtils.showMessage(fragment.context, "您尚未被授权执行该功能！")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                clearSearchFocus()
                // The permission check completes later, so the list only opens once the callback
                // runs.
                ConfigLoader(this, "ordergoods")
                        .loadWithCallback { openOrderQueryIfAuthorized(this, it) }
            }

            else -> {
                super.onClick(v)
            }
        }
    }
}
