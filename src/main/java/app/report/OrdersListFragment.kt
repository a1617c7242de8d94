/*
 * Lists bills page by page and opens a tapped bill's detail screen only if a loaded configuration
 * allows viewing. loadOrders sends a positional option list that includes the search box text,
 * plus a completion flag when offline2 is set. Results are either appended with the page advanced,
 * or merged at the front with the refresh time updated, depending on the adapter's insert mode.
 * bindViewHolder fills fixed text fields from row keys and hides the amount view.
 */
package app.report

import app.adapter.BaseListAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.util.ConfigLoader
import app.util.DialogUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.OrdersDetail
import java.util.Date

/**
 * @description: 单据列表
 */
class OrdersListFragment : BaseListFragment2() {

    override fun openItem(position: Int) {
        val item = adapter.getItem(position) ?: return
        // The configuration is loaded through the fragment's dataCapture, and its callback's 查看
        // flag chooses between opening the detail screen and showing a forbidden message.
        ConfigLoader(this, "order_type_conf").apply {
            setRepository(dataCapture)
            withTypeId(1002)
        }.loadWithCallback {
            if (it["查看"] as Boolean) {
                val intent = Intent(context, OrdersDetail::class.java)
                intent.putExtras(buildDetailBundle(item))
                // The row position is passed as the request code.
                startActivityForCode(intent, position)
            } else {
                DialogUtils.showMessage(context, R.string.author_forbidden)
            }
        }
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        setHint("输入经手人\\单据编号查询")
    }

    /**
     * The empty body means no footer setup runs for this list.
     */
    override fun showFooterView() {}

    override fun loadOrders() {
        val options = mutableListOf<Any?>(
            109,
            pageSize,
            page,
            startDate,
            endDate,
            orderNo,
            staffId,
            stockId,
            billState - 1,
            searchBinding.searchInput.text?.toString().orEmpty(),
            BaseApplication.getUserID(),
            0
        )
        // The extra flag is appended only when offline2 is set, so the list then has one more
        // entry.
        if (offline2) {
            options.add(if (complete2) 1 else 0)
        }
        dataCapture.load(callbackOf({ result, _ ->
            if (!adapter.isInsertAtTop) {
                // Append mode advances the page, while front-merge mode leaves the page unchanged
                // and records the refresh time instead.
                page++
                adapter.addAll(result)
            } else {
                adapter.mergeToFront(result)
                binding.refreshLayout.setRefreshTime(Date())
            }
        }), options)
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindViewHolder(
        holder: T,
        position: Int,
        visible: Boolean
    ) {
        val item = adapter.getItem(position) ?: return
        val custNO = holder.findView(R.id.custNO) as TextView
        val custComp = holder.findView(R.id.cust_comp) as TextView
        val date = holder.findView(R.id.date) as TextView
        val no = holder.findView(R.id.no) as TextView
        val money: View = holder.findView(R.id.money) as TextView
        val orderType = holder.findView(R.id.order_type) as TextView
        val auditStat = holder.findView(R.id.audit_stat) as TextView
        val orderStat = holder.findView(R.id.orderstat) as TextView
        val imageView = holder.findView(R.id.imageView) as ImageView
        custNO.text = item["经手人"]
        custComp.text = item["仓库"]
        date.text = item["单据日期"]
        no.text = item["单据编号"]
        orderType.text = item["单据类型"]
        auditStat.text = item["采集记录状态"]
        // The order status is cleared on every bind, so a reused holder shows no stale text.
        orderStat.text = ""
        imageView.setImageResource(R.drawable.ic_baseline_chevron_right_36)

        // The amount view is hidden for every row.
        money.visibility = View.GONE
    }

}
