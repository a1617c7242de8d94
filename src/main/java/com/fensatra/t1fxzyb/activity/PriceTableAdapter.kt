/*
 * Supplies the unit and price table rows and keeps a parallel list of barcode lines in
 * binding.barCodeLayout. Row 0 uses the header layout and every other row uses the edit layout.
 * Each insert after the header appends one barcode line, so line k belongs to table row k+1. Each
 * removal deletes the matching line, then relabels and rewires the rest so they keep that mapping.
 * Scanned barcodes are stored in the row map under "条码".
 */
package com.fensatra.t1fxzyb.activity

import app.adapter.RecyclerListAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fensatra.pro.R
import app.order.childViews
import app.report.ScanDialogFragment

class PriceTableAdapter(private val goodsActivity: GoodsAddActivity) : RecyclerListAdapter<MutableMap<String, String>>() {
    /**
     * PriceRowHolder compares row types with this value to spot the header row.
     */
    var basicType = 0
        private set
    private val editType = 1

    /**
     * itemCount > 1 means the new row is not the header. The line is labelled from itemCount and
     * filled from the last row, which assumes rows are appended: itemCount 2 gives "基本单位条码" and 3
     * gives "辅助单位1条码".
     */
    override fun insertItem(position: Int, item: MutableMap<String, String>): Int = super.insertItem(position, item)
            .also {
                // Every unit row after the header gets its own barcode line
                if (itemCount > 1) {
                    val inflater = LayoutInflater.from(goodsActivity)
                    val v = inflater.inflate(R.layout.barcode_item, goodsActivity.binding.barCodeLayout, false)
                    goodsActivity.binding.barCodeLayout.addView(v)
                    val editText = v.findViewById<TextView>(R.id.barCode)
                    val barCodeScan = v.findViewById<View>(R.id.barCodeScan)
                    val textView = v.findViewById<TextView>(R.id.textView70)

                    textView.text = (if (itemCount == 2) "基本单位" else "辅助单位" + (itemCount - 2)) + "条码"
                    getItemAt(itemCount - 1)!!.let { row ->
                        editText.text = row.get("条码")
                    }
                    barCodeScan.setOnClickListener {
                        // Each tap creates its own scanner, whose handler writes the barcode into
                        // the captured row map and dismisses the scanner.
                        val imageLoader = ScanDialogFragment()
                        imageLoader.run {
                            setResultHandler { barcode ->
                                item["条码"] = barcode.text.trim().toString()
                                editText.text = barcode.text.trim().toString()
                                dismiss()
                                false
                            }
                            show(goodsActivity.supportFragmentManager, "scanner")
                        }
                    }
                }
            }

    override fun removeAt(position: Int): MutableMap<String, String>? {
        return super.removeAt(position).also {
            goodsActivity.binding.barCodeLayout.run {
                // Row p owns barcode line p−1, so removing row 3 drops child 2.
                removeViewAt(position - 1)
                // Each remaining line is relabelled and refilled from row index+1. Its scan button
                // then uses the activity's shared imageLoader, which is shown only if it is not
                // already added.
                childViews().forEachIndexed { index, view ->
                    val textView = view.findViewById<TextView>(R.id.textView70)
                    val editText = view.findViewById<TextView>(R.id.barCode)
                    val barCodeScan = view.findViewById<View>(R.id.barCodeScan)
                    textView.text = (if (index == 0) "基本单位" else "辅助单位" + index) + "条码"
                    getItemAt(index + 1)!!.let { row ->
                        editText.text = row.get("条码")
                    }
                    barCodeScan.setOnClickListener {
                        goodsActivity.imageLoader.run {
                            setResultHandler { barcode ->
                                getItemAt(index + 1)?.set("条码", barcode.text.trim().toString())
                                editText.text = barcode.text.trim().toString()
                                dismiss()
                                false
                            }
                            if (!isAdded) show(goodsActivity.supportFragmentManager, "scanner")
                        }
                    }
                }
            }
        }
    }

    /**
     * Only row 0 is the header type.
     */
    override fun getItemViewType(position: Int) = if (position == 0) basicType else editType
    override fun createItemHolder(parent: ViewGroup, viewType: Int) = PriceRowHolder(LayoutInflater
        .from(goodsActivity).inflate(if (viewType == basicType) R.layout.basic_item else R
            .layout.item_table_goods_edit_fragment, parent, false), goodsActivity, this)
}
