package app.util

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog

/**
 * The settlement dialog of a bill: shows the bill's total (amount) for the bill type.
 */
class SelectDialog(context: Context, val orderTypeId: Int) : AlertDialog(context) {

    /** The bill's total, shown as money. */
    var amount: Any? = null
        set(value) {
            field = value
            setMessage(StringUtils.concat("合计金额", ':', AppUtils.formatMoney(value)))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        setMessage(StringUtils.concat("合计金额", ':', AppUtils.formatMoney(amount)))
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok)) { dialog, _ -> dialog.dismiss() }
        super.onCreate(savedInstanceState)
    }
}
