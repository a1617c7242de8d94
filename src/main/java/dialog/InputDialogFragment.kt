package dialog

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import app.util.ParcelableList
import app.util.ParcelableMap
import java.math.BigDecimal

/**
 * Batch picker of a bill line (BillItemPresenter, when a scanned goods has several batches): one
 * row per batch of the "select" argument (批号, 出厂日期, 可用数量 …) with a check box and a quantity.
 * OK hands back one line per checked batch with a quantity above zero: the line's own fields (the
 * "item" argument, without its indexID), the batch's fields, the quantity as 数量, and the batch's
 * 实际数量 as 库存数量, as the presenter does for a single batch.
 */
class InputDialogFragment : DialogFragment() {

    interface OnInputFinishListener {
        fun onFinish(selectList: List<Map<String, String>>)
    }

    private var listener: OnInputFinishListener? = null

    fun setOnInputFinishListener(listener: OnInputFinishListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val args = requireArguments()
        @Suppress("UNCHECKED_CAST")
        val item = (args.getParcelable<ParcelableMap<String, Any?>>("item")?.items ?: emptyMap<String, Any?>())
        @Suppress("UNCHECKED_CAST")
        val batches = (args.getParcelable<ParcelableList<Map<String, Any?>>>("select")?.items ?: emptyList())
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources.displayMetrics).toInt()

        val rows = LinearLayout(context)
        rows.orientation = LinearLayout.VERTICAL
        rows.setPadding(pad, pad, pad, pad)
        val inputs = ArrayList<Pair<CheckBox, EditText>>(batches.size)
        for (batch in batches) {
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            val check = CheckBox(context)
            check.text = listOf("批号", "出厂日期", "可用数量")
                .joinToString("  ") { "$it:${batch[it]?.toString().orEmpty()}" }
            row.addView(check, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3f))
            val quantity = EditText(context)
            quantity.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            quantity.hint = "数量"
            // Typing a quantity checks the batch.
            quantity.doAfterTextChanged { if (!it.isNullOrEmpty()) check.isChecked = true }
            row.addView(quantity, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            rows.addView(row)
            inputs.add(check to quantity)
        }
        if (batches.isEmpty()) {
            rows.addView(TextView(context).apply { text = "没有可选的批次" })
        }
        val scroll = ScrollView(context)
        scroll.addView(rows)

        return AlertDialog.Builder(context)
            .setTitle(item["名称"]?.toString() ?: item["商品名称"]?.toString() ?: "选择批次")
            .setView(scroll)
            .setPositiveButton(android.R.string.ok) { _, _ -> finish(item, batches, inputs) }
            .create()
    }

    private fun finish(item: Map<String, Any?>, batches: List<Map<String, Any?>>, inputs: List<Pair<CheckBox, EditText>>) {
        val chosen = ArrayList<Map<String, String>>()
        for (i in batches.indices) {
            val (check, input) = inputs[i]
            val quantity = input.text.toString().trim().toBigDecimalOrNull() ?: BigDecimal.ZERO
            if (!check.isChecked || quantity.signum() <= 0) continue
            val line = HashMap<String, String>()
            for ((k, v) in item) if (k != "indexID") line[k] = v?.toString().orEmpty()
            for ((k, v) in batches[i]) line[k] = v?.toString().orEmpty()
            line["数量"] = quantity.toPlainString()
            line["库存数量"] = batches[i]["实际数量"]?.toString().orEmpty()
            chosen.add(line)
        }
        listener?.onFinish(chosen)
    }
}
