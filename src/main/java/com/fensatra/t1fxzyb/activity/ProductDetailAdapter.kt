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

    /**
     * Rows are mutated in place. "clk" and "num" hold the selection state that onActionViewClick
     * reads.
     */
    override fun bindHolder(holder: BaseListAdapter<MutableMap<String, String>>.ViewHolder, i: Int) {
        val item = getItem(i) ?: return
        var tv1 = holder.findViewById<TextView>(R.id.product_name)
        var tv2 = holder.findViewById<TextView>(R.id.no)
        var tv3 = holder.findViewById<TextView>(R.id.unit)
        var tv4 = holder.findViewById<TextView>(R.id.spec)
        var tv5 = holder.findViewById<TextView>(R.id.number)
        var tv6 = holder.findViewById<TextView>(R.id.price)
        var tv7 = holder.findViewById<TextView>(R.id.disprice)
        var tv8 = holder.findViewById<TextView>(R.id.total_money)
        var tv9 = holder.findViewById<TextView>(R.id.notes)
        var tv10 = holder.findViewById<TextView>(R.id.storenumb)
        var tv11 = holder.findViewById<TextView>(R.id.goodstype)
        var et1 = holder.findViewById<EditText>(R.id.inputNum)
        val choice: CheckBox = holder.findViewById(R.id.choice)
        var tv12 = holder.findViewById<TextView>(R.id.tax)
        var tv13 = holder.findViewById<TextView>(R.id.taxPrice)
        var tv14 = holder.findViewById<TextView>(R.id.taxMoney)
        var tv15 = holder.findViewById<TextView>(R.id.stock_hw)
        tv15.visibility = View.GONE
        var tv16 = holder.findViewById<TextView>(R.id.stock_name)
        tv16.visibility = View.GONE
        var tv17 = holder.findViewById<TextView>(R.id.inspectionnum)
        tv17.visibility = View.GONE
        var li1 = holder.findViewById<View>(R.id.inputlayout)
        // Toggles the row's selection and fills in the default quantity when it gets selected
        val onToggle: (View) -> Unit = { view ->
            val checked = !AppUtils.toBoolean(item["clk"])
            item["clk"] = checked.toString()
            if (checked) {
                var bigInput = AppUtils.toBigDecimal(et1.text.toString())
                // A zero entry is replaced by shipped minus already returned, e.g. 出库数量 10 minus
                // 已退入库数量 3 gives 7.
                if (bigInput.signum() == 0) {
                    bigInput = AppUtils.toBigDecimal(item["出库数量"])
                        .subtract(AppUtils.toBigDecimal(item["已退入库数量"]))
                }
                // A negative remainder is clamped, e.g. 2 − 5 gives 0.
                item["num"] = (if (bigInput < BigDecimal.ZERO) BigDecimal.ZERO else bigInput).toPlainString()
            } else {
                item.remove("num")
            }
            choice.isChecked = checked
            val num = AppUtils.toBigDecimal(item["num"])
            val str: String?
            if (num.toDouble() == 0.0) {
                // A zero quantity leaves the field empty instead of showing 0.
                str = ""
            } else {
                str = AppUtils.formatWithScale(
                    item["num"],
                    StringUtils.DEFAULT_SCALE
                )
            }
            et1.setText(str)
        }
        li1.setVisibility(View.VISIBLE)
        tv11.visibility = View.VISIBLE
        choice.visibility = View.VISIBLE
        val spannableStringBuilder =
            SpannableStringBuilder(
                StringUtils.concatLabel("单据编号", ':', item["单据编号"])
            )
        // 33 is SPAN_EXCLUSIVE_EXCLUSIVE. Offset 5 is the length of "单据编号" plus ':', so only the
        // text after the label is underlined when concatLabel joins them directly.
        spannableStringBuilder.setSpan(UnderlineSpan(), 5, spannableStringBuilder.length, 33)
        tv11.text = spannableStringBuilder
        tv1.text = StringUtils.concatLabel(
            "名称", ':', item["商品名称"]
        )
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        tv11.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        tv1.setTextColor(Color.BLACK)
        tv2.setTextColor(Color.BLACK)
        tv11.setTextColor(Color.BLACK)
        tv2.text = StringUtils.concatLabel(
            "编码", ':', item["商品编码"]
        )
        tv4.text = StringUtils.concatLabel(
            "单据日期", ':', item["单据日期"]
        )
        tv9.text = StringUtils.concatLabel(
            "数量", ':',
            AppUtils.formatWithScale(
                item["数量"],
                StringUtils.DEFAULT_SCALE
            )
        )
        // Listeners are reassigned on every bind, so recycled views act on the current row's map.
        // A CheckBox toggles itself on click, and onToggle then sets isChecked from "clk" so both
        // stay in step.
        choice.setOnClickListener { view ->
            onToggle(view)
        }
        // On focus gain an editor action is attached. On focus loss a nonzero entry is stored and
        // the row is checked. A zero entry unchecks the row but keeps any earlier "num".
        et1.onFocusChangeListener = View.OnFocusChangeListener { view, z ->
            if (z) {
                (view as EditText).setOnEditorActionListener { _, i, _ ->
                    if (i == 2 || i == 5 || i == 6) {
                        // Moves the last visible row to the top of the list.
                        ImportHistoryPcResult.listHolderOf(importHistoryPcResult).listView.smoothScrollToPositionFromTop(
                            ImportHistoryPcResult.listHolderOf(importHistoryPcResult).listView.lastVisiblePosition,
                            0
                        )
                    }
                    // Returning false leaves the default IME handling in place.
                    false
                }
            } else {
                val bigInput = AppUtils.toBigDecimal((view as TextView).text.toString())
                val z2 = bigInput.signum() == 0
                if (!z2) {
                    item["num"] = bigInput.toPlainString()
                }
                item["clk"] = (!z2).toString()
                choice.isChecked = !z2
            }
        }
        // Tapping anywhere on the row toggles it the same way as the checkbox.
        holder.findViewById<View>(R.id.container).setOnClickListener { view ->
            onToggle(view)
        }
        tv11!!.isEnabled = false
        tv3.text = StringUtils.concatLabel(
            "单位", ':',
            item["单位"]
        )
        tv5.text = StringUtils.concatLabel(
            "仓库", ':',
            item["仓库"]
        )
        tv4.text = StringUtils.concatLabel(
            "货位", ':',
            item["货位"]
        )
        tv7.text = StringUtils.concatLabel(
            "批次", ':',
            item["批次"]
        )
        tv6.text = StringUtils.concatLabel(
            "批号", ':',
            item["批号"]
        )
        tv12.text = StringUtils.concatLabel(
            "出厂日期", ':',
            item["出厂日期"]
        )
        tv13.text = StringUtils.concatLabel(
            "保质期截止日期", ':',
            item["保质期截止日期"]
        )
        // 库存赠品 is shown as 是 or 否.
        val z = AppUtils.toBoolean(item["库存赠品"])
        tv8.text = StringUtils.concatLabel(
            "库存赠品", ':',
            if (z) "是" else "否"
        )
        tv10.text = StringUtils.concatLabel(
            "成本单价", ':',
            item["成本单价"]
        )
        tv9.text = StringUtils.concatLabel(
            "出库数量", ':',
            item["出库数量"]
        )
        tv14.text = StringUtils.concatLabel(
            "已退入库数量", ':',
            item["已退入库数量"]
        )
    }

    override fun getLayoutResId(): Int {
        return R.layout.order_product_detail
    }
}
