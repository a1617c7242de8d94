package app.report

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fensatra.t1fxzyb.activity.OrdersDetail

/**
 * Header tab of the bill detail (OrdersDetail tab 1): the bill's own fields as the bill list row
 * carried them (单据编号, 日期, 往来单位, 经手人, 备注, 单据状态, 累计应收 …), one label and value per line.
 * The screen's own keys (ordertypeid, billState, offline …) and the id columns (…ID) are left out.
 */
class BillInfoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources.displayMetrics).toInt()
        val rows = LinearLayout(context)
        rows.orientation = LinearLayout.VERTICAL
        rows.setPadding(pad, pad, pad, pad)
        val args = arguments ?: Bundle()
        for (key in args.keySet().sorted()) {
            if (!isBillField(key)) continue
            val value = args.get(key)?.toString() ?: ""
            val line = LinearLayout(context)
            line.orientation = LinearLayout.HORIZONTAL
            line.setPadding(0, pad / 2, 0, pad / 2)
            val label = TextView(context)
            label.text = key
            label.setTextColor(Color.GRAY)
            label.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f)
            val text = TextView(context)
            text.text = value
            text.setTextColor(Color.BLACK)
            text.gravity = Gravity.END
            text.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3f)
            line.addView(label)
            line.addView(text)
            rows.addView(line)
        }
        val scroll = ScrollView(context)
        scroll.addView(rows)
        return scroll
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The header is the row the detail screen was opened with; OrdersDetail merges it into its
        // arguments and loads the bill's own header (Call 57) and payment accounts (Call 137),
        // which edit, copy, print and share wait for.
        (activity as? OrdersDetail)?.loadOrderTypeInfo(Bundle(arguments ?: Bundle()))
    }

    /** The server's column names are Chinese; the screen's own keys are ASCII. */
    private fun isBillField(key: String): Boolean =
        key.any { it.code > 0x7f } && !key.endsWith("ID", ignoreCase = true)

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle): BillInfoFragment {
            val fragment = BillInfoFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
