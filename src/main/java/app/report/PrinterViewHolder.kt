/*
 * Binds one PrinterInfo into a list row with three pieces: the model name with a default tag, the
 * device code, and a status label chosen from statusCode. The default tag appears when the row's
 * deviceId matches the fragment's selectedPrinter. Text colour is set only for non-negative status
 * codes.
 */
package app.report

import android.view.View
import android.widget.TextView
import app.adapter.RecyclerListAdapter
import app.order.resolveDefaultColor
import com.fensatra.pro.R
import entry.PrinterInfo

class PrinterViewHolder(
    private val fragment: PrinterListFragment,
    view: View
) : RecyclerListAdapter.ItemHolder<PrinterInfo>(view) {

    override fun bind(adapter: RecyclerListAdapter<PrinterInfo>, position: Int, item: PrinterInfo) {
        val nameText = itemView.findViewById<TextView>(R.id.name)
        val addressText = itemView.findViewById<TextView>(R.id.address)
        val statusText = itemView.findViewById<TextView>(R.id.BondState)
        val typeText = itemView.findViewById<TextView>(R.id.devicetype)
        val deviceTypeName = item.deviceTypeName
        // The comparison is by deviceId against selectedPrinter, which the fragment reloads on
        // item clicks.
        nameText.text = if (item.deviceId == fragment.selectedPrinter?.deviceId) {
            "型号:$deviceTypeName(默认)"
        } else {
            "型号:$deviceTypeName"
        }
        addressText.text = "编码:${item.deviceId}"
        typeText.visibility = View.GONE
        // Codes 0 to 8 and 99 have labels; any other code, including the -1 fallback, shows empty
        // text.
        statusText.text = when (item.statusCode) {
            1 -> "正常"
            2 -> "缺纸"
            3 -> "故障或开盖"
            4 -> "离线"
            5 -> "选择纸张错误"
            6 -> "不属于此应用"
            7 -> "未绑定"
            8 -> "已绑定到其他商户"
            99 -> "其他异常"
            0 -> "不存在"
            else -> ""
        }
        // Status 1 is drawn in colorPrimary and every other non-negative code in colorAccent;
        // negative codes leave the text colour unchanged.
        if (item.statusCode >= 0) {
            val isConnect = item.statusCode == 1
            statusText.setTextColor(
                fragment.requireContext().resolveDefaultColor(
                    if (isConnect) R.color.colorPrimary else R.color.colorAccent
                )
            )
        }
    }
}
