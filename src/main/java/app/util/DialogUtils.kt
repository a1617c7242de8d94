/*
 * Builds and shows AlertDialogs, DatePickerDialogs and toasts from a possibly null Context,
 * returning the shown dialog, or null when the context is null. Most entry points are thin aliases
 * that lead into a few builders: showMessage for one-button alerts, showConfirmDialog for
 * OK/Cancel, showSingleChoiceDialog, showMultiChoiceDialog, showInputDialog, showBatchDialog and
 * the date pickers. Results reach callers through the small fun interfaces declared here, called
 * from button handlers after the user acts rather than as return values.
 */
package app.util

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import java.util.Calendar

/**
 * Toasts and alert dialogs shown by the screens.
 */
object DialogUtils {

    /** Shows message in an alert with an OK button; nothing when context is null. */
    @JvmStatic
    @JvmOverloads
    fun showMessage(context: Context?, message: String?, onOk: DialogInterface.OnClickListener? = null): AlertDialog? {
        // A null context shows nothing and returns null, so the caller has no dialog to dismiss
        // later.
        context ?: return null
        // A null onOk still gives an OK button, and pressing it only closes the alert, since
        // AlertDialog buttons dismiss on click.
        return showAlertDialog(context, message, onOk)
    }

    /**
     * Resolves the string resource first, then shows it through the message overload with no OK
     * handler.
     */
    @JvmStatic
    fun showMessage(context: Context?, @StringRes resId: Int): AlertDialog? {
        // The context check comes before getString, which needs a context to look the resource up.
        context ?: return null
        return showMessage(context, context.getString(resId))
    }

    /** Same alert as showMessage. */
    @JvmStatic
    @JvmOverloads
    fun showAlert(context: Context?, message: String?, onOk: DialogInterface.OnClickListener? = null): AlertDialog? {
        context ?: return null
        // Delegates with the same listener, so OK behaves exactly as in showMessage.
        return showMessage(context, message, onOk)
    }

    /** Asks the user to confirm message; OK runs onOk. */
    @JvmSynthetic
    fun showConfirmDialog(context: Context?, message: String?, onOk: (DialogInterface, Int) -> Unit): AlertDialog? =
        showConfirmDialog(context, message, DialogInterface.OnClickListener { dialog, which -> onOk(dialog, which) })

    /** Asks the user to confirm message; OK runs onOk. */
    @JvmSynthetic
    fun showConfirm(context: Context?, message: String?, onOk: (DialogInterface, Int) -> Unit): AlertDialog? =
        showConfirmDialog(context, message, onOk)

    /** Shows message with an OK button and returns the dialog. */
    @JvmStatic
    fun showAlertDialog(context: Context, message: String?, onOk: DialogInterface.OnClickListener?): AlertDialog {
        // A null message is shown as an empty string; show() builds and displays in one step, so
        // the returned dialog is already on screen.
        return AlertDialog.Builder(context)
            .setMessage(message.orEmpty())
            .setPositiveButton(android.R.string.ok, onOk)
            .show()
    }

    /**
     * Short toast; a null context is ignored and a null message shows an empty toast.
     */
    @JvmStatic
    fun showToast(context: Context?, message: String?) {
        context ?: return
        Toast.makeText(context, message.orEmpty(), Toast.LENGTH_SHORT).show()
    }

    /**
     * The resource overload resolves the text with the same context the toast is shown on.
     */
    @JvmStatic
    fun showToast(context: Context?, @StringRes resId: Int) {
        context ?: return
        showToast(context, context.getString(resId))
    }

    /** Shows the throwable's message (its class name when it has none). */
    @JvmStatic
    fun showError(context: Context?, throwable: Throwable?) {
        // The trace is printed even when the context is null and no alert appears.
        throwable?.printStackTrace()
        // Message first, class simple name second; for example, IllegalStateException() with no
        // message shows IllegalStateException. A null throwable gives an empty text, since both
        // chains yield null and orEmpty turns that into an empty string.
        showMessage(context, throwable?.message ?: throwable?.javaClass?.simpleName.orEmpty())
    }

    /**
     * Plain-text errors go to the same one-button alert, with no OK handler.
     */
    @JvmStatic
    fun showError(context: Context?, message: String?) {
        showMessage(context, message)
    }

    /** Asks the user to confirm message: OK runs onOk, Cancel runs onCancel. */
    @JvmStatic
    @JvmOverloads
    fun showConfirmDialog(
        context: Context?,
        message: String?,
        onOk: DialogInterface.OnClickListener?,
        onCancel: DialogInterface.OnClickListener? = null,
        cancelable: Boolean = true
    ): AlertDialog? {
        // A cancelable value of false keeps the back key and outside touches from closing the
        // dialog, so the user must press OK or Cancel; with null handlers either button only
        // closes it.
        context ?: return null
        return AlertDialog.Builder(context)
            .setMessage(message.orEmpty())
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, onOk)
            .setNegativeButton(android.R.string.cancel, onCancel)
            .show()
    }

    /** showConfirmDialog whose onDismiss runs once the dialog closes, whichever button closed it. */
    @JvmStatic
    fun showConfirmDialog(
        context: Context?,
        message: String?,
        onOk: DialogInterface.OnClickListener?,
        onCancel: DialogInterface.OnClickListener?,
        onDismiss: DialogInterface.OnDismissListener?,
        cancelable: Boolean
    ): AlertDialog? {
        // The dismiss listener also fires when back or an outside touch cancels the dialog while
        // cancelable is true, and after a button's handler when a button closed it.
        context ?: return null
        return AlertDialog.Builder(context)
            .setMessage(message.orEmpty())
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, onOk)
            .setNegativeButton(android.R.string.cancel, onCancel)
            .setOnDismissListener(onDismiss)
            .show()
    }

    /** Same dialog as showConfirmDialog. */
    @JvmStatic
    @JvmOverloads
    fun showConfirm(
        context: Context?,
        message: String?,
        onOk: DialogInterface.OnClickListener?,
        onCancel: DialogInterface.OnClickListener? = null,
        cancelable: Boolean = true
    ): AlertDialog? {
        // Returns null without building anything for a null context; otherwise the five-argument
        // confirm builds the dialog.
        context ?: return null
        return showConfirmDialog(context, message, onOk, onCancel, cancelable)
    }

    /** A pick from a list: the item's text and its index; "" and -1 when cancelled. */
    fun interface ChoiceListener {
        /**
         * item is the text at index which of the array given to the dialog; a Cancel press sends
         * an empty item and -1, so callers tell a cancel by which being -1.
         */
        fun onChoice(item: String, which: Int)
    }

    /** The checked states after a multiple choice, and whether it was cancelled. */
    fun interface MultiChoiceListener {
        /**
         * checked is the same array passed to showMultiChoiceDialog, updated in place as boxes are
         * toggled.
         */
        fun onChoice(checked: BooleanArray, cancelled: Boolean)
    }

    /** The typed text, and whether the dialog was cancelled. */
    fun interface InputListener {
        /**
         * text is whatever the box holds when a button is pressed, even when cancelled is true.
         */
        fun onInput(text: String, cancelled: Boolean)
    }

    /** A date range as yyyy-MM-dd texts. */
    fun interface RangeListener {
        /**
         * Both texts are formatted with StringUtils.DATE_FORMAT; start is picked first.
         */
        fun onRange(start: String, end: String)
    }

    /**
     * Receives the picked year, month and day in a Calendar whose time of day is the moment of
     * picking, not midnight.
     */
    fun interface DateListener {
        fun onDate(date: Calendar)
    }

    /** The filled-in row, or null when cancelled. */
    fun interface MapListener {
        /**
         * map is a new HashMap copied from the item passed in, so writing to it leaves that item
         * unchanged.
         */
        fun onResult(map: MutableMap<String, String>?)
    }

    // ---- messages ----
    @JvmStatic fun showMessageDialog(context: Context?, message: String?): AlertDialog? = showMessage(context, message)
    /**
     * The message aliases below show the same one-button alert as showMessage, or the same toast
     * as showToast, with no OK handler.
     */
    @JvmStatic fun showErrorDialog(context: Context?, message: String?): AlertDialog? = showMessage(context, message)
    /**
     * Takes a non-null throwable and shows its message as an alert, or its class name when it has
     * none.
     */
    @JvmStatic fun showErrorDialog(context: Context?, throwable: Throwable) = showError(context, throwable)
    @JvmStatic fun showTip(context: Context?, message: String?): AlertDialog? = showMessage(context, message)
    @JvmStatic fun showWarning(context: Context?, message: String?): AlertDialog? = showMessage(context, message)
    @JvmStatic fun show(context: Context?, message: String?): AlertDialog? = showMessage(context, message)
    @JvmStatic fun showMessageRes(context: Context?, @StringRes resId: Int): AlertDialog? = showMessage(context, resId)
    @JvmStatic fun toast(context: Context?, message: String?) = showToast(context, message)
    @JvmStatic fun showToastRes(context: Context?, @StringRes resId: Int) = showToast(context, resId)
    /**
     * Both throwable aliases print the stack trace before showing the alert.
     */
    @JvmStatic fun showThrowable(context: Context?, throwable: Throwable) = showError(context, throwable)
    @JvmStatic fun showException(context: Context?, throwable: Throwable) = showError(context, throwable)

    /** The throwable's message as a toast. */
    @JvmStatic
    fun showErrorToast(context: Context?, throwable: Throwable) {
        // Because throwable is non-null here, the fallback text is always the class simple name,
        // never an empty text as in showError.
        throwable.printStackTrace()
        showToast(context, throwable.message ?: throwable.javaClass.simpleName)
    }

    /** Tells the user the action is refused (always true: the loading is not started). */
    @JvmStatic
    fun isLoadingCanceled(context: Context?, message: String?): Boolean {
        // The message is shown, or skipped for a null context, before the fixed true is returned;
        // the result does not depend on whether the alert appeared.
        showMessage(context, message)
        return true
    }

    // ---- confirmations ----
    @JvmStatic
    @JvmOverloads
    fun showDialog(context: Context?, message: String?, onOk: DialogInterface.OnClickListener? = null): AlertDialog? =
        showMessage(context, message, onOk)

    /** OK runs onOk, Cancel runs onCancel. */
    @JvmStatic
    fun showDialog(
        context: Context?, message: String?, onOk: DialogInterface.OnClickListener?,
        onCancel: DialogInterface.OnClickListener?, cancelable: Boolean
    ): AlertDialog? = showConfirmDialog(context, message, onOk, onCancel, cancelable)

    /**
     * OK runs onOk, the button named negativeText runs onCancel, a third button (查看) runs
     * onNeutral when given; onDismiss runs whenever the dialog goes away.
     */
    @JvmStatic
    fun showDialog(
        context: Context?, message: String?, negativeText: String,
        onOk: DialogInterface.OnClickListener?, onCancel: DialogInterface.OnClickListener?,
        onNeutral: DialogInterface.OnClickListener?, onDismiss: (DialogInterface?) -> Unit, cancelable: Boolean
    ): AlertDialog? {
        // Builds its own dialog, because the shared confirm builder has neither a custom negative
        // label nor a neutral button.
        context ?: return null
        // onDismiss is a Kotlin function adapted to the dismiss listener; it gets the closing
        // dialog after whichever button, or a cancel, closed it.
        val builder = AlertDialog.Builder(context)
            .setMessage(message.orEmpty())
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, onOk)
            .setNegativeButton(negativeText, onCancel)
            .setOnDismissListener { onDismiss(it) }
        // With onNeutral null, only OK and the negative button appear; a neutral handler adds a
        // third button labelled 查看.
        if (onNeutral != null) builder.setNeutralButton("查看", onNeutral)
        return builder.show()
    }

    /** OK runs onOk, Cancel only closes, a third button (查看) runs onNeutral when given. */
    @JvmStatic
    fun showDialog(
        context: Context?, message: String?, onOk: DialogInterface.OnClickListener?,
        onNeutral: DialogInterface.OnClickListener?, onDismiss: (DialogInterface?) -> Unit, cancelable: Boolean
    ): AlertDialog? = showDialog(context, message, "取消", onOk, null, onNeutral, onDismiss, cancelable)

    /**
     * A plain OK/Cancel question: Cancel only closes it, and back or an outside touch can close it
     * too.
     */
    @JvmStatic
    fun showQuestion(context: Context?, message: String?, onOk: DialogInterface.OnClickListener?): AlertDialog? =
        showConfirmDialog(context, message, onOk)

    /**
     * Cancelable stays true; onCancel runs only for the Cancel button, not for back or an outside
     * touch.
     */
    @JvmStatic
    fun showConfirmWithCancel(
        context: Context?, message: String?, onOk: DialogInterface.OnClickListener?, onCancel: DialogInterface.OnClickListener?
    ): AlertDialog? = showConfirmDialog(context, message, onOk, onCancel)

    /**
     * The same five-argument confirm; passing cancelable false forces a button press.
     */
    @JvmStatic
    fun showDualConfirm(
        context: Context?, message: String?, onOk: DialogInterface.OnClickListener?,
        onCancel: DialogInterface.OnClickListener?, cancelable: Boolean
    ): AlertDialog? = showConfirmDialog(context, message, onOk, onCancel, cancelable)

    /**
     * Another name for the five-argument confirm, with identical behaviour.
     */
    @JvmStatic
    fun showDialogWithActions(
        context: Context?, message: String?, onOk: DialogInterface.OnClickListener?,
        onCancel: DialogInterface.OnClickListener?, cancelable: Boolean
    ): AlertDialog? = showConfirmDialog(context, message, onOk, onCancel, cancelable)

    /**
     * Through JvmOverloads, Java callers get versions with three, four or five arguments.
     */
    @JvmStatic
    @JvmOverloads
    fun confirm(
        context: Context?, message: String?, onOk: DialogInterface.OnClickListener?,
        onCancel: DialogInterface.OnClickListener? = null, cancelable: Boolean = true
    ): AlertDialog? = showConfirmDialog(context, message, onOk, onCancel, cancelable)

    // ---- single choice ----

    /** A list with checked item checked; a pick closes it and reports the item, cancel reports -1. */
    @JvmStatic
    fun showSingleChoiceDialog(
        context: Context?, title: String?, items: Array<String>, checked: Int, cancelable: Boolean, listener: ChoiceListener
    ): AlertDialog? {
        // A checked value of -1 starts with no row checked. Back or an outside touch closes the
        // list without calling the listener; only the Cancel button reports the empty pick.
        context ?: return null
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setCancelable(cancelable)
            .setSingleChoiceItems(items, checked) { dialog, which ->
                dialog.dismiss()
                // The dialog is already dismissed when the listener runs; for example, picking the
                // second of three items reports that item's text and 1.
                listener.onChoice(items[which], which)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onChoice("", -1) }
            .show()
    }

    /**
     * Starts with nothing checked.
     */
    @JvmStatic
    fun showSingleChoice(context: Context?, title: String?, items: Array<String>, cancelable: Boolean, listener: ChoiceListener): AlertDialog? =
        showSingleChoiceDialog(context, title, items, -1, cancelable, listener)

    /**
     * Same as showSingleChoiceDialog, with a caller-chosen checked row.
     */
    @JvmStatic
    fun showSingleChoice(
        context: Context?, title: String?, items: Array<String>, checked: Int, cancelable: Boolean, listener: ChoiceListener
    ): AlertDialog? = showSingleChoiceDialog(context, title, items, checked, cancelable, listener)

    /**
     * The flag is passed as cancelable, which controls back-key cancelling as well as outside
     * touches.
     */
    @JvmStatic
    fun showChoice(context: Context?, title: String?, items: Array<String>, canceledOnTouchOutside: Boolean, listener: ChoiceListener): AlertDialog? =
        showSingleChoiceDialog(context, title, items, -1, canceledOnTouchOutside, listener)

    /**
     * A list picker with nothing checked; a pick closes it at once.
     */
    @JvmStatic
    fun showListDialog(context: Context?, title: String?, items: Array<String>, cancelable: Boolean, listener: ChoiceListener): AlertDialog? =
        showSingleChoiceDialog(context, title, items, -1, cancelable, listener)

    // ---- multiple choice ----

    /** Check boxes for items; OK reports the checked states, Cancel reports them as cancelled. */
    @JvmStatic
    @JvmOverloads
    fun showMultiChoiceDialog(
        context: Context?, items: Array<String>, checked: BooleanArray, listener: MultiChoiceListener,
        cancelable: Boolean = true, columns: Int = 1
    ): AlertDialog? {
        // Toggles are written straight into checked, so the caller's array changes even if the
        // user then presses Cancel; the listener gets that same array either way.
        context ?: return null
        return AlertDialog.Builder(context)
            .setCancelable(cancelable)
            .setMultiChoiceItems(items, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.onChoice(checked, false) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onChoice(checked, true) }
            .show()
    }

    /** The same with nothing checked at first. */
    @JvmStatic
    fun showMultiChoiceDialog(context: Context?, items: Array<String>, listener: MultiChoiceListener, cancelable: Boolean): AlertDialog? =
        showMultiChoiceDialog(context, items, BooleanArray(items.size), listener, cancelable)

    /**
     * A fresh all-false array sized to items; the listener's array holds the final states.
     */
    @JvmStatic
    fun showChoiceDialog(context: Context?, items: Array<String>, listener: MultiChoiceListener, cancelable: Boolean): AlertDialog? =
        showMultiChoiceDialog(context, items, BooleanArray(items.size), listener, cancelable)

    /**
     * As above, all boxes start unchecked.
     */
    @JvmStatic
    fun showMultiChoice(context: Context?, items: Array<String>, listener: MultiChoiceListener, cancelable: Boolean): AlertDialog? =
        showMultiChoiceDialog(context, items, BooleanArray(items.size), listener, cancelable)

    /**
     * The checked-array aliases below all pass their arguments through to showMultiChoiceDialog
     * unchanged.
     */
    @JvmStatic @JvmOverloads
    fun showMultiChoice(context: Context?, items: Array<String>, checked: BooleanArray, listener: MultiChoiceListener, cancelable: Boolean = true, columns: Int = 1) =
        showMultiChoiceDialog(context, items, checked, listener, cancelable, columns)
    @JvmStatic @JvmOverloads
    fun multiChoice(context: Context?, items: Array<String>, checked: BooleanArray, listener: MultiChoiceListener, cancelable: Boolean = true, columns: Int = 1) =
        showMultiChoiceDialog(context, items, checked, listener, cancelable, columns)
    @JvmStatic @JvmOverloads
    fun showChoiceDialog(context: Context?, items: Array<String>, checked: BooleanArray, listener: MultiChoiceListener, cancelable: Boolean = true, columns: Int = 1) =
        showMultiChoiceDialog(context, items, checked, listener, cancelable, columns)
    @JvmStatic @JvmOverloads
    fun showCheckDialog(context: Context?, items: Array<String>, checked: BooleanArray, listener: MultiChoiceListener, cancelable: Boolean = true, columns: Int = 1) =
        showMultiChoiceDialog(context, items, checked, listener, cancelable, columns)
    @JvmStatic @JvmOverloads
    fun showCheckList(context: Context?, items: Array<String>, checked: BooleanArray, listener: MultiChoiceListener, cancelable: Boolean = true, columns: Int = 1) =
        showMultiChoiceDialog(context, items, checked, listener, cancelable, columns)
    @JvmStatic @JvmOverloads
    fun showColumnChoice(context: Context?, items: Array<String>, checked: BooleanArray, listener: MultiChoiceListener, cancelable: Boolean = true, columns: Int = 1) =
        showMultiChoiceDialog(context, items, checked, listener, cancelable, columns)
    @JvmStatic @JvmOverloads
    fun showColumnChoiceDialog(context: Context?, items: Array<String>, checked: BooleanArray, listener: MultiChoiceListener, cancelable: Boolean = true, columns: Int = 1) =
        showMultiChoiceDialog(context, items, checked, listener, cancelable, columns)
    @JvmStatic @JvmOverloads
    fun showMultiChoiceColumns(context: Context?, items: Array<String>, checked: BooleanArray, listener: MultiChoiceListener, cancelable: Boolean = true, columns: Int = 1) =
        showMultiChoiceDialog(context, items, checked, listener, cancelable, columns)
    @JvmStatic @JvmOverloads
    fun showMultiChoiceDialogInColumns(context: Context?, items: Array<String>, checked: BooleanArray, listener: MultiChoiceListener, cancelable: Boolean = true, columns: Int = 1) =
        showMultiChoiceDialog(context, items, checked, listener, cancelable, columns)
    @JvmStatic @JvmOverloads
    fun showSingleToggle(context: Context?, items: Array<String>, checked: BooleanArray, listener: MultiChoiceListener, cancelable: Boolean = true, columns: Int = 1) =
        showMultiChoiceDialog(context, items, checked, listener, cancelable, columns)

    // ---- input ----

    /** An input box of inputType holding text; OK reports the text, Cancel reports it as cancelled. */
    @JvmStatic
    fun showInputDialog(
        context: Context?, title: String?, text: String?, inputType: Int, cancelable: Boolean, listener: InputListener
    ): AlertDialog? {
        // inputType is applied before the text is set, so the initial text appears under that
        // type.
        context ?: return null
        val input = EditText(context)
        input.inputType = inputType
        input.setText(text.orEmpty())
        // The cursor goes after the last character; for example, a box opened with 12.5 has its
        // cursor after the 5.
        input.setSelection(input.text.length)
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setView(input)
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.onInput(input.text.toString(), false) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onInput(input.text.toString(), true) }
            .show()
    }

    /**
     * Starts with an empty box.
     */
    @JvmStatic
    fun showInputDialog(context: Context?, title: String?, inputType: Int, cancelable: Boolean, listener: InputListener): AlertDialog? =
        showInputDialog(context, title, "", inputType, cancelable, listener)

    /**
     * The box is masked only if inputType asks for it; this differs from the overload above only
     * by its name.
     */
    @JvmStatic
    fun showPasswordDialog(context: Context?, title: String?, inputType: Int, cancelable: Boolean, listener: InputListener): AlertDialog? =
        showInputDialog(context, title, "", inputType, cancelable, listener)

    /**
     * A new batch for a goods: 批号, 出厂日期 and 保质期截止日期 (the given texts first); the end date
     * follows from the production date and shelfLife (days) when left empty. OK reports item
     * with the batch set, Cancel reports null.
     */
    @JvmStatic
    fun showBatchDialog(
        context: Context?, batchNo: String?, produceDate: String?, expiryDate: String?, title: String?,
        shelfLife: Any?, item: MutableMap<String, String>?, listener: MapListener
    ): AlertDialog? {
        // Three plain text boxes stacked vertically; the labels serve both as hints and as the
        // keys written into the result map.
        context ?: return null
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val labels = arrayOf("批号", "出厂日期", "保质期截止日期")
        val values = arrayOf(batchNo, produceDate, expiryDate)
        // values[index] lines up with labels, so the boxes read 批号, 出厂日期, 保质期截止日期 in that order;
        // null texts start empty.
        val inputs = labels.mapIndexed { index, label ->
            EditText(context).also {
                it.hint = label
                it.setText(values[index].orEmpty())
                layout.addView(it)
            }
        }
        return AlertDialog.Builder(context)
            .setTitle(if (title.isNullOrEmpty()) "新增批次" else title)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val result = HashMap<String, String>(item ?: emptyMap())
                // The copy of item, or an empty map when item is null, gets the three batch keys
                // overwritten with the typed texts, empty boxes included.
                labels.forEachIndexed { index, label -> result[label] = inputs[index].text.toString() }
                // Only the digits of shelfLife count: "180天" gives 180 and "1.5" gives 15, while
                // no digits, or a number beyond Int range, gives null and leaves the end date as
                // typed.
                val days = StringUtils.nullToEmpty(shelfLife).filter { it.isDigit() }.toIntOrNull()
                // A typed end date always wins; the computed date only fills an empty box.
                if (result["保质期截止日期"].isNullOrEmpty() && days != null) {
                    // An unparsable 出厂日期 throws inside runCatching and yields null, so the end
                    // date stays empty.
                    val start = runCatching { StringUtils.DATE_FORMAT.parse(result["出厂日期"].orEmpty()) }.getOrNull()
                    if (start != null) {
                        val calendar = Calendar.getInstance()
                        calendar.time = start
                        // Adds the days to the production day, rolling over months and years; for
                        // example, day 20 of a 30-day month plus 15 days lands on day 5 of the
                        // next month.
                        calendar.add(Calendar.DAY_OF_MONTH, days)
                        result["保质期截止日期"] = StringUtils.DATE_FORMAT.format(calendar.time)
                    }
                }
                // The result is reported even when all three boxes are empty.
                listener.onResult(result)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onResult(null) }
            .show()
    }

    /**
     * The same batch dialog under another name.
     */
    @JvmStatic
    fun showBatchInputDialog(
        context: Context?, batchNo: String?, produceDate: String?, expiryDate: String?, title: String?,
        shelfLife: Any?, item: MutableMap<String, String>?, listener: MapListener
    ): AlertDialog? = showBatchDialog(context, batchNo, produceDate, expiryDate, title, shelfLife, item, listener)

    /**
     * An overload of showInputDialog told apart by its parameter list; it opens the batch dialog,
     * not a single input box.
     */
    @JvmStatic
    fun showInputDialog(
        context: Context?, batchNo: String?, produceDate: String?, expiryDate: String?, title: String?,
        shelfLife: Any?, item: MutableMap<String, String>?, listener: MapListener
    ): AlertDialog? = showBatchDialog(context, batchNo, produceDate, expiryDate, title, shelfLife, item, listener)

    // ---- dates ----

    /**
     * A date picker; the picked day is reported. text is the day to start on when it is a
     * yyyy-MM-dd date (today otherwise), else the dialog's title.
     */
    @JvmStatic
    fun showDatePicker(context: Context?, text: String?, listener: DateListener): DatePickerDialog? {
        // Returns null for a null context; otherwise the dialog is shown before it is returned.
        context ?: return null
        val now = Calendar.getInstance()
        // A text that StringUtils.DATE_FORMAT can't parse throws inside runCatching and becomes
        // null, leaving the picker on today.
        val start = runCatching { StringUtils.DATE_FORMAT.parse(text.orEmpty()) }.getOrNull()
        if (start != null) now.time = start
        val dialog = DatePickerDialog(context, { _, year, month, day ->
            val picked = Calendar.getInstance()
            // DatePickerDialog months are zero-based like Calendar's, so they pass straight
            // through; the hour and minute stay those of the moment of picking.
            picked.set(year, month, day)
            listener.onDate(picked)
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
        // Only a non-empty text that is not a date becomes the title; for example, 交货日期 opens on
        // today with that title, while a null or empty text gives no title.
        if (start == null && !text.isNullOrEmpty()) dialog.setTitle(text)
        dialog.show()
        return dialog
    }

    /**
     * The same picker under another name.
     */
    @JvmStatic
    fun pickDate(context: Context?, text: String?, listener: DateListener): DatePickerDialog? = showDatePicker(context, text, listener)

    /** Two dates (start, then end), starting from the given yyyy-MM-dd texts. */
    @JvmStatic
    fun showCustomRange(context: Context?, start: String?, end: String?, listener: RangeListener) {
        // A null context opens nothing, and the listener is never called.
        context ?: return
        // pick opens one picker on the day in text (today if it can't be parsed) and passes the
        // picked day on as formatted text.
        fun pick(text: String?, title: String, then: (String) -> Unit) {
            val calendar = Calendar.getInstance()
            runCatching { StringUtils.DATE_FORMAT.parse(text.orEmpty()) }.getOrNull()?.let { calendar.time = it }
            val dialog = DatePickerDialog(context, { _, year, month, day ->
                val picked = Calendar.getInstance()
                picked.set(year, month, day)
                then(StringUtils.DATE_FORMAT.format(picked.time))
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            dialog.setTitle(title)
            dialog.show()
        }
        // The end picker opens only after a start day is set, so closing the first picker without
        // setting a day calls no listener; the two days are reported as picked, without
        // reordering.
        pick(start, "开始日期") { s -> pick(end, "结束日期") { e -> listener.onRange(s, e) } }
    }
}
