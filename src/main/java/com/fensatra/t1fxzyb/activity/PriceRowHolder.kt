/*
 * Binds one row of the goods unit and price table and writes the user's edits straight back into
 * that row's map, which is the same map the adapter holds in its items. Each bind walks the
 * goodsPrices string array, and the column index decides where the cell sits and how it behaves.
 * Indices 0 and 1 use the fixed title column. Index 2 and above use the horizontal scroll layout,
 * and missing cells are created there on demand. Column 0 holds the add and remove buttons, column
 * 1 picks a unit, column 2 holds the ratio that can rescale prices from row 1, and later columns
 * are price cells gated by permissions. Scrolling any row sets every visible row to the same
 * horizontal offset.
 */
package com.fensatra.t1fxzyb.activity

import app.adapter.RecyclerListAdapter
import android.text.InputFilter
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.fensatra.pro.R
import app.order.showInputAndSelectAll
import app.report.ChildFragmentDialog as UnitPickerDialog
import unnamed.DecimalFormatter
import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils
import views.BothMovingScrollView

class PriceRowHolder(
    v: View,
    private val goodsActivity: GoodsAddActivity,
    private val tableAdapter: PriceTableAdapter
) : RecyclerListAdapter.ItemHolder<MutableMap<String, String>>(v) {
    // Scrolling one row scrolls every visible row to the same offset
    private val scrollView = v.findViewById<BothMovingScrollView>(R.id.horizontalScrollView).apply {
        // findViewByPosition returns null for positions that are not laid out, hence the safe
        // calls; only rows between the first and last visible positions are moved.
        setViewChangeCallBack { _, scrollX, scrollY, _, _ ->
            (goodsActivity.getLayoutManager().findFirstVisibleItemPosition()..goodsActivity.getLayoutManager().findLastVisibleItemPosition()).forEach {
                goodsActivity.getLayoutManager().findViewByPosition(it)
                    ?.findViewById<BothMovingScrollView>(R.id.horizontalScrollView)
                    ?.scrollTo(scrollX, scrollY)
            }
        }
    }

    override fun bind(adapter: RecyclerListAdapter<MutableMap<String, String>>, position: Int, item: MutableMap<String, String>) {
        val titleColumn = itemView.findViewById<ViewGroup>(R.id.titlecolum)
        val scrollColumn = itemView.findViewById<ViewGroup>(R.id.scrolllayout)
        // Column i maps to title child i when i < 2, else to scroll child i−2. Columns are visited
        // in order, so an appended cell lands at that index: with 3 scroll children, i=5 finds
        // child 3 missing and adds it as child 3. New cells are EditText for non-header rows
        // except columns 18 and 19, otherwise TextView.
        goodsActivity.resources.getStringArray(R.array.goodsPrices).forEachIndexed { i, column ->
            val cell = if (i < 2) titleColumn.getChildAt(i) as TextView
            else if (scrollColumn.getChildAt(i - 2) != null) scrollColumn.getChildAt(i - 2) as TextView
            else (if (tableAdapter.getItemViewType(position) != tableAdapter.basicType && i !in 18..19)
                EditText(itemView.context)
            else TextView(itemView.context)).apply {
                // New cells copy their look and layout params from scroll child 1, so the layout
                // must already contain at least two scroll cells.
                val first = scrollColumn.getChildAt(1) as TextView
                gravity = first.gravity
                // editableText is non-null only for the EditText branch, giving one line there and
                // two for plain TextView cells.
                maxLines = editableText?.let { 1 } ?: 2
                setPadding(first.paddingLeft,
                    first.paddingTop, first.paddingRight, first.paddingBottom)
                background = first.background
                setTextSize(TypedValue.COMPLEX_UNIT_PX, first.textSize)
                inputType = first.inputType
                scrollColumn.addView(this, first.layoutParams)
                first.run {
                    isFocusable = true
                    isFocusableInTouchMode = true
                    requestFocus()
                }
            }
            var text = ""
            when (i) {
                0 -> {
                    // Row 0 is the header and gets the add button, row 1 is the fixed base row,
                    // and later rows get a remove button and the label "辅助单位" + (position − 1),
                    // for example position 3 gives "辅助单位2".
                    when (position) {
                        0 -> {
                            cell.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_playlist_add_24,
                                0, 0, 0)
                            cell.setOnClickListener { addColumn(tableAdapter) }
                        }
                        1 -> text = "基本单位"
                        else -> {
                            cell.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_clean_blue, 0, 0, 0)
                            cell.setOnClickListener { removeColumn(tableAdapter, position) }
                            text = "辅助单位" + (position - 1)
                        }
                    }
                    cell.text = text
                }
                1 -> {
                    cell.text = item[column]
                    // The header row has its own view type, so its holder is never rebound with
                    // this listener. The duplicate check scans every row, including this one, so
                    // picking the unit the row already has also shows the duplicate message.
                    if (position > 0) cell.setOnClickListener {
                        val dialog = UnitPickerDialog(goodsActivity.unitList)
                        goodsActivity.unitList.setOnUnitPicked { name, id ->
                            if (tableAdapter.items.any { AppUtils.toInt(it["单位ID"]) == id }) {
                                DialogUtils.showMessage(goodsActivity, goodsActivity.getString(R.string.duplicateUnit))
                            } else {
                                item["单位名称"] = name
                                item["单位ID"] = id.toString()
                                // Rebinds the row so the new unit name is shown.
                                tableAdapter.notifyItemChanged(position)
                            }
                            dialog.dismiss()
                        }
                        dialog.showNow(goodsActivity.supportFragmentManager, "unit")
                    }
                }
                2 -> {
                    cell.width = goodsActivity.resources.displayMetrics.widthPixels / 5
                    cell.text = if (position == 0) column else AppUtils.formatWithScale(item[column], StringUtils.AMOUNT_SCALE)
                    // Only auxiliary rows (position > 1) can edit the ratio, so row 1 is never
                    // changed here.
                    cell.isEnabled = position > 1
                    cell.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(9))
                    cell.setOnFocusChangeListener { view, hasFocus ->
                        val editText = view as EditText
                        val after = AppUtils.toBigDecimal(editText.text.toString())
                        if (hasFocus) showInputAndSelectAll(editText)
                        else {
                            val before = AppUtils.toBigDecimal(item[column]).toDouble()
                            // Only a positive value that differs from the stored one triggers
                            // work. Clearing the field or entering 0 leaves the map unchanged.
                            if (after.toDouble() > 0 && after.toDouble() != before) {
                                // Recalculate the prices from the base unit row scaled by the new ratio
                                val autoFillPrice = {
                                    goodsActivity.resources.getStringArray(R.array.goodsPrices).run {
                                        // Price columns are array indices 3 and up. Each one
                                        // becomes the row-1 price times the new ratio. For
                                        // example, a base price of 10 with ratio 12 gives 120,
                                        // formatted with PRICE_SCALE.
                                        copyOfRange(3, size).also { priceKeys ->
                                            val baseLine = tableAdapter.getItemAt(1)!!
                                            priceKeys.forEach { priceKey ->
                                                val product = AppUtils.toBigDecimal(baseLine[priceKey])
                                                    .multiply(after)
                                                item[priceKey] = DecimalFormatter.format(product,
                                                    StringUtils.PRICE_SCALE)
                                            }
                                        }
                                    }
                                    if (!goodsActivity.binding.autoFill.isChecked) tableAdapter.notifyItemChanged(position)
                                }
                                when {
                                    // A row whose stored ratio was 0 is filled without asking.
                                    // Otherwise prices are recalculated only if the user confirms,
                                    // but the new ratio at the line below is stored either way.
                                    before == 0.0 && position > 0 -> autoFillPrice()
                                    else -> DialogUtils.showConfirmDialog(goodsActivity,
                                        goodsActivity.getString(R.string.calculatePrice)) { _, _ -> autoFillPrice() }
                                }
                                item[column] = after.toString()
                            }
                        }
                    }
                }
                else -> {
                    cell.width = goodsActivity.resources.displayMetrics.widthPixels / 4
                    val key = StringUtils.stringAppend("商品", column)
                    // `as Boolean` throws when the value is null, so permissionMap must hold a
                    // Boolean under "商品"+column or, failing that, under "商品预设售价${i-2}". For
                    // example, i=5 falls back to "商品预设售价3".
                    var visibility = (if (goodsActivity.permissionMap.containsKey(key)) goodsActivity.permissionMap[key]
                    else goodsActivity.permissionMap["商品预设售价${i - 2}"]) as Boolean
                    // The 最近进价 column also needs 查看成本权限 to be true.
                    if (column == "最近进价" && visibility) visibility =
                        goodsActivity.permissionMap["查看成本权限"] == true
                    if (position == 0) text = column
                    else if (visibility) {
                        // Zero or negative amounts leave the cell blank rather than showing 0.
                        AppUtils.toScaledBigDecimal(item[column], StringUtils.AMOUNT_SCALE).run {
                            if (toDouble() > 0) text = AppUtils.formatWithScale(this, StringUtils.AMOUNT_SCALE)
                        }
                    } else text = "***"
                    cell.text = text
                    // Hidden cells show "***" and are disabled, so their masked text is never
                    // written back.
                    cell.isEnabled = visibility
                    cell.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12))
                    cell.setOnFocusChangeListener { view, hasFocus ->
                        val editText = (view as? EditText) ?: return@setOnFocusChangeListener
                        val after = AppUtils.toBigDecimal(editText.text.toString()).toDouble()
                        // On focus loss, a changed value in an enabled cell is stored at
                        // AMOUNT_SCALE and the field is redrawn from the stored value. On focus
                        // gain the input is selected.
                        if (after != AppUtils.toBigDecimal(item[column]).toDouble() && !hasFocus && editText.isEnabled) {
                            item[column] = DecimalFormatter.format(after, StringUtils.AMOUNT_SCALE)
                            editText.setText(AppUtils.formatWithScale(item[column], StringUtils.AMOUNT_SCALE))
                        } else if (hasFocus && editText.isEnabled) {
                            showInputAndSelectAll(editText)
                        }
                    }
                }
            }
        }
    }

    private fun addColumn(adapter: RecyclerListAdapter<MutableMap<String, String>>) {
        // Rows with serial management can't get extra units. Otherwise an add is allowed while
        // itemCount is 0 to 3, so the table holds at most four rows: header, base row and two
        // auxiliary rows.
        if (goodsActivity.serialManagement > 0) DialogUtils.showMessage(goodsActivity, "严格序列号管理和非严格序列号管理不能有辅助单位")
        else when (adapter.itemCount) {
            in 0..3 -> adapter.addItem(mutableMapOf())
            else -> DialogUtils.showMessage(goodsActivity, goodsActivity.getString(R.string.unitsOverLimits))
        }
    }

    private fun removeColumn(
        adapter: RecyclerListAdapter<MutableMap<String, String>>,
        position: Int
    ) {
        // The call dispatches to the adapter's override, which also removes and relabels the
        // barcode lines.
        adapter.removeAt(position)
    }
}
