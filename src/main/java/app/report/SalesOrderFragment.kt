/*
 * Lists sales orders from query 72 with the filter view hidden. The date type comes from the
 * fragment arguments. refresh sets history permission from the "<name>查询" entry before reloading.
 * Each row adds the counterpart unit and the tax-inclusive amount to the base order layout.
 */
package app.report

import app.adapter.BaseListAdapter
import android.view.View
import android.widget.TextView
import app.api.FormRequestBody
import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.util.Date
import kotlin.math.abs

class SalesOrderFragment : OrderListFragment4() {
    private var dateType = 0

    override fun showFooterView() {
        binding.filterView.visibility = View.GONE
        // If arguments exist but lack the key, the result is 0. If there are no arguments at all,
        // the result is 1.
        dateType = arguments?.getInt("dateType", 0) ?: 1
    }

    override fun loadOrders() {
        // The body is positional. The last fixed value abs(1 - dateType) turns 0 into 1, 1 into 0,
        // and 2 into 1. When offline is set, one more value is appended: 1 if complete, else 0.
        dataCapture.postQuery(code = 72, body = FormRequestBody(mutableListOf<Any?>(startDate, endDate, orderTypeId, orderNo,
                staffId, partnerId, stockId, auditStatus, BaseApplication.getUserID(), searchBinding.keywordEdit.text.toString(),
                pageSize, page, additional, billState - 1, 0,
                abs(1 - dateType)).apply {
            if (offline) {
                add(if (complete) 1 else 0)
            }
        })).map(responseMapper).subscribeWithLifecycle(lifecycle, {
            // Appending advances the page. Inserting at top merges rows in front, stamps the
            // refresh time and leaves the page unchanged.
            if (!adapter.isInsertAtTop) {
                page++
                adapter.addAll(it.toMutableList() as Collection<Map<String, String>>)
            } else {
                adapter.mergeToFront(it.toMutableList() as List<Map<String, String>>)
                binding.refreshLayout.setRefreshTime(Date())
            }
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        }, {
            DialogUtils.showError(context, it)
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        })
    }

    override fun refresh() {
        // If no name argument is given, the key is "销售订单查询". A missing or false entry gives false.
        historyPermission = permission[requireArguments().getString("name", "销售订单") + "查询"] == true
        super.refresh()
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindOrderRow(h: T, position: Int, canViewAmount: Boolean) {
        val order = adapter.getItem(position) ?: return
        // The item is fetched first, so an absent row skips the base binding as well.
        super.bindOrderRow(h, position, canViewAmount)
        val customerBranch = h.findView(R.id.cust_comp) as TextView
        val moneyView = h.findView(R.id.money) as TextView
        customerBranch.text = order["往来单位"]
        moneyView.text = StringUtils.format("金额", ':', if(canViewAmount) AppUtils.formatMoney(order["含税金额"]) else "***")
    }
}
