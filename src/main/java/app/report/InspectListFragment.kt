/*
 * Order list for goods inspection that loads pages of orders, shows a check icon on each row and
 * opens the verification screen for a chosen draft order. loadOrders sends the list filters plus
 * inspectorState and the search text, maps the reply with responseMapper, and onDataLoaded updates
 * the running amount total and the adapter. Tapping a row's icon goes through verifyItem, which
 * rejects orders that are not drafts and loads the "order_type_conf" config for the order type.
 * confirmVerify then checks two permissions before it fetches the order's lines. Those lines
 * become BillItem rows and reach ActivityVerification through a shared static bundle rather than
 * intent extras.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.api.FormRequestBody
import app.bill.BillItem
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.Misc
import app.util.ParcelableList
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.ActivityVerification
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.SqlDataResponse
import java.util.Date

class InspectListFragment : OrderListFragment4() {

    /**
     * Read from the arguments, -1 when absent, and sent unchanged as a filter in loadOrders.
     */
    private var inspectorState: Int = 0

    private fun onItemCheckClick(position: Int, v: View) {
        verifyItem(position)
    }

    private fun verifyItem(position: Int) {
        val item = adapter.getItem(position) as Map<String, String>? ?: return
        // Only rows whose status text begins with the draft marker pass; a missing status counts
        // as empty and is rejected.
        if (!(item["单据状态"] ?: "").startsWith("草稿")) {
            DialogUtils.showMessage(context, "已过帐单据不能再验货")
            return
        }
        val configLoader = ConfigLoader(this, "order_type_conf")
        configLoader.withTypeId(orderTypeId)
        configLoader.loadWithCallback { authConf ->
            confirmVerify(item, authConf)
        }
    }

    private fun confirmVerify(item: Map<String, String>, authConf: ConfigLoader.PermissionMap) {
        // Both the "查看" config entry and the parent's permission map must allow it. The map key is
        // "dd" for types that AppUtils.isDdType accepts and "yw" for all others.
        if (
            authConf["查看"] as Boolean
            &&  Misc.toBoolean(permission[if (AppUtils.isDdType(orderTypeId)) "dd" else "yw"])
        ) {
            // The request is keyed by the order type and the row's "单据ID". The lines arrive only
            // while the lifecycle allows, and errors go to a toast.
            dataCapture.fetchData(queryId = 58, body = FormRequestBody(orderTypeId, 0, Misc.toInt(item["单据ID"]),
                BaseApplication.getUserID()))
                .map(::toOrderList)
                .subscribe(lifecycle, { openVerification(item, it) }, ::showError)
        } else
            DialogUtils.showMessage(context, "你没有权限执行该行为")
    }

    private fun showError(e: Throwable) {
        DialogUtils.showErrorToast(context, e)
    }

    private fun toOrderList(it: SqlDataResponse): List<BillItem> {
        // Columns are looked up by their position in keywords, so the reply needs at least 11
        // keyword entries.
        val fields = it.keywords
        return it.toMapList().map {
            it["已选序列号"] = it["CheckSerialNO"] ?: ""
            it["名称"] = it[fields[3]] ?: ""
            it["单位名称"] = it[fields[5]] ?: ""
            // The line amount is the product of the values at positions 10 and 9; for example, 2
            // and 3.5 give 7 before formatting.
            it["金额"] = Misc.formatMoney(
                Misc.toBigDecimal(it[fields[10]]) * Misc.toBigDecimal(it[fields[9]])
            )
            BillItem(it as MutableMap<String, Any>)
        }
    }

    private fun openVerification(item: Map<String, String>, products: List<BillItem>) {
        val intent = Intent(context, ActivityVerification::class.java)
        val bundle = Bundle()
        bundle.putString("ordertypename", item["单据类型"])
        bundle.putInt("ordertypeid", orderTypeId)
        // Every column of the list row is copied as a string, so the next screen sees the same
        // header fields.
        for (key in item.keys)
            bundle.putString(key, item[key])
        bundle.putParcelable("orders", ParcelableList(products))
        // The intent carries no extras. The bundle reaches the next screen only through
        // StringUtils.tempBundle, which ActivityVerification.onCreate reads.
        app.util.StringUtils.tempBundle = bundle
        startActivity(intent)
    }

    override fun bindItem(holder: BaseListAdapter<Map<String, String>>.ViewHolder, position: Int) {
        (holder.getView(R.id.imageView) as ImageView).run {
            setImageResource(R.drawable.ic_checkicon)
            // The click captures the position at bind time and passes it to verifyItem.
            setOnClickListener { onItemCheckClick(position, it) }
        }
    }

    override fun readArguments(b: Bundle) {
        inspectorState = b.getInt("inspectorState", -1)
        super.readArguments(b)
        // Set after the super call, so it stays false whatever the parent assigned there.
        amountPermission = false
    }

    override fun showFooterView() {
        // The footer is always hidden for this list.
        binding.footerView.visibility = View.GONE
    }

    override fun loadOrders() {
        val mapper = responseMapper
        dataCapture.fetchData(
            queryId = 102,
            body = FormRequestBody(pageSize, page, startDate, endDate, orderTypeId, orderNo,
                staffId, partnerId, stockId, auditStatus, billState,
                notes, additional, inspectorState, searchBinding.searchInput.text?.toString() ?: "",
                BaseApplication.getUserID()))
            .map { mapper(it) }
            .subscribe(lifecycle, ::onDataLoaded, ::onLoadError, ::onLoadComplete)
    }

    private fun onDataLoaded(result: List<Map<String, String>>) {
        // Every loaded row's amount is added first, in both modes.
        var total = totalMoney
        for (row in result) {
            total += Misc.toBigDecimal(row["金额"])
        }
        totalMoney = total
        // In append mode the page counter advances, so the next load fetches the following page.
        if (!adapter.isInsertAtTop) {
            page += 1
            adapter.addAll(result)
        } else {
            var total = totalMoney
            // Amounts of the rows that mergeToFront returns are taken back out. With a total of
            // 100 and new rows of 30 and 20, if only the 20 row is returned the total ends at 130.
            for (row in adapter.mergeToFront(result)) {
                total -= Misc.toBigDecimal(row["金额"])
            }
            totalMoney = total
            binding.refreshLayout.setRefreshTime(Date())
        }
        updateTotal(emptyMap())
    }

    private fun onLoadError(e: Throwable) {
        // Both the refresh and the load-more indicator are finished, because either one may be in
        // progress for this request.
        binding.run {
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
        }
        DialogUtils.showErrorToast(context, e)
    }

    private fun onLoadComplete() {
        binding.run {
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
        }
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindOrderRow(viewHolder: T, i: Int, isAuthorized: Boolean) {
        val item = adapter.getItem(i) as Map<String, String>? ?: return
        viewHolder.run {
            val tvName = (getView(R.id.custNO) as TextView).apply {
                text = item["经手人"]
            }
            val tvCustomerName = (getView(R.id.cust_comp) as TextView).apply {
                text = item["往来单位名称"]
            }
            val tvDate = (getView(R.id.date) as TextView).apply {
                text = item["单据日期"]
            }
            val tvNo = (getView(R.id.no) as TextView).apply {
                text = AppUtils.concat(item["单据编号"], '(', item["单据ID"], ')')
            }
            val tvMoney = (getView(R.id.money) as TextView).apply {
                // Without authorization the amount is masked as "***".
                text = AppUtils.concat("金额", ':', if (isAuthorized) Misc.formatMoney(item["金额"]) else "***")
            }
            val tvOrderType = (getView(R.id.order_type) as TextView).apply {
                text = item["单据类型"]
            }
            val tvAuditStat = (getView(R.id.audit_stat) as TextView).apply {
                // The audit text is cleared on every bind, so a recycled row never shows a stale
                // value.
                text = ""
            }
            val tvOrderState = (getView(R.id.orderstat) as TextView).apply {
                text = item["验货状态"]
            }
        }
    }
}
