/*
 * Lists the goods lines of one import source's bills so the user can pick quantities for a bill.
 * readArguments adds importBillId to the base filter, and showFooterView swaps the search box for
 * a check action. loadOrders appends each page from call 133, and bindHolder keeps a row's tick
 * and quantity in that row's own map under "clk" and "num". onActionViewClick reads those same
 * maps, checks them and returns the ticked rows, so the adapter's items are the only state the
 * binding and the action share.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.util.DECIMAL_PATTERN
import app.util.DialogUtils
import app.util.NUMBER_PATTERN
import app.util.ParcelableList
import app.util.bundle
import app.util.format
import app.util.join
import app.util.toBigDecimal
import app.util.toBoolean
import app.util.toInt
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap

/**
 * 单据商品选择: the goods lines of the bills of an import source other than the orders (argument
 * importBillId, e.g. 销售单 1, 仓库入库单 135, 仓库出库单 136; OrderQueryFragment sends the orders 5 / 6
 * and the host type 7 to OrderProductFragment), filtered by the query form's arguments. Lines come
 * from call 133 as OrderProductFragment reads them, with the source type in the third place. A
 * tapped row is ticked with the quantity typed, or else the quantity not yet executed; the check
 * button hands the ticked rows to the bill the way OrderProductFragment does: result 133, the rows
 * under "selected" in the shared bundle.
 */
class ProductSelectFragment : BaseListFragment2() {
    private var importBillId = 0

    /**
     * The base filter is read first; importBillId falls back to 0 when the form did not pass it.
     */
    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        importBillId = bundle.getInt("importBillId")
    }

    override fun showFooterView() {
        super.showFooterView()
        // Without the search box the list is filtered only by the form's arguments, so the base
        // class's search-action refresh never runs here.
        removeView(searchBinding.root)
        fragmentTitle = "单据商品选择"
        actionResId = R.drawable.ic_baseline_check_32_white
        showActionView = true
        setPullRefreshEnable(true)
        setPullLoadEnable(true)
    }

    override fun createAdapter() = object : BaseListAdapter<Map<String, String>>(context) {
        override fun getLayoutResId() = R.layout.order_product_detail

        override fun bindHolder(holder: BaseListAdapter<Map<String, String>>.ViewHolder, position: Int) {
            @Suppress("UNCHECKED_CAST")
            val item = getItem(position) as MutableMap<String, String>? ?: return
            holder.findView<TextView>(R.id.goodstype).apply {
                visibility = View.VISIBLE
                text = join("单据编号", ':', item["单据编号"])
            }
            holder.findView<TextView>(R.id.product_name).text = join("名称", ':', item["商品名称"])
            holder.findView<TextView>(R.id.no).text = join("编码", ':', item["商品编码"])
            holder.findView<TextView>(R.id.spec).text = join("单据日期", ':', item["单据日期"])
            holder.findView<TextView>(R.id.unit).text = join("单位", ':', item["单位"])
            holder.findView<TextView>(R.id.number).text = join("仓库", ':', item["仓库名称"])
            holder.findView<TextView>(R.id.disprice).text = join("往来单位", ':', item["往来单位名称"])
            holder.findView<TextView>(R.id.notes).text = join("数量", ':', format(item["数量"], DECIMAL_PATTERN))
            holder.findView<TextView>(R.id.storenumb).text = join("已执行数量", ':', format(item["到货数量"], DECIMAL_PATTERN))
            for (id in intArrayOf(R.id.price, R.id.total_money, R.id.inspectionnum, R.id.stock_hw, R.id.stock_name,
                    R.id.tax, R.id.taxPrice, R.id.taxMoney)) {
                holder.findView<View>(id).visibility = View.GONE
            }
            holder.findView<View>(R.id.inputlayout).visibility = View.VISIBLE
            val choice = holder.findView<CheckBox>(R.id.choice)
            val input = holder.findView<EditText>(R.id.inputNum)
            choice.visibility = View.VISIBLE
            choice.isChecked = item["clk"].toBoolean()
            // A quantity with signum zero shows as an empty field, not as 0.
            input.setText(if (item["num"].toBigDecimal().signum() == 0) "" else format(item["num"], DECIMAL_PATTERN))
            val toggle = View.OnClickListener {
                val clk = !item["clk"].toBoolean()
                item["clk"] = clk.toString()
                if (clk) {
                    val typed = input.text.toString().toBigDecimal()
                    // With no typed quantity the open amount is used: 数量 10 and 到货数量 4 give num 6,
                    // while 数量 10 and 到货数量 12 give -2, which max clamps to 0.
                    val num = if (typed.signum() != 0) typed else item["数量"].toBigDecimal() - item["到货数量"].toBigDecimal()
                    item["num"] = num.max(BigDecimal.ZERO).toPlainString()
                } else {
                    // Unticking drops the quantity, so the field clears and the row carries no
                    // num.
                    item.remove("num")
                }
                choice.isChecked = clk
                input.setText(if (item["num"].toBigDecimal().signum() == 0) "" else format(item["num"], DECIMAL_PATTERN))
            }
            choice.setOnClickListener(toggle)
            holder.findView<View>(R.id.container).setOnClickListener(toggle)
            // Leaving the field with a quantity ticks the row with it; an empty or zero field unticks it.
            input.setOnFocusChangeListener { view, hasFocus ->
                if (!hasFocus) {
                    val typed = (view as TextView).text.toString().toBigDecimal()
                    // A zero entry keeps any earlier num in the map but clears clk, so the action
                    // skips the row.
                    if (typed.signum() != 0) item["num"] = typed.toPlainString()
                    item["clk"] = (typed.signum() != 0).toString()
                    choice.isChecked = typed.signum() != 0
                }
            }
        }
    }

    override fun loadOrders() {
        dataCapture.request(
            paginate { list, _ ->
                adapter.addAll(list)
                // The page advances only when rows arrived, because paginate skips this block on
                // an empty result; the next load-more asks for the same page again.
                page++
            },
            listOf(
                133, pageSize, page, importBillId, orderTypeId, staffId, goodsId, partnerId, trayId, stockId,
                auditStatus, 0, billState, endDate, 1, BaseApplication.getUserID()
            )
        )
    }

    /** The check button: the ticked rows of one partner, as bill lines, go back with result 133. */
    override fun onActionViewClick() {
        // Clearing focus first fires the quantity field's focus listener, so a number still being
        // typed reaches its row before the rows are read.
        activity?.window?.currentFocus?.clearFocus()
        val selected = ArrayList<Map<String, String?>>()
        // This local shadows the partnerId field. The first ticked row with a positive id sets it,
        // and rows with id 0 always pass: ids 3, 0, 3 go through, while 3 then 5 stops with the
        // message.
        var partnerId = 0
        for (row in adapter.items) {
            if (!row["clk"].toBoolean()) continue
            val id = row["往来单位ID"].toInt()
            if (partnerId <= 0) {
                partnerId = id
            } else if (id > 0 && id != partnerId) {
                DialogUtils.showMessage(context, "被调单据不能包含多个往来单位", null)
                return
            }
            // overLimit defaults to 1, so the check applies unless the caller passes another
            // value; num 7 against 数量 10 less 到货数量 4 (6 open) stops here.
            if (requireArguments().getInt("overLimit", 1) == 1
                && row["num"].toBigDecimal() > row["数量"].toBigDecimal() - row["到货数量"].toBigDecimal()
            ) {
                DialogUtils.showMessage(context, "\"${row["商品名称"]}\"录入数量大于可用数量", null)
                return
            }
            // Each ticked row is copied, so the renaming below leaves the adapter's rows as they
            // were.
            selected.add(HashMap<String, String?>(row).apply {
                // 保质期 "12月" becomes 保质期 12 and 保质期单位 月, as the bill keeps them.
                val valid = this["保质期"] ?: ""
                val matcher = NUMBER_PATTERN.matcher(valid)
                val days = if (matcher.find()) matcher.group() else ""
                this["保质期"] = days
                this["保质期单位"] = valid.substring(days.length)
                this["名称"] = remove("商品名称") ?: ""
                this["条码"] = remove("商品条码") ?: ""
                this["规格"] = this["商品规格"] ?: ""
                this["型号"] = this["商品型号"] ?: ""
                this["产地"] = this["商品产地"] ?: ""
                // The line's 数量 is saved as 限制数量 before 数量 takes the chosen num, so these two
                // lines must stay in this order.
                this["限制数量"] = this["数量"] ?: ""
                this["数量"] = remove("num") ?: ""
                this["成本价"] = this["成本价格"] ?: ""
                this["notes"] = remove("商品备注") ?: ""
                this["源单据编号"] = this["单据编号"] ?: ""
                this["单位名称"] = remove("单位") ?: ""
                this["List_ID"] = this["订单明细ID"] ?: ""
                this["Bill_ID"] = this["订单单据ID"] ?: ""
                this["inTray"] = this["货位管理方式"] ?: ""
                this["outTray"] = this["货位管理方式"] ?: ""
                this["SN_Syb"] = this["序列号管理方式"] ?: ""
                this["序列号管理ID"] = this["序列号管理方式"] ?: ""
            })
        }
        val intent = Intent()
        // With nothing ticked the intent carries no "ok" and the shared bundle is not replaced,
        // though result 133 is still sent.
        if (selected.isNotEmpty()) {
            bundle = Bundle().apply { putParcelable("selected", ParcelableList(selected)) }
            intent.putExtra("ok", true)
        }
        activity?.apply {
            // The result is set before finish so the caller receives it.
            setResult(133, intent)
            finish()
        }
    }
}
