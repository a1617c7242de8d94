/*
 * Lists orders of one bill type in a paged, refreshable list, taking its filters (dates,
 * department, stock, staff, order number, notes, state) from fields of the base fragment. billType
 * and dateType stay 0 until readArguments copies them from the arguments bundle. loadOrders sends
 * those filters as a FormRequestBody for form type 187, turns the response into row maps, and then
 * either appends a page or merges the rows to the front of the adapter. Tapping a row first loads
 * the type-119 configuration from "order_type_conf", and opens OrdersDetail only if its "查看" flag
 * and the "yw" permission are both true.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.OrdersDetail
import app.api.FormRequestBody
import entry.SqlDataResponse
import java.util.Date

class OrderListFragment3 : BaseListFragment2() {
    private var billType : Int = 0
    private  var dateType  : Int = 0

    override fun openItem(i: Int) {
        // A position whose item is null is ignored, so no configuration is loaded for it.
        val row = adapter.getItem(i) as Map<String, String>? ?: return
        val loader = ConfigLoader(this, "order_type_conf")
        loader.withTypeId(119)
        loader.loadWithCallback { map ->
                if (map["查看"] as Boolean && AppUtils.toBoolean(
                        permissionMap["yw"]
                    )
                ) {
                    // The detail bundle also carries the row's s_id under "单据ID", and the tapped
                    // position i is used as the request code.
                    val bundle = buildDetailBundle(row)
                    bundle.putString("单据ID", row["s_id"])
                    val intent = Intent(context, OrdersDetail::class.java)
                    intent.putExtras(bundle)
                    startActivityForCode(intent, i)
                } else {
                    DialogUtils.showMessage(context, "你没有权限执行该行为")
                }
            }
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        // Bundle.getInt returns 0 for a missing key, so absent arguments leave both values at 0.
        billType = bundle.getInt("billType")
        dateType = bundle.getInt("dateType")
    }

    override fun showFooterView() {
        setHint("输入经手人\\单据编号查询")
        // The adapter is told to use "s_id" as its id key, which is the same value openItem passes
        // on as "单据ID".
        adapter.setIdKey("s_id")
    }

    override fun loadOrders() {
        // dateType picks which pair of date slots in the request carries the range. With 0 the
        // first pair gets startDate and endDate, and with 1 the second pair does; the other pair
        // is sent as empty strings. Any other value sends both pairs empty.
        val date1 = if (dateType == 0) {
            startDate to endDate
        } else {
            "" to ""
        }
        val date2 = if (dateType == 1) {
            startDate to endDate
        } else {
            "" to ""
        }
        val loader = dataCapture
        val requestBody = FormRequestBody(
            pageSize, page,
                date1.first, date1.second,
                date2.first, date2.second,
                billType, 0, departId,
                stockId, orderNo, 0, staffId,
                "", "", notes, additional,
                BaseApplication.getUserID(), searchBinding.searchText.text.toString(), billState
            )

        // In offline2 mode one more parameter is appended after the body is built: 1 when
        // complete2 is true, else 0. This relies on params being a mutable list.
        if(offline2){
            (requestBody.params as MutableList<Any>).add(if (complete2) 1 else 0)
        }

        loader.loadFormData(type = 187, body = requestBody)
            .map { response: SqlDataResponse ->
                if (offline2){
                    // Offline responses are used whole.
                    return@map response.toMapList()
                }
                    val list = response.toMapList()
                // In other cases the last row is dropped, because subList(0, lastIndex) excludes
                // the element at lastIndex; for example, 21 rows returned give 20 list rows.
                return@map list.subList(0, list.lastIndex)
            }.subscribe(
                lifecycle,
                { data: List<Map<String, String>> ->
                    if (!adapter.isInsertAtTop) {
                        // page advances only when rows are appended, so the next load asks for the
                        // following page; merging to the front leaves page unchanged.
                        ++page
                        adapter.addAll(data)
                    } else {
                        adapter.mergeToFront(data)
                        binding.refreshLayout.setRefreshTime(Date())
                    }
                    // After every successful load the totals are reset with an empty map.
                    updateTotal(emptyMap())
                },
                { ex: Throwable ->
                    binding.refreshLayout.finishRefresh()
                    // Both the refresh and the load-more indicators are closed on error as well as
                    // on completion, so neither is left running.
                    binding.refreshLayout.finishLoadMore()
                    DialogUtils.showError(context, ex)
                }, {
                    binding.refreshLayout.finishRefresh()
                    binding.refreshLayout.finishLoadMore()
                }
            )
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindItemView(viewHolder: T, position: Int, autoScroll: Boolean) {
        val row = adapter.getItem(position) as Map<String, String?>? ?: return
        val custNO = viewHolder.findView<TextView>(R.id.custNO)
        val cust_comp = viewHolder.findView<TextView>(R.id.cust_comp)
        val date = viewHolder.findView<TextView>(R.id.date)
        val no = viewHolder.findView<TextView>(R.id.no)
        val money = viewHolder.findView<TextView>(R.id.money)
        val orderType = viewHolder.findView<TextView>(R.id.order_type)
        val auditStat = viewHolder.findView<TextView>(R.id.audit_stat)
        val orderStat = viewHolder.findView<TextView>(R.id.orderstat)

        // The cust_comp view shows the "未执行数量" figure and the money view shows the "要货数量" figure,
        // each with its label and formatted to StringUtils.DEFAULT_SCALE.
        cust_comp.text = StringUtils.join("未执行数量",
            ':',
            AppUtils.formatWithScale(
                row["未执行数量"],
                StringUtils.DEFAULT_SCALE
            )
        )

        orderType.text = row["仓库名称"]
        auditStat.text = row["单据状态"]
        orderStat.text = row["出库情况"]
        custNO.text = row["经手人"]
        date.text = row["单据日期"]
        // A null order number is shown as empty text, while the other fields are set straight from
        // the map.
        no.text = StringUtils.nullToEmpty(row["单据编号"])
        money.text = StringUtils.join("要货数量",':',
            AppUtils.formatWithScale(
                row["要货数量"],
                StringUtils.DEFAULT_SCALE
            )
        )
    }
}
