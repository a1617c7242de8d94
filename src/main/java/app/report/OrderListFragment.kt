/*
 * Lists order lines from a source bill so the user can tick lines, enter quantities and send them
 * back to the calling bill. readArguments fixes the types and sets up the screen, and loadOrders
 * fetches pages and drops lines already imported. bindHolder shows each row, while
 * ItemClickListener and a focus listener store the user's choice in the row map as "clk" and
 * "num". onActionViewClick then checks the ticked rows, reshapes them into the receiving bill's
 * fields and finishes with result 133. ConfigLoader callbacks supply the "查看" gate for opening a
 * bill and the "查看金额权限" flag that masks amounts.
 */
package app.report

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.ParcelableList
import app.util.StringUtils
import app.util.StringUtils.concat
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.OrdersDetail
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.HashMap

class OrderListFragment : BaseListFragment2() {

    /**
     * Each assignment runs ShowNeObserver, which relabels the popup's change toggle. Only the
     * search callback flips this value.
     */
    private var showNe: Boolean by ShowNeObserver(true, this)

    /**
     * Source bill type, read from "targetTypeId". A value of 159 selects its own layout, row
     * fields, default quantity and counterpart key, and skips the imported-line filter.
     */
    internal var orderType = 0

    /**
     * Detail ids already on the importing bill, sorted once in onViewCreated. loadOrders drops
     * matching rows from every page unless orderType is 159.
     */
    private var listIds = IntArray(0)

    /**
     * Stays true until the "ordergoods" permission callback answers. When false, bindHolder shows
     * "***" instead of the 159 amounts.
     */
    private var canViewAmount = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no arguments the method returns before the search callback and super.onViewCreated
        // run.
        val arguments = arguments ?: return
        // The senders put the lines' source ids as strings.
        val listIDs = arguments.getStringArray("listIDs")?.map { AppUtils.toInt(it) }?.toIntArray()
        // A missing array keeps the empty default, so no rows are filtered out.
        listIds = listIDs ?: listIds
        listIds.sort()
        // Every new search restarts at page 1 on an empty adapter. The change button flips showNe,
        // and any other id takes the new date range.
        setSearchCallback { start, end, id ->
            page = 1
            adapter.clear()
            if (id == R.id.change) {
                showNe = !showNe
            } else {
                startDate = start
                endDate = end
            }
            loadOrders()
        }
        super.onViewCreated(view, savedInstanceState)
        ConfigLoader(this, "order_type_conf").withTypeId(this.orderTypeId)
        // Loads the amount permission asynchronously, so rows bound before it arrives use the
        // default canViewAmount.
        ConfigLoader(this, "ordergoods").loadWithCallback { loadAmountPermission(it) }
    }

    /**
     * The type configuration is loaded on each open, and the detail screen starts only from its
     * callback.
     */
    override fun openItem(position: Int) {
        val configLoader = ConfigLoader(this, "order_type_conf")
        configLoader.withTypeId(orderTypeId)
        configLoader.loadWithCallback { openOrderDetail(position, it) }
    }

    private fun openOrderDetail(position: Int, it: ConfigLoader.PermissionMap) {
        val view = it["查看"] as Boolean
        // Without the "查看" permission the user gets a toast and no screen opens.
        if (!view) {
            DialogUtils.showToast(context, R.string.author_forbidden)
            return
        }
        val data = adapter.getItem(position) ?: return
        val intent = Intent(context, OrdersDetail::class.java)
        val bundle = Bundle()
        bundle.putInt("auditStatus", 2)
        bundle.putInt("billState", 2)
        bundle.putString("单据ID", data["单据ID"])
        bundle.putString("审核状态", data["审核状态"])
        bundle.putString("单据状态", data["单据状态"])
        bundle.putString("单据类型", data["单据类型"])
        bundle.putBoolean("inspector", false)
        // Picks the title prefix and counterpart keys. Type 159 gets a fixed title, 150 and 152
        // put the row's institution under the "要货机构" keys, and 151 and 153 put it under the "发货机构"
        // keys. Any other type leaves the prefix empty, so the title is just "单据详情".
        val jgInfo = when (orderType) {
            159 -> "机构要货确认单"
            else -> {
                when {
                    orderType in intArrayOf(150, 152) -> {
                        val jgInfo: String
                        if (orderType == 150) {
                            jgInfo = "机构发货单"
                            bundle.putString("要货机构名称", data["机构名称"])
                            bundle.putString("要货机构ID", data["机构ID"])
                        } else {
                            jgInfo = "机构收货单"
                            bundle.putString("要货机构名称", data["机构名称"])
                            bundle.putString("要货机构ID", data["机构ID"])
                        }
                        jgInfo
                    }
                    orderType in intArrayOf(151, 153) -> {
                        val jgInfo: String
                        if (orderType == 151) {
                            jgInfo = "机构收货单"
                            bundle.putString("发货机构名称", data["机构名称"])
                            bundle.putString("发货机构ID", data["机构ID"])
                        } else {
                            jgInfo = "机构收货退货单"
                            bundle.putString("发货机构名称", data["机构名称"])
                            bundle.putString("发货机构ID", data["机构ID"])
                        }
                        jgInfo
                    }
                    else -> ""
                }
            }
        }
        bundle.putString("机构名称", data["机构名称"])
        bundle.putString("机构ID", data["机构ID"])
        bundle.putString("title", concat("${jgInfo}单据详情"))
        bundle.putInt("ordertypeid", orderType)
        bundle.putBoolean("offline", false)
        bundle.putBoolean("importDD", true)
        intent.putExtras(bundle)
        startActivityForCode(intent, 0)
    }

    private fun loadAmountPermission(it: ConfigLoader.PermissionMap) {
        canViewAmount = it["查看金额权限"] as Boolean
    }

    override fun createAdapter(): BaseListAdapter<Map<String, String>> =
        object : BaseListAdapter<Map<String, String>>(context) {
            // Type 159 rows use their own layout, and every other type shares one.
            override fun getLayoutResId(): Int =
                if (orderType == 159) R.layout.order_jgproduct_detail else R.layout.order_jgother_product_detail

            // Views are recycled, so each bind sets every visibility and text rather than only the
            // ones that differ from defaults.
            override fun bindHolder(holder: ViewHolder, position: Int) {
                val item = getItem(position) as MutableMap<String, String>? ?: return
                val tvName = holder.findView<TextView>(R.id.product_name)
                val tvNo = holder.findView<TextView>(R.id.no)
                val tvUnit = holder.findView<TextView>(R.id.unit)
                val tvSpec = holder.findView<TextView>(R.id.spec)
                val tvModel = holder.findView<TextView>(R.id.model)
                val tvNumber = holder.findView<TextView>(R.id.number)
                val tvPrice = holder.findView<TextView>(R.id.price)
                val tvPreferentialPrice = holder.findView<TextView>(R.id.disprice)
                val tvTotalMoney = holder.findView<TextView>(R.id.total_money)
                val tvTransactorConfirmAmount = holder.findView<TextView>(R.id.textView)
                val tvTransactorConfirmNumber = holder.findView<TextView>(R.id.available)
                val tvDeliveredAmount = holder.findView<TextView>(R.id.storenumb)
                val tvVoucherNo = holder.findView<TextView>(R.id.goodstype)
                val etInputNum = holder.findView<EditText>(R.id.inputNum)
                val cbSelect = holder.findView<CheckBox>(R.id.choice)
                val tvDeliveredNumber = holder.findView<TextView>(R.id.stock_hw)
                val tvSummary = holder.findView<TextView>(R.id.stock_name)
                val inputlayout = holder.findView<View>(R.id.inputlayout)
                inputlayout.visibility = View.VISIBLE
                tvVoucherNo.visibility = View.VISIBLE
                cbSelect.visibility = View.VISIBLE
                tvDeliveredNumber.visibility = View.GONE
                tvSummary.visibility = View.GONE
                // The underline starts at index 5, past "单据编号" and the colon, marking the voucher
                // number that opens the bill when tapped.
                tvVoucherNo.text = SpannableStringBuilder(
                    concat("单据编号", ':', item["单据编号"])
                ).apply { setSpan(UnderlineSpan(), 5, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                tvName.text = concat("名称", ':', item["商品名称"])
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                tvName.setTextColor(Color.BLACK)
                tvSpec.text = concat("单据日期", ':', item["单据日期"])
                // When the importing bill's type is 152, the counterpart shown comes from the
                // "往来机构" fields.
                if (orderTypeId == 152) {
                    tvNo.text = concat("机构编号", ':', item["往来机构编码"])
                    tvModel.text = concat("机构名称", ':', item["往来机构名称"])
                } else {
                    tvNo.text = concat("机构编号", ':', item["机构编码"])
                    tvModel.text = concat("机构名称", ':', item["机构名称"])
                }
                tvUnit.text = concat("经手人", ':', item["经手人名称"])
                tvNumber.text = concat("仓库", ':', item["明细仓库名称"])
                tvPrice.visibility = View.VISIBLE
                tvPreferentialPrice.visibility = View.GONE
                holder.findView<View>(R.id.batchinfo).visibility = View.GONE
                // These views start hidden; only the type 159 branch below shows them again.
                tvTransactorConfirmAmount.visibility = View.GONE
                tvTotalMoney.visibility = View.GONE
                // Type 159 shows the 要货 and 确认 quantities and amounts, masking amounts without
                // permission. Other types show the bill quantity, the amount and the unit.
                if (orderType == 159) { //机构要货确认单
                    // Replaces the labelled name set above with the bare product name.
                    tvName.text = concat(item["商品名称"])
                    tvTransactorConfirmAmount.visibility = View.VISIBLE
                    tvTotalMoney.visibility = View.VISIBLE
                    tvNumber.visibility = View.GONE
                    tvDeliveredNumber.visibility = View.VISIBLE
                    tvSummary.visibility = View.VISIBLE
                    tvPrice.text = concat("要货数量", ':', AppUtils.formatNumber(item["数量"], StringUtils.NUMBER_FORMAT))
                    tvTotalMoney.text = if (canViewAmount) concat("要货金额", ':', AppUtils.formatNumber(item["折后金额"], StringUtils.NUMBER_FORMAT)) else "要货金额:***"
                    tvTransactorConfirmAmount.text = concat("确认数量", ':', AppUtils.formatNumber(item["确认数量"], StringUtils.NUMBER_FORMAT))
                    tvDeliveredAmount.text = if (canViewAmount) concat("确认金额", ':', AppUtils.formatNumber(item["确认金额"], StringUtils.NUMBER_FORMAT)) else "确认金额:***"
                    tvDeliveredNumber.text = concat("已执行数量", ':', AppUtils.formatNumber(item["到货数量"], StringUtils.NUMBER_FORMAT))
                    tvSummary.text = concat("单据摘要", ':', item["摘要"])
                    tvTransactorConfirmNumber.text = concat("附加说明", ':', item["附加说明"])
                } else {
                    val tvRemarkName = holder.findView<TextView>(R.id.remark_name)
                    tvDeliveredNumber.visibility = View.VISIBLE
                    tvRemarkName.visibility = View.VISIBLE
                    tvDeliveredNumber.text = concat("已执行数量", ':', AppUtils.formatNumber(item["到货数量"], StringUtils.NUMBER_FORMAT))
                    tvPrice.text = concat("单据数量", ':', AppUtils.formatNumber(item["数量"], StringUtils.NUMBER_FORMAT))
                    tvDeliveredAmount.text = concat("单据金额", ':', AppUtils.formatNumber(item["含税金额"], StringUtils.NUMBER_FORMAT))
                    tvUnit.text = concat("单位", ':', item["单位"])
                    tvNumber.text = concat("商品编码", ':', item["商品编码"])
                    tvRemarkName.text = concat("摘要", ':', item["摘要"])
                    tvTransactorConfirmNumber.text = concat("附加说明", ':', item["附加说明"])
                }
                // The voucher number opens the bill detail through openItem with this row's
                // position.
                tvVoucherNo.setOnClickListener { openItem(position) }
                // One listener is created per bind and shared by the checkbox and the whole row
                // container, so both toggle the same map entries.
                val clickListener = ItemClickListener(item, etInputNum, this@OrderListFragment, cbSelect)
                cbSelect.setOnClickListener { clickListener.onToggleClick(it) }
                // Leaving the field commits its value. A non-zero value is stored in "num" and
                // ticks the row, while zero only unticks it.
                etInputNum.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    if (!hasFocus) {
                        val bigDecimal = AppUtils.toBigDecimal((v as TextView).text.toString())
                        val clk = bigDecimal.compareTo(BigDecimal.ZERO) != 0
                        if (clk) {
                            item["num"] = bigDecimal.toPlainString()
                        }
                        item["clk"] = clk.toString()
                        cbSelect.isChecked = clk
                    } else {
                        (v as EditText).setOnEditorActionListener { _, i, _ ->
                            when (i) {
                                EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_GO -> {
                                    binding.listView.smoothScrollToPositionFromTop(
                                        binding.listView.lastVisiblePosition, 0
                                    )
                                }
                            }
                            false
                        }
                    }
                }
                // Restores the checkbox and field from the map, so a recycled view shows this
                // row's state. A zero "num" leaves the field blank.
                val money = AppUtils.toBigDecimal(item["num"])
                cbSelect.isChecked = AppUtils.toBoolean(item["clk"])
                etInputNum.setText(if (money.toDouble() == 0.0) "" else AppUtils.formatNumber(item["num"], StringUtils.NUMBER_FORMAT))
                holder.findView<View>(R.id.container).setOnClickListener { view -> clickListener.onToggleClick(view) }
            }
        }

    /**
     * Reads both types and configures the screen for picking: no search bar, a check action, and
     * load-more paging without pull refresh.
     */
    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        // The import screens pass the source type as targetTypeId and the importing bill's type as id.
        orderType = bundle.getInt("targetTypeId", orderType)
        orderTypeId = bundle.getInt("id", orderTypeId)
        fragmentTitle = "单据列表"
        binding.root.removeView(searchBinding.root)
        showActionView = true
        actionResId = R.drawable.ic_baseline_check_32_white
        pullRefreshEnable = false
        pullLoadEnable = true
        // The change toggle stays hidden, and its text matches what ShowNeObserver sets for true.
        val mTextView = popupHelper.contentView.findViewById<TextView>(R.id.change)
        mTextView.visibility = View.GONE
        mTextView.text = "显示所有订单"
        binding.headerView.visibility = View.GONE
        // Starting a touch scroll asks a BaseActivity host to clearFocusAndHideKeyboard; onScroll
        // does nothing.
        binding.listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                val activity = activity
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && activity is BaseActivity) {
                    activity.clearFocusAndHideKeyboard()
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            }
        })
    }

    /**
     * Rows are appended and page advances only inside the paginate callback. The search callback's
     * reset to page 1 and its clear must therefore happen before this call.
     */
    override fun loadOrders() {
        dataCapture.load(paginate { data, _ ->
            if (orderType != 159) {
                val iterator = data.listIterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    for (listId in listIds) {
                        if (AppUtils.toInt(item["明细ID"]) == listId) {
                            iterator.remove()
                        }
                    }
                }
            }
            adapter.addAll(data)
            page += 1
        }, listOf(
            157, pageSize, page,
            orderType, orderTypeId, startDate, endDate,
            orderNo, "", branchId,
            notes, additional,
            BaseApplication.getUserID()
        ))
    }

    override fun onActionViewClick() {
        // Clearing focus first fires the quantity field's focus listener. That commits the last
        // typed value into "clk" and "num" before the rows are scanned.
        activity?.window?.currentFocus?.clearFocus()
        val selects = ArrayList<Map<String, String?>>()
        var xwid = 0
        for (map in adapter.items) {
            if (AppUtils.toBoolean(map["clk"])) {
                // The counterpart id is "机构ID" for type 159 and "往来机构ID" otherwise.
                val hgzl = if (orderType == 159) {//要货订单
                    AppUtils.toInt(map["机构ID"])
                } else {
                    AppUtils.toInt(map["往来机构ID"])
                }
                // The first positive id becomes the reference, and a later different id stops the
                // action. For ids 0, 5, 7 in that order, 0 leaves xwid at 0, 5 sets it, and 7
                // fails.
                if (xwid <= 0) {
                    xwid = hgzl
                } else if (xwid != hgzl) {
                    DialogUtils.showMessage(context, "所选订单不能包含多个往来机构", null)
                    return
                }
                // An absent "overLimit" defaults to 1, so the check runs; null arguments skip it.
                if (arguments?.getInt("overLimit", 1) == 1) {
                    val num = AppUtils.toBigDecimal(map["num"])
                    val sl = AppUtils.toBigDecimal(map["数量"])
                    val lj = AppUtils.toBigDecimal(map["到货数量"])
                    // 可用数量 = 数量 - 累计数量
                    val kys = sl.subtract(lj)
                    // For example, "数量" 10 and "到货数量" 4 leave 6 available, so an entered 7 is
                    // rejected and nothing is returned.
                    if (num > kys) {
                        DialogUtils.showMessage(context,
                            "系统设置不允许超订单${if (orderTypeId in intArrayOf(151, 152, 159)) "入库" else
                                        "出库"}，\"${map["商品名称"]}\"录入数量大于可用数量", null)
                        return
                    }
                }
                // Works on a copy, so the adapter's row map keeps its own keys and values.
                val copied = HashMap<String, String?>(map)
                val shelfLifeText = copied["保质期"] ?: ""
                val m = AppUtils.INTEGER_PATTERN.matcher(shelfLifeText)
                val baoZhiQi = if (m.find()) m.group() else "" //保质期
                copied["保质期"] = baoZhiQi
                // The unit is whatever follows the first baoZhiQi.length characters. A match of
                // "12" at the start of "12天" leaves "天", and no match leaves the whole text as the
                // unit.
                val baoZhiQiDanWei = shelfLifeText.substring(baoZhiQi.length, shelfLifeText.length) //保质期单位名称
                copied["保质期单位"] = baoZhiQiDanWei
                copied["条码"] =copied["条码"] ?: ""
                copied["名称"] = copied["商品名称"] ?: ""
                copied["规格"] = copied["商品规格"] ?: ""
                copied["型号"] = copied["商品型号"] ?: ""
                copied.remove("商品名称")
                // The line's original quantity becomes the limit, and the entered "num" becomes
                // the quantity.
                copied["限制数量"] = copied["数量"] ?: ""
                copied["数量"] = copied["num"] ?: ""
                copied.remove("num")
                copied["notes"] = copied["商品备注"] ?: ""
                copied.remove("商品备注")
                copied["源单据编号"] = copied["单据编号"] ?: ""
                copied["仓库ID"] = copied["明细仓库ID"] ?: ""
                copied["仓库名称"] = copied["明细仓库名称"] ?: ""
                val zk = AppUtils.toInt(copied["折扣"])
                // With a non-zero integer "折扣", "单价" is rebuilt as "折后单价" times
                // StringUtils.HUNDRED divided by "折扣", rounded half-even at the product's scale. A
                // zero "折扣" keeps the row's own "单价".
                if (zk != 0){
                    val zhq = AppUtils.toBigDecimal(copied["折后单价"]).times(StringUtils.HUNDRED).divide(AppUtils.toBigDecimal(copied["折扣"]), RoundingMode.HALF_EVEN)
                    copied["单价"] = zhq.toPlainString()
                }
                copied["单位名称"] =copied["单位"] ?: ""
                copied["List_ID"] =copied["明细ID"] ?: ""
                copied["Bill_ID"] =copied["单据ID"] ?: ""
                // Types 150 and 153 carry "货位管理方式" as "outTray"; all other types carry it as
                // "inTray".
                copied[if (orderTypeId in intArrayOf(150, 153)) "outTray" else "inTray"] = copied["货位管理方式"]
                copied["SN_Syb"] = copied["序列号管理方式"]
                copied.remove("单位")
                selects.add(copied)
            }
        }
        val intent = Intent()
        // Result code 133 is set even with nothing ticked. In that case the intent lacks "ok" and
        // CommonData.bundle is not assigned.
        if (selects.isNotEmpty()) {
            // The selection travels through CommonData.bundle (what the bill reads for result 133).
            // The intent only carries "ok", and only when something was selected.
            app.util.CommonData.bundle = Bundle().apply {
                putParcelable("selected", ParcelableList(selects))
            }
            intent.putExtra("ok", true)
        }
        activity?.run {
            setResult(133, intent)
            finish()
        }
    }
}
