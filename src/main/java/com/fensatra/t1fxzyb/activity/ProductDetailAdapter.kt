/*
 * Binds each row map to the order_product_detail layout, showing document, product, warehouse,
 * batch and quantity fields. Selection state lives in the row map itself: "clk" holds the checked
 * flag and "num" the quantity that ImportHistoryPcResult reads on confirm. Clicking the checkbox
 * or the row container toggles the row through one shared lambda. Leaving the quantity field
 * stores a non-zero value and checks the row.
 */
package com.fensatra.t1fxzyb.activity

import app.adapter.BaseListAdapter
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.fensatra.pro.R
import java.math.BigDecimal
import app.util.AppUtils
import app.util.StringUtils

class ProductDetailAdapter(private val importHistoryPcResult: ImportHistoryPcResult) :
    BaseListAdapter<MutableMap<String, String>>(importHistoryPcResult) {

    override fun bindHolder(holder: BaseListAdapter<MutableMap<String, String>>.ViewHolder, i: Int) {
        // A position with no item is left unbound.
        val item = getItem(i) ?: return
        var productNameView = holder.findViewById<TextView>(R.id.product_name)
        var noView = holder.findViewById<TextView>(R.id.no)
        var unitView = holder.findViewById<TextView>(R.id.unit)
        var specView = holder.findViewById<TextView>(R.id.spec)
        var numberView = holder.findViewById<TextView>(R.id.number)
        var priceView = holder.findViewById<TextView>(R.id.price)
        var dispriceView = holder.findViewById<TextView>(R.id.disprice)
        var totalMoneyView = holder.findViewById<TextView>(R.id.total_money)
        var notesView = holder.findViewById<TextView>(R.id.notes)
        var storenumbView = holder.findViewById<TextView>(R.id.storenumb)
        var goodstypeView = holder.findViewById<TextView>(R.id.goodstype)
        var inputNum = holder.findViewById<EditText>(R.id.inputNum)
        val choice: CheckBox = holder.findViewById(R.id.choice)
        var taxView = holder.findViewById<TextView>(R.id.tax)
        var taxPriceView = holder.findViewById<TextView>(R.id.taxPrice)
        var taxMoneyView = holder.findViewById<TextView>(R.id.taxMoney)
        var stockHwView = holder.findViewById<TextView>(R.id.stock_hw)
        // Stock location, stock name and inspection count are hidden for these rows.
        stockHwView.visibility = View.GONE
        var stockNameView = holder.findViewById<TextView>(R.id.stock_name)
        stockNameView.visibility = View.GONE
        var inspectionnumView = holder.findViewById<TextView>(R.id.inspectionnum)
        inspectionnumView.visibility = View.GONE
        var inputLayout = holder.findViewById<View>(R.id.inputlayout)
        // Toggles the row's selection and fills in the default quantity when it gets selected
        val onToggle: (View) -> Unit = { view ->
            val checked = !AppUtils.toBoolean(item["clk"])
            item["clk"] = checked.toString()
            if (checked) {
                // A blank or zero entry defaults to 出库数量 minus 已退入库数量. For example, 10 minus 4
                // gives 6.
                var bigInput = AppUtils.toBigDecimal(inputNum.text.toString())
                if (bigInput.signum() == 0) {
                    bigInput = AppUtils.toBigDecimal(item["出库数量"])
                        .subtract(AppUtils.toBigDecimal(item["已退入库数量"]))
                }
                // A negative default is clamped, so 3 minus 5 stores "0".
                item["num"] = (if (bigInput < BigDecimal.ZERO) BigDecimal.ZERO else bigInput).toPlainString()
            } else {
                // Unchecking drops the stored quantity.
                item.remove("num")
            }
            choice.isChecked = checked
            val num = AppUtils.toBigDecimal(item["num"])
            val numText: String?
            if (num.toDouble() == 0.0) {
                // A zero quantity leaves the field blank rather than showing 0.
                numText = ""
            } else {
                numText = AppUtils.formatWithScale(
                    item["num"],
                    StringUtils.DEFAULT_SCALE
                )
            }
            inputNum.setText(numText)
        }
        inputLayout.setVisibility(View.VISIBLE)
        goodstypeView.visibility = View.VISIBLE
        choice.visibility = View.VISIBLE
        val spannableStringBuilder =
            SpannableStringBuilder(
                StringUtils.concatLabel("单据编号", ':', item["单据编号"])
            )
        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, and the underline runs from index 5 to the end of
        // the text.
        spannableStringBuilder.setSpan(UnderlineSpan(), 5, spannableStringBuilder.length, 33)
        goodstypeView.text = spannableStringBuilder
        productNameView.text = StringUtils.concatLabel(
            "名称", ':', item["商品名称"]
        )
        productNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        noView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        goodstypeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        productNameView.setTextColor(Color.BLACK)
        noView.setTextColor(Color.BLACK)
        goodstypeView.setTextColor(Color.BLACK)
        noView.text = StringUtils.concatLabel(
            "编码", ':', item["商品编码"]
        )
        specView.text = StringUtils.concatLabel(
            "单据日期", ':', item["单据日期"]
        )
        notesView.text = StringUtils.concatLabel(
            "数量", ':',
            AppUtils.formatWithScale(
                item["数量"],
                StringUtils.DEFAULT_SCALE
            )
        )
        choice.setOnClickListener { view ->
            onToggle(view)
        }
        // The listener is installed again on every bind, replacing the listener left from any
        // earlier row that used this view.
        inputNum.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                (view as EditText).setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == 2 || actionId == 5 || actionId == 6) {
                        ImportHistoryPcResult.listHolderOf(importHistoryPcResult).listView.smoothScrollToPositionFromTop(
                            ImportHistoryPcResult.listHolderOf(importHistoryPcResult).listView.lastVisiblePosition,
                            0
                        )
                    }
                    // Returning false lets the default editor action still run.
                    false
                }
            } else {
                // On focus loss a non-zero entry such as "5" is stored and checks the row. A zero
                // entry unchecks the row but keeps the earlier "num", which the activity skips
                // because it reads only checked rows.
                val bigInput = AppUtils.toBigDecimal((view as TextView).text.toString())
                val isZero = bigInput.signum() == 0
                if (!isZero) {
                    item["num"] = bigInput.toPlainString()
                }
                item["clk"] = (!isZero).toString()
                choice.isChecked = !isZero
            }
        }
        // Tapping anywhere on the row toggles it the same way the checkbox does.
        holder.findViewById<View>(R.id.container).setOnClickListener { view ->
            onToggle(view)
        }
        goodstypeView!!.isEnabled = false
        unitView.text = StringUtils.concatLabel(
            "单位", ':',
            item["单位"]
        )
        numberView.text = StringUtils.concatLabel(
            "仓库", ':',
            item["仓库"]
        )
        specView.text = StringUtils.concatLabel(
            "货位", ':',
            item["货位"]
        )
        dispriceView.text = StringUtils.concatLabel(
            "批次", ':',
            item["批次"]
        )
        priceView.text = StringUtils.concatLabel(
            "批号", ':',
            item["批号"]
        )
        taxView.text = StringUtils.concatLabel(
            "出厂日期", ':',
            item["出厂日期"]
        )
        taxPriceView.text = StringUtils.concatLabel(
            "保质期截止日期", ':',
            item["保质期截止日期"]
        )
        // The gift flag is shown as 是 or 否 rather than its raw value.
        val isGift = AppUtils.toBoolean(item["库存赠品"])
        totalMoneyView.text = StringUtils.concatLabel(
            "库存赠品", ':',
            if (isGift) "是" else "否"
        )
        storenumbView.text = StringUtils.concatLabel(
            "成本单价", ':',
            item["成本单价"]
        )
        notesView.text = StringUtils.concatLabel(
            "出库数量", ':',
            item["出库数量"]
        )
        taxMoneyView.text = StringUtils.concatLabel(
            "已退入库数量", ':',
            item["已退入库数量"]
        )
    }

    override fun getLayoutResId(): Int {
        return R.layout.order_product_detail
    }
}
