/*
 * Shows a paged table of bills loaded from the server under code 159. Each row has two fixed
 * leading columns and a horizontally scrolling rest, a footer of per-column totals and a per-row
 * action menu. loadOrders requests one page with the filter fields held by StatisticFilterBase,
 * appends the rows to the adapter, refreshes the footer and advances page. bindItemView and
 * updateTotal walk titles in the same order and skip hidden columns, so the n-th visible column
 * takes the same slot in rows and footer. titles and visibleColumns are set in onCreate, before
 * any binding or totals run.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.widget.TextView
import androidx.core.view.isVisible
import app.order.parseDecimal
import app.util.AppText
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.OrdersDetail
import app.api.FormRequestBody
import java.math.BigDecimal

class OrderReportFragment : StatisticFilterBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arrayOf(
            "单据日期", "单据编号", "单据类型", "要货机构", "单据状态",
            "要货数量", "要货金额", "要货含税金额", "确认数量", "确认总额",
            "执行数量", "未执行数量", "已收货数量", "未收货数量",
            "执行状态", "单据摘要", "附加说明", "分管业务员",
            "分管部门", "审核人", "制单人"
        )
        // Every column starts visible; this array is indexed like titles, so both must keep the
        // same length.
        visibleColumns = BooleanArray(titles.size) { true }
    }

    override fun showFooterView() {
        super.showFooterView()
        // These flags are set after super.showFooterView, so they override whatever the base class
        // set there.
        showSecAction = false
        showVane = false
    }

    override fun loadOrders() {
        // page size, page, begin and end date, bill number, branch, department, staff, state,
        // auditing and business user
        val body = FormRequestBody(
            pageSize,
            page,
            startDate,
            endDate,
            orderNo,
            branchId,
            departId,
            staffId,
            0,
            BaseApplication.getUserID(),
            BaseApplication.getUserID()
        )

        // The subscription is tied to lifecycle; both the error and the completion handlers stop
        // the refresh and load-more indicators.
        dataCapture.postData(code = 159, body = body)
            .map(responseHandler)
            .subscribe(
                lifecycle,
                {
                    // subList's end is exclusive, so passing lastIndex keeps rows 0 through
                    // size-2; for example, 21 returned rows add 20.
                    val list = it.toMapList()
                    // 最后一行不加入列表
                    adapter.addAll(list.subList(0, list.lastIndex))
                    updateTotal(totals)
                    // page advances only after a successful response, so after a failure the next
                    // request asks for the same page.
                    page++
                },
                {
                    binding.refreshLayout.finishRefresh()
                    binding.refreshLayout.finishLoadMore()
                    DialogUtils.showError(context, it)
                },
                {
                    binding.refreshLayout.finishRefresh()
                    binding.refreshLayout.finishLoadMore()
                }
            )
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindItemView(
        viewHolder: T, position: Int, isCanViewAmount: Boolean
    ) {
        // A missing row leaves the holder untouched.
        val item = adapter.getItem(position) as Map<String, String>? ?: return
        val rowHolder = viewHolder as BasicStatisticAdapter.RowHolder

        val leftTextView = rowHolder.scrollLayout.getChildAt(0) as TextView
        // Every cell gets a fifth of the screen width, and the width is assigned only when it
        // differs from the current one.
        val widthPixels = (adapter as BasicStatisticAdapter).screenWidth / 5
        var j = 0 // 计数已显示的列

        for (i in titles.indices) {
            if (!visibleColumns[i]) continue

            // j is the visible-column slot: slots 0 and 1 are children of titleColumn, and slot 2
            // onward is scrollLayout child j-2. When that child does not exist yet,
            // addLimitTextView adds one to scrollLayout, modelled on its first child.
            val textView = if (j < 2) {
                rowHolder.titleColumn.getChildAt(j) as? TextView
            } else {
                rowHolder.scrollLayout.getChildAt(j - 2) as? TextView
            } ?: adapter.addLimitTextView(rowHolder.scrollLayout, leftTextView)


            textView.isVisible = true

            //设置金额列显示内容
            textView.text = when (i) {
                // Title indices 6, 7 and 9 are the amount columns 要货金额, 要货含税金额 and 确认总额; without
                // amount permission they show *** instead.
                6, 7, 9 ->if (isCanViewAmount) StringUtils.formatMoney(item[titles[i]]) else "***"

                else -> item[titles[i]]
            }

            // After the loop j equals the number of visible columns, and scroll children from j-2
            // up to titles.lastIndex are then hidden. For example, with 5 visible columns,
            // children 0–2 stay and 3 upward are hidden; indices past the layout's child count
            // return null and are skipped.
            j++

            if (textView.width != widthPixels) {
                textView.width = widthPixels
            }
        }

        // 隐藏未使用的滚动列
        (j-2..titles.lastIndex)
            .map { rowHolder.scrollLayout.getChildAt(it) }
            .forEach { it?.isVisible = false }
    }

    /**
     * 重写父类updateTotal方法
     */
    override fun updateTotal(map: Map<String, BigDecimal>) {
        // n counts visible columns; the footer holds only the n-2 scrolling ones.
        val n = visibleColumns.count { it }
        val totals = SparseArray<String>(n - 2)
        var idx = 0
        visibleColumns.forEachIndexed { index, b ->
            if (b) {
                // idx uses the same slot numbering as j in bindItemView, so footer key idx-2 sits
                // under scroll column idx-2. For example, with all columns visible, title index 5
                // (要货数量) goes to key 3.
                if (idx >= 2) {
                    totals.put(
                        idx - 2,
                        when (index) {
                            6, 7, 9 -> if (isCanViewAmount) StringUtils.formatMoney(map[titles[index]]) else "***"
                            // Quantity columns are formatted at AppText.QUANTITY_SCALE; every
                            // other visible scroll column gets an empty footer cell.
                            5, 8, 10, 11, 12, 13 -> StringUtils.formatWithScale(map[titles[index]], AppText.QUANTITY_SCALE) // 显示数量合计
                            else -> ""
                        }
                    )
                }
                idx++
            }
        }
        (adapter as BasicStatisticAdapter).updateFooter(totals, n - 2)
    }

    override fun openItem(position:Int) {
        val optionRes = arrayOf("查看单据", "查看执行情况")
        DialogUtils.showSingleChoice(activity, "请选择", optionRes, false) { _, which ->
            when (which) {
                1 -> { // 查看执行情况
                    val item = adapter.getItem(position) as Map<String, String>
                    // Only rows whose 执行状态 is not exactly 未执行 open MarkFragment, which receives
                    // the row's AutoID converted to an int.
                    if (item["执行状态"] == "未执行") {
                        DialogUtils.showMessage(activity, "该单未执行,无执行情况可查看!")
                    } else {
                        val bundle = Bundle().apply {
                            putInt("AutoID", StringUtils.toInt(item["AutoID"]))
                            putString("title", "机构要货确认单执行明细")
                        }
                        (activity as BaseFragmentActivity).showFragment(MarkFragment().apply { arguments = bundle })
                    }
                }

                0 -> {
                    // 查看单据权限校验逻辑
                    val loader = ConfigLoader(this, "order_type_conf")
                    loader.withTypeId(159)
                    loader.loadWithCallback {
                            // 添加单据详情跳转逻辑
                            val options = it
                            if (options["查看"] == true) {

                                // The row is looked up again inside the callback, and nothing
                                // opens if it is gone by then.
                                val item = adapter.getItem(position) as Map<String, String>?
                                    ?: return@loadWithCallback

                                // 创建跳转意图
                                val intent = Intent(context, OrdersDetail::class.java).apply {
                                    putExtras(Bundle().apply {
                                        putInt("auditStatus", 2)
                                        putInt("billState", 2)
                                        putString("单据ID", item["AutoID"])
                                        putString("审核状态", item["审核状态"])
                                        putString("单据状态", item["单据状态"])
                                        putString("单据类型", "159")
                                        putBoolean("inspector", false)
                                        putString("机构名称", item["要货机构"])
                                        putString("机构ID", item["机构ID"])

                                        putString(
                                            "title",
                                            AppText.getString("机构要货确认单单据详情")
                                        )
                                        putInt("ordertypeid", 159)
                                        putBoolean("offline", false) // 是否离线模式
                                        putBoolean("importDD", true)

                                    })
                                }
                                startActivityForCode(intent, 0)
                            } else {
                                DialogUtils.showToast(context, R.string.author_forbidden)
                            }
                        }
                }
            }
        }
    }

    override fun isSummaryColumn(position: Int): Boolean {
        // position is a scroll-column index, so adding the two fixed columns turns it into a title
        // index. For example, position 3 becomes 5 (要货数量) and returns true, while position 4
        // becomes 6 (an amount) and returns false.
        return position + 2 in listOf(5,8,10,11,12,13)
    }
}
