/*
 * Binds each row map into the product_detail layout, using the adapter's column names both as map
 * keys and as visible labels.
 */
package app.report

import app.adapter.BaseListAdapter
import android.content.Context
import android.widget.TextView
import app.util.StringUtils
import com.fensatra.pro.R

class ProductDetailAdapter(context: Context?) : BaseListAdapter<Map<String, String>>(context) {
    override fun getLayoutResId(): Int = R.layout.product_detail

    override fun bindHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position) ?: return
        val productView = holder.findView(R.id.product_name) as TextView
        val unitView = holder.findView(R.id.unit) as TextView
        val specView = holder.findView(R.id.spec) as TextView
        val typeView = holder.findView(R.id.type) as TextView
        val countView = holder.findView(R.id.number) as TextView
        val priceView = holder.findView(R.id.price) as TextView
        val totalView = holder.findView(R.id.total_money) as TextView

        // Column 1 is shown bare as the name. Columns 0, 2, 7, 8, 4 and 5 appear as label ':'
        // value pairs, and columns 3 and 6 are not shown. Because index 8 is read, columns must
        // hold at least nine names for this binding.
        productView.text = item[columns[1]]
        typeView.text = StringUtils.format(columns[0], ':', item[columns[0]])
        specView.text = StringUtils.format(columns[2], ':', item[columns[2]])

        unitView.text = StringUtils.format(columns[7], ':', item[columns[7]])
        priceView.text = StringUtils.format(columns[8], ':', item[columns[8]])
        countView.text = StringUtils.format(columns[4], ':', item[columns[4]])
        totalView.text = StringUtils.format(columns[5], ':', item[columns[5]])
    }
}
