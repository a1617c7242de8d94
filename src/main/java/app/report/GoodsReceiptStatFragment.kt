/*
 * Shows a paged goods-receipt statistics table with 31 titled columns, all visible by default.
 * Arguments supply two organize ids and a goods id. loadOrders posts these with the paging, date
 * and user fields as request 161 and appends the returned rows to the adapter. It then refreshes
 * the footer totals and advances the page. bindItem and updateTotal share one layout: the first
 * two visible columns sit in a fixed title column and the rest in a scroll area, so footer cells
 * and scroll children are indexed by visible position minus 2.
 */
package app.report

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter
import app.api.FormRequestBody
import app.api.postData
import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils

import com.fensatra.t1fxzyb.activity.BaseApplication

import entry.SqlDataResponse

import java.math.BigDecimal

class GoodsReceiptStatFragment : BaseFragment() {

    /**
     * Set in readArguments and sent in every load request.
     */
    private var organizeIdYh: Int = 0
    private var organizeIdFh: Int = 0
    private var goodsId2: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = (
            arrayOf(
                "单据日期", "要货机构", "单据编号", "商品编码", "商品名称", "单位", "要货数量", "要货金额", "确认数量",
                "确认金额", "已执行数量", "已执行金额", "未执行数量", "未执行金额", "已收货数量", "未收货数量", "库存数量",
                "分管业务员", "分管部门", "审核人", "制单人", "单据附加说明", "单据摘要", "单据明细申请备注", "单据明细确认备注", "规格", "型号",
                "产地", "联系人", "移动电话", "联系电话"
            )
        )

        // Every column starts visible; bindItem and updateTotal skip any column whose flag is
        // false.
        val allVisible = BooleanArray(titles.size)
        for (i in titles.indices) {
            allVisible[i] = true
        }
        visibleColumns = allVisible
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        organizeIdFh = AppUtils.toInt(bundle.getString("organizeid_fh", ""))
        organizeIdYh = AppUtils.toInt(bundle.getString("organizeid_yh"))
        // Bundle.getInt returns 0 when the key is absent.
        goodsId2 = bundle.getInt("goodsid")
    }

    override fun showFooterView() {
        super.showFooterView()
        showSecAction = false
        showVane = false
    }

    // 加载数据
    @SuppressLint("CheckResult")
    override fun loadOrders() {
        val request = postData(
            dataCapture, null, 161,
            FormRequestBody(
                pageSize, page, startDate, endDate, goodsId2, orderNo, organizeIdYh, departId
                , 0, BaseApplication.getUserID(), this.staffId, "", "", "", "", organizeIdFh,
                BaseApplication.getUserID()
            )
        )

        // Runs the raw result through the shared responseHandler so the subscriber receives a
        // SqlDataResponse.
        val handledRequest = request.map<SqlDataResponse>(responseHandler)

        handledRequest
            .subscribe(lifecycle, { response ->
                val list = response.toMapList()
                // 最后一行不加入列表
                adapter.addAll(list.subList(0, list.lastIndex))
                updateTotal(totals)
                // The page only advances after a successful load, so a failed load retries the
                // same page next time.
                this@GoodsReceiptStatFragment.page++
            }, { e ->
                binding.refreshLayout.finishRefresh()
                // Both indicators are stopped on error and on completion, because either a
                // pull-to-refresh or a load-more may have started this request.
                binding.refreshLayout.finishLoadMore()
                DialogUtils.showError(context, e)
            }, {
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
            })
    }


    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindItem(
        viewHolder: T,
        position: Int,
        isLoad: Boolean
    ) {
        // A position with no item leaves the row unchanged.
        val item = adapter.getItem(position) ?: return
        val holder = viewHolder as GoodsTableAdapter.RowHolder
        val scrollLayout = holder.scrollLayout
        // Counts visible columns placed so far. Each column's width is screenWidth / 5, e.g. 1080
        // gives 216.
        var scrollPosition = 0
        //内容占位符
        val contentHolder = scrollLayout.getChildAt(0) as TextView
        //列宽
        val columnWidth = (adapter as GoodsTableAdapter).screenWidth / 5

        for (i in titles.indices) {
            if (!visibleColumns[i]) continue
            //前两列在固定栏，其余在滚动区
            val titleTextView = if (scrollPosition < 2) {
                holder.titleColumn.getChildAt(scrollPosition)
            } else {
                // For example, the third visible column goes to scroll child 0, which is the
                // content placeholder itself.
                scrollLayout.getChildAt(scrollPosition - 2)
            }
            val textView =
                if (titleTextView is TextView) titleTextView else null
            val title: TextView =
                textView ?: adapter.addLimitTextView(scrollLayout, contentHolder)
            title.visibility = View.VISIBLE
            //赋值
            title.text =
                if (i in intArrayOf(7, 9, 11, 13)) {
                    // 7, 9, 11 and 13 are the amount columns; when isLoad is false they show "***"
                    // instead of a formatted amount.
                    if (isLoad){
                        AppUtils.formatMoney(item[titles[i]])
                    }else{
                        "***"
                    }
                } else item[titles[i]]
            scrollPosition++
            //宽度
            if (title.width != columnWidth) title.width = columnWidth
        }

        (scrollPosition - 2..titles.lastIndex).map {
            // Hides scroll children left over from a bind with more visible columns. With all 31
            // visible, scrollPosition ends at 31, so hiding starts at child 29. getChildAt gives
            // null past the last child, hence the ?. below.
            scrollLayout.getChildAt(it)
        }.forEach {
            it?.visibility = View.GONE
        }
    }

    /**
     * With all columns visible, max is 29. Footer slot columnPos - 2 lines up with the scroll
     * child of the same column. Amounts are masked by isCanViewAmount, quantities use
     * StringUtils.SCALE, and other columns stay blank.
     */
    override fun updateTotal(map: Map<String, BigDecimal>) {
        //前两列不计入底部
        val max = visibleColumns.count { it } - 2

        val body = SparseArray<String>(max)

        var columnPos = 0
        visibleColumns.forEachIndexed { i, b ->
            if (b) {
                if (columnPos >= 2) {
                    // 7/9/11/13 为金额列，6/8/10/12/14/15/16 为数量列
                    body.put(
                        columnPos - 2, when {
                            i in intArrayOf(7, 9, 11, 13) -> if (isCanViewAmount) AppUtils.formatMoney(
                                map[titles[i]]
                            ) else "***"
                            i in intArrayOf(6, 8, 10, 12, 14,15,16) -> AppUtils.formatWithScale(
                                map[titles[i]],
                                StringUtils.SCALE
                            )
                            else -> ""
                        }
                    )
                }
                columnPos++
            }

        }

        (adapter as GoodsTableAdapter).updateFooter(body, max)
    }

    override fun isSummaryColumn(column: Int): Boolean {
        // Adds 2 to turn a scroll-area column back into a titles index, e.g. column 4 becomes 6
        // (要货数量).
        return column + 2 in intArrayOf(6, 8, 10, 12, 14,15,16)
    }

}
