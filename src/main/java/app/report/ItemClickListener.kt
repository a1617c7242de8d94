/*
 * Toggles one order line's selection and works out the quantity to take from it. The row map, its
 * checkbox and its quantity field are kept in agreement. The state lives in the map's "clk" and
 * "num" entries, so a rebind and the confirm action both read it.
 */
package app.report

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import app.util.AppUtils
import app.util.StringUtils
import java.math.BigDecimal

internal class ItemClickListener constructor(
    private val item: MutableMap<String, String>,
    private val text: EditText,
    private val fragment: OrderListFragment,
    private val box: CheckBox
) {
    fun onToggleClick(view: View) {
        var clk = AppUtils.toBoolean(item["clk"])
        clk = !clk
        item["clk"] = clk.toString()
        if (clk) {
            var num = AppUtils.toBigDecimal(text.text.toString())
            // A non-zero typed value wins. Otherwise type 159 uses "确认数量" minus "到货数量" (10 − 4 =
            // 6) and other types use "数量". A negative result, such as 10 − 12, is raised to 0.
            if (num.compareTo(BigDecimal.ZERO) == 0) {
                if (fragment.orderType != 159) {
                    num = AppUtils.toBigDecimal(item["数量"])
                } else {
                    num = AppUtils.toBigDecimal(item["确认数量"])
                    val ydsl = AppUtils.toBigDecimal(item["到货数量"])
                    num = num.subtract(ydsl)
                }
            }
            if (num < BigDecimal.ZERO) {
                num = BigDecimal.ZERO
            }
            item["num"] = num.toPlainString()
        } else {
            item.remove("num")
        }
        box.isChecked = clk
        val money = AppUtils.toBigDecimal(item["num"])
        text.setText(if (money.toDouble() == 0.0) "" else AppUtils.formatNumber(item["num"], StringUtils.NUMBER_FORMAT))
    }
}
