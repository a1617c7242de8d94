/*
 * Lists order lines, or stock request lines when importBillId is 119, from paged requests. The
 * user ticks rows and enters quantities, and the chosen rows are returned to the calling activity.
 * readArguments sets importBillId, and showFooterView derives isStockBill from it and sets up the
 * toolbar, popup and list; loadOrders then builds a positional parameter list and appends each
 * page to the adapter. Selection state lives in each adapter row map under "clk" and "num",
 * written by the checkbox or row click and by the quantity field losing focus. onActionViewClick
 * validates the ticked rows, renames their keys and finishes with result code 133.
 */
package app.report

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.OrdersDetail
import app.adapter.BaseListAdapter
import app.util.ConfigLoader
import app.util.DECIMAL_PATTERN
import app.util.DialogUtils
import app.util.NUMBER_PATTERN
import app.util.PRICE_PATTERN
import app.util.ParcelableList
import app.util.bundle
import app.util.format
import app.util.formatMoney
import app.util.join
import app.util.permissionKeys
import app.util.toBigDecimal
import app.util.toBoolean
import app.util.toInt
import unnamed.DecimalFormatter
import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import kotlin.math.absoluteValue
import kotlin.properties.Delegates

/**
 * 订单商品选择（包括仓库要货单）
 */
class OrderProductFragment : BaseListFragment2() {
    /**
     * Read from the arguments in readArguments and 0 until then. The value 119 switches to
     * stock-bill mode and to the "仓库名称_2" warehouse column; 5 and 6 change the progress label.
     */
    private var importBillId = 0
    /**
     * Assigned only in showFooterView, so any code that reads it before that call sees false.
     */
    private var isStockBill = false
    /**
     * Sent as 1 or 0 in the non-stock query. The observer relabels the popup's change button to
     * offer the opposite view. It runs only when the value is assigned, not for the initial true.
     */
    private var showNe: Boolean by Delegates.observable(true) { _, _, newValue ->
        popupHelper.contentView.findViewById<TextView>(R.id.change).apply {
            visibility = View.VISIBLE
            binding.popupBar.visibility = View.GONE
            text = if (newValue) {
                "显示所有订单"
            } else {
                "显示未执行完订单商品"
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The search callback resets to page 1 and clears the rows before reloading, so pages
        // loaded under different filters never mix. The change button only flips showNe; any other
        // button applies the new date range. The callback is set before super.onViewCreated runs.
        setSearchCallback { start: String, end: String, buttonId: Int ->
            page = 1
            adapter.clear()
            if (buttonId == R.id.change) {
                showNe = !showNe
            } else {
                startDate = start
                endDate = end
            }
            loadOrders()
        }
        super.onViewCreated(view, savedInstanceState)
        ConfigLoader(this, "order_type_conf").withTypeId(orderTypeId)
    }

    /**
     * Loads the order type config asynchronously, and all checks run inside its callback. The
     * detail opens only when the config's "查看" flag is true and both the mapped permission and
     * "dd" are granted. Otherwise a forbidden toast is shown.
     */
    override fun openItem(position: Int) {
        ConfigLoader(this, "order_type_conf").let { request ->
            request.withTypeId(orderTypeId)
            request.loadWithCallback(
                {
                    val view = (it as Map<String, Any?>)["查看"] as Boolean
                    if (view) {
                        // The permission key is chosen by orderTypeId: 5 maps to "进货订单" and every
                        // other value maps to "销售订单". Both that entry and "dd" must be true to
                        // continue.
                        if (!(permissionMap[permissionKeys()[when (orderTypeId) {
                                    5 -> {
                                        "进货订单"
                                    }
                                    else -> {
                                        "销售订单"
                                    }
                                }]].toBoolean() && permissionMap["dd"].toBoolean())
                        ) {
                            DialogUtils.showToast(context, R.string.author_forbidden)
                            return@loadWithCallback
                        }
                        // The row is read at callback time. If no row exists at that position,
                        // nothing opens.
                        val item = adapter.getItem(position) as Map<String, String?>? ?: return@loadWithCallback
                        Intent(context, OrdersDetail::class.java).let {
                            val bundle = Bundle()
                            val title: String
                            // The title is chosen by order type: 0 is purchase, 1 is sales and any
                            // other value is a stock request. A stock request also passes the
                            // requested quantity, the cumulative shipped quantity and their
                            // difference; for example, 数量 10 and 出库数量 4 give 未执行数量 formatted from
                            // 6.
                            when (orderTypeId) {
                                0 -> {
                                    title = "进货订单"
                                }
                                1 -> {
                                    // 销售
                                    title = "销售订单"
                                }
                                else -> {
                                    title = "仓库要货单"
                                    bundle.putString("要货数量", item["数量"])
                                    bundle.putString(
                                        "累计出库数量",
                                        item["出库数量"]
                                    )
                                    val offset = item["数量"].toBigDecimal() - item["出库数量"].toBigDecimal()
                                    bundle.putString("未执行数量", DecimalFormatter.format(offset, DECIMAL_PATTERN))
                                }
                            }
                            // Audit and bill state are fixed at 2 whatever the row holds. The
                            // row's own states travel separately under the Chinese keys.
                            bundle.putInt("auditStatus", 2)
                            bundle.putInt("billState", 2)
                            bundle.putString("单据ID", item["订单单据ID"])
                            bundle.putString("审核状态", item["审核状态"])
                            bundle.putString("单据状态", item["单据状态"])
                            bundle.putString("单据类型", item["单据类型"])
                            bundle.putBoolean("inspector", false)
                            join("${title}单据详情").let { title ->
                                bundle.putString("title", title)
                            }
                            // Stock bills pass 119. Other orders pass orderTypeId + 5, so type 0
                            // becomes 5 and type 1 becomes 6.
                            bundle.putInt(
                                "ordertypeid", if (isStockBill) {
                                    119
                                } else {
                                    orderTypeId + 5
                                }
                            )
                            bundle.putBoolean("offline", false)
                            bundle.putBoolean("importDD", true)
                            it.putExtras(bundle)
                            startActivityForCode(it, 0)
                        }
                    } else {
                        DialogUtils.showToast(context, R.string.author_forbidden)
                        return@loadWithCallback
                    }
                }
            )
        }
    }

    /**
     * Binds each row map to the order_product_detail layout. Several view ids are reused for
     * unrelated fields, for example spec shows the bill date and number shows the warehouse.
     */
    override fun createAdapter() = object : BaseListAdapter<Map<String, String>>(context) {

        // Holders are recycled, so each bind resets text, visibility and listeners, and takes the
        // selection from the row map rather than from the views.
        override fun bindHolder(holder: BaseListAdapter<Map<String, String>>.ViewHolder, position: Int) {
            val item = getItem(position) ?: return
            holder.apply {
                val tv_name = findView<TextView>(R.id.product_name)
                val tv_code = findView<TextView>(R.id.no)
                val tv_staffcheckbox = findView<TextView>(R.id.unit)
                val tv_spec = findView<TextView>(R.id.spec)
                val tv_num = findView<TextView>(R.id.number)
                val tv_cost = findView<TextView>(R.id.price)
                val tv_suppliesname = findView<TextView>(R.id.disprice)
                val tv_Amount = findView<TextView>(R.id.total_money)
                val tv_memo = findView<TextView>(R.id.notes)
                val tv_inStoreNumb = findView<TextView>(R.id.storenumb)
                val tv_no = findView<TextView>(R.id.goodstype)
                val et_inputNum = findView<EditText>(R.id.inputNum)
                val cb_choice = findView<CheckBox>(R.id.choice)
                cb_choice.visibility = View.VISIBLE
                val tv_tax = findView<TextView>(R.id.tax) // 税率
                val tv_taxPrice = findView<TextView>(R.id.taxPrice) // 含税单价
                val tv_taxMoney = findView<TextView>(R.id.taxMoney) // 含税金额
                findView<View>(R.id.stock_hw).visibility = View.GONE
                findView<View>(R.id.stock_name).visibility = View.GONE
                findView<View>(R.id.inputlayout).visibility = View.VISIBLE
                tv_no.visibility = View.VISIBLE
                // "单据编号" plus ':' is five characters, so the underline starting at index 5 covers
                // only the bill number. Tapping that view opens the detail.
                val text =
                    SpannableStringBuilder(join("单据编号", ':', item["单据编号"])).also { ssb ->
                        ssb.setSpan(UnderlineSpan(), 5, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                tv_no.text = text
                tv_name.text = join("名称", ':', item["商品名称"])
                tv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17F)
                tv_code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17F)
                tv_name.setTextColor(Color.BLACK)
                tv_code.setTextColor(Color.BLACK)
                tv_code.text = join("编码", ':', item["商品编码"])
                tv_spec.text = join("单据日期", ':', item["单据日期"])
                // Stock bills show the department here; orders show the counterpart.
                tv_suppliesname.text = if (isStockBill) {
                    join("部门", ':', item["部门名称"])
                } else {
                    join("往来单位", ':', item["往来单位名称"])
                }
                tv_staffcheckbox.text = join("经手人", ':', item["经手人名称"])
                tv_num.text = if (importBillId == 119) {
                    join("仓库", ':', item["仓库名称_2"])
                } else {
                    join("仓库", ':', item["仓库名称"])
                }
                tv_cost.visibility = View.GONE
                tv_Amount.visibility = View.GONE
                findView<TextView>(R.id.inspectionnum).visibility = View.GONE
                // Stock bills hide the tax fields. For orders, the tax price and amount are masked
                // as *** unless amount viewing is allowed and either orderTypeId is 6 or cost
                // viewing is allowed.
                if (isStockBill) {
                    tv_tax.visibility = View.GONE
                    tv_taxPrice.visibility = View.GONE
                    tv_taxMoney.visibility = View.GONE
                } else {
                    tv_tax.text = join("税率", ':', item["税率"])
                    tv_taxPrice.text =
                        join(
                            "含税单价", ':',
                            if (isCanViewAmount()
                                && (orderTypeId == 6 || isCanViewCost())
                            ) {
                                format(item["含税单价"], PRICE_PATTERN)
                            } else {
                                "***"
                            }
                        )
                    tv_taxMoney.text =
                        join(
                            "含税金额", ':',
                            if (isCanViewAmount()
                                && (orderTypeId == 6 || isCanViewCost())
                            ) {
                                formatMoney(item["含税金额"])
                            } else {
                                "***"
                            }
                        )
                }
                tv_memo.text = join(
                    if (isStockBill) {
                        "要货数量:"
                    } else {
                        "数量:"
                    }, format(
                        item["数量"], DECIMAL_PATTERN
                    )
                )
                // When importBillId is 5 or 6, "到货数量" is shown as the cumulative executed
                // quantity. For any other value, "出库数量" is shown as the shipped quantity.
                when (importBillId) {
                    5, 6 -> {
                        join("累计执行数量", ':', format(item["到货数量"], DECIMAL_PATTERN))
                    }
                    else -> {
                        join("已出货数量", ':', format(item["出库数量"], DECIMAL_PATTERN))
                    }
                }.also { tv_inStoreNumb.text = it }
                tv_no.setOnClickListener {
                    openItem(position)
                }
                // Toggles "clk" in the row map. On ticking, a nonzero value in the field is used
                // as the quantity. Otherwise the remaining quantity is used: 数量 minus 出库数量 for
                // stock bills, or minus 到货数量 for orders. A negative remainder is clamped to zero;
                // for example, 数量 10 and 到货数量 12 with an empty field give -2, stored as "0".
                // Unticking removes "num".
                val choiceClick: (View) -> Unit = click@{

                    val clk = !item["clk"].toBoolean()
                    (item as MutableMap<String, String>)["clk"] = clk.toString()
                    if (clk) {
                        val num: BigDecimal
                        (et_inputNum.text.toString().toBigDecimal()).run {
                            num = if (this.signum() == 0) {
                                (item["数量"].toBigDecimal()
                                        - item[if (isStockBill) {
                                    "出库数量"
                                } else {
                                    "到货数量"
                                }].toBigDecimal())
                            } else {
                                this
                            }
                        }
                        (if (num < BigDecimal.ZERO) {
                            BigDecimal.ZERO
                        } else {
                            num
                        }).let {
                            item["num"] = it.toPlainString()
                        }
                    } else {
                        item.remove("num")
                    }
                    cb_choice.isChecked = clk
                    // The field mirrors the stored quantity, and a zero quantity clears the field
                    // instead of showing 0.
                    item["num"].toBigDecimal().toDouble().let {
                        if (it == 0.0) {
                            et_inputNum.setText("")
                        } else {
                            et_inputNum.setText(format(item["num"], DECIMAL_PATTERN))
                        }
                    }
                }
                cb_choice.setOnClickListener(choiceClick)
                // Losing focus commits the typed value. A nonzero value is stored as "num" and
                // ticks the row. Zero unticks the row but leaves any earlier "num" in place.
                // Gaining focus installs a Go, Next or Done handler that scrolls the last visible
                // row to the top. The handler returns false, so the keyboard's default action
                // still runs.
                et_inputNum.onFocusChangeListener =
                    View.OnFocusChangeListener { it, hasFocus ->
                    if (!hasFocus) {
                        (it as TextView).text.toString().toBigDecimal().let {
                            // True when the entered value is zero, which means the row ends up
                            // unticked.
                            val clk = it.signum() == 0
                            if (!clk) {
                                (item as MutableMap<String, String>)["num"] = it.toPlainString()
                            }
                            (item as MutableMap<String, String>)["clk"] = (!clk).toString()
                            cb_choice.isChecked = !clk
                        }
                    } else {
                        (it as EditText).setOnEditorActionListener { _, id: Int, _ ->
                            // 软键盘动作  点击键盘上的enter键
                            if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_NEXT
                                || id == EditorInfo.IME_ACTION_DONE
                            ) {
                                binding.listView.smoothScrollToPositionFromTop(
                                    binding.listView.lastVisiblePosition, 0
                                )
                            }
                            false
                        }
                    }
                }
                // Restores the checkbox and the field from the row map on every bind, because
                // recycled holders still carry another row's state.
                et_inputNum.setText(item["num"].toBigDecimal().toDouble().let {
                    cb_choice.isChecked = item["clk"].toBoolean()
                    if (it == 0.0) {
                        ""
                    } else {
                        format(item["num"], DECIMAL_PATTERN)
                    }
                })
                // Tapping anywhere on the row toggles it the same way as the checkbox.
                findView<View>(R.id.container).setOnClickListener(choiceClick)
            }
        }

        override fun getLayoutResId() = R.layout.order_product_detail
    }

    /**
     * showFooterView derives isStockBill from importBillId, so this value must be read before that
     * call.
     */
    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        importBillId = bundle.getInt("importBillId")
    }

    override fun showFooterView() {

        super.showFooterView()
        binding.root.run {
            // Removes the search bar from the root, leaving the popup as the filter entry.
            removeView(searchBinding.root)
        }
        setPullRefreshEnable(true)
        isStockBill = importBillId == 119
        actionResId = R.drawable.ic_baseline_check_32_white
        fragmentTitle = if (isStockBill) {
            "仓库要货单商品选择"
        } else {
            "订单商品选择"
        }
        showActionView = true
        setPullLoadEnable(true)
        popupHelper.contentView.findViewById<TextView>(R.id.change).run {
            // The change button is hidden for stock bills because their query carries no showNe
            // parameter.
            visibility = if (isStockBill) View.GONE else View.VISIBLE
            text = "显示所有订单"
            binding.popupBar.visibility = View.GONE
        }
        binding.listView.apply {
            // Scroll state 1 is AbsListView.SCROLL_STATE_TOUCH_SCROLL, so the keyboard hides as
            // soon as the user starts dragging the list.
            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScroll(
                    view: AbsListView?,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
                ) {
                }

                override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {

                    if (scrollState == 1) {
                        (activity as? BaseActivity)?.hideKeyboardIfEditing()
                    }
                }

            })
        }
    }

    /**
     * Parameters are positional, and the first element selects the query: 189 for stock bills, 133
     * for orders. In the stock list, departId - 2 is made absolute, so departId 0 sends 2 and
     * departId 3 sends 1.
     */
    override fun loadOrders() {
        with(
            if (isStockBill) {
                listOf(
                    189, pageSize, page, staffId,
                    goodsId, partnerId, (departId - 2).absoluteValue, 119, 7, requireArguments().getInt(
                        "storeid"
                    ), checkStatus,
                    billState, 0, 0, "", "", "", endDate,
                    endDate, "", "", BaseApplication.getUserID(),
                    requireArguments().getInt("outstockid")
                )
            } else {
                listOf(
                    133, pageSize, page, orderTypeId + 5, orderTypeId, staffId,
                    goodsId, partnerId, trayId, stockId, auditStatus, 0, billState, endDate,
                    if (showNe) {
                        1
                    } else {
                        0
                    }, BaseApplication.getUserID()
                )
            }
        ) {
            dataCapture.request(
                createCallback({ list, _ ->
                    adapter.addAll(list)
                    // Advances the page only after a page arrives, so the next pull-load requests
                    // the following page.
                    page++
                }),
                this
            )
        }
    }

    /**
     * Validates every ticked row and returns early with a message on the first violation. If all
     * pass, copies the rows with renamed keys and finishes the activity.
     */
    override fun onActionViewClick() {

        activity?.run {
            // Clearing focus first lets a focused quantity field's focus listener write its text
            // into the row map before the rows are read.
            window?.currentFocus?.clearFocus()
        }
        var storeId = 0
        var supplierId = 0
        val selected: ArrayList<Map<String, String?>> = ArrayList()
        // When orderTypeId is 119, the warehouse id is the grouping key; otherwise the counterpart
        // id is used.
        val multiSupplierTag: String = if (orderTypeId == 119) {
            "仓库ID"
        } else {
            "往来单位ID"
        }
        val supplierLabel: String = if (orderTypeId == 119) {
            "仓库"
        } else {
            "往来单位"
        }
        adapter.items.forEach {
            if (it["clk"].toBoolean()) {
                // The first ticked row with a positive warehouse id fixes storeId. A later row
                // with a different positive id aborts, while ids of 0 or below pass.
                val sid = it["仓库ID"].toInt()
                if (storeId <= 0) {
                    storeId = sid
                } else if (storeId != sid && sid > 0) {
                    DialogUtils.showMessage(context, "被调单据不能包含多个不同仓库", null)
                    return
                }
                // Once a positive id is recorded, any row with a different value aborts, including
                // 0.
                it[multiSupplierTag].toInt().let {
                    if (supplierId <= 0) {
                        supplierId = it
                    } else if (supplierId != it) {
                        DialogUtils.showMessage(context, "被调单据不能包含多个$supplierLabel", null)
                        return
                    }
                }
                arguments?.apply {
                    // overLimit defaults to 1, so over-ordering is refused unless the caller
                    // passes another value. For example, with 10 ordered and 8 arrived (shipped,
                    // for a stock bill), entering 3 is refused.
                    if (getInt("overLimit", 1) == 1) {
                        // True when the entered quantity exceeds 数量 minus the shipped quantity
                        // (stock bills) or the arrived quantity (orders).
                        val limit =
                            it["num"].toBigDecimal() > it["数量"].toBigDecimal() - it[if (isStockBill) "出库数量" else "到货数量"].toBigDecimal()
                        if (limit) {
                            DialogUtils.showMessage(
                                context, "系统设置不允许超订单" + (if (orderTypeId == 5) "入库" else "出库") +
                                        "，\"${it["商品名称"]}\"录入数量大于可用数量", null
                            )
                            return
                        }
                    }
                }
                // Works on a HashMap copy, so renaming keys leaves the adapter's row unchanged.
                selected.add(
                    HashMap(it).apply {
                        // The first NUMBER_PATTERN match becomes 保质期. The text after that many
                        // leading characters becomes 保质期单位; for example, if "12" is matched in
                        // "12月", the unit is "月". With no match the unit is the whole text.
                        val valid = this["保质期"] ?: ""
                        val matcher = NUMBER_PATTERN.matcher(valid)
                        val newValid = if (matcher.find()) {
                            matcher.group()
                        } else {
                            ""
                        }.also { this["保质期"] = it }
                        valid.substring(newValid.length, valid.length).also { this["保质期单位"] = it }
                        // Renames the source columns to the receiving screen's keys. A missing
                        // source key becomes an empty string, and the original ordered quantity is
                        // kept as 限制数量.
                        this["条码"] = this["商品条码"] ?: ""
                        remove("商品条码")
                        this["名称"] = this["商品名称"] ?: ""
                        this["规格"] = this["商品规格"] ?: ""
                        this["型号"] = this["商品型号"] ?: ""
                        this["产地"] = this["商品产地"] ?: ""
                        remove("商品名称")
                        this["限制数量"] = this["数量"] ?: ""
                        this["成本价"] = this["成本价格"] ?: ""
                        this["数量"] = this["num"] ?: ""
                        remove("num")
                        this["notes"] = this["商品备注"] ?: ""
                        remove("商品备注")
                        this["源单据编号"] = this["单据编号"] ?: ""
                        this["单位名称"] = this["单位"] ?: ""
                        this["List_ID"] = this["订单明细ID"] ?: ""
                        this["Bill_ID"] = this["订单单据ID"] ?: ""
                        this["赠品"] = this["赠品"]?.lowercase(Locale.CHINA) ?: ""
                        this["不允许赠送"] = this["不允许赠送"]?.lowercase(Locale.CHINA) ?: ""
                        remove("单位")
                        val sn = "序列号管理方式"
                        // Type 0 sets inTray and type 1 sets outTray. Both of these take the
                        // detail-level warehouse when the row has no positive warehouse id. Other
                        // types set both trays and, when departId is 0, move the tray location to
                        // the keys ending in 1.
                        when (orderTypeId) {
                            0 -> {
                                this["inTray"] = this["货位管理方式"] ?: ""
                                if (it["仓库ID"].toInt() <= 0) {
                                    this["仓库ID"] = this["明细仓库ID"] ?: ""
                                    this["仓库名称"] = this["明细仓库名称"] ?: ""
                                }
                            }
                            1 -> {
                                this["outTray"] = this["货位管理方式"] ?: ""
                                if (it["仓库ID"].toInt() <= 0) {
                                    this["仓库ID"] = this["明细仓库ID"] ?: ""
                                    this["仓库名称"] = this["明细仓库名称"] ?: ""
                                }
                            }
                            else -> {
                                if (departId == 0) {
                                    this["货位名称1"] = this["货位名称"] ?: ""
                                    this["货位ID1"] = this["货位ID"] ?: ""
                                    remove("货位名称")
                                    remove("货位ID")
                                }
                                this["inTray"] = this["货位管理方式"] ?: ""
                                this["outTray"] = this["货位管理方式_2"] ?: ""
                            }
                        }
                        // The same serial-management value is written under both keys.
                        this["SN_Syb"] = this[sn] ?: ""
                        this["序列号管理ID"] = this[sn] ?: ""
                        // The cached config key carries orderTypeId - 5. A positive index marks
                        // that numbered remark column with "调原单价格".
                        val remarkIndex = ConfigLoader.getValueCache()[
                                "将进货单、销售单的价格提取来源存入到${this@OrderProductFragment.orderTypeId - 5}"
                        ].toBigDecimal().toInt()
                        if (remarkIndex > 0) {
                            this["备注$remarkIndex"] = "调原单价格"
                        }
                        remove("单位")
                    }
                )
            }
        }
        // The "ok" flag and the selected rows, wrapped in a ParcelableList, are added only when
        // something is selected. Result 133 is still set and the activity finishes when nothing is
        // selected.
        val intent = Intent()
        if (selected.isNotEmpty()) {
            Bundle().apply {
                putParcelable("selected", ParcelableList(selected))
                bundle = this
            }
            intent.putExtra("ok", true)
        }
        activity?.apply {
            setResult(133, intent)
            finish()
        }
    }
}
