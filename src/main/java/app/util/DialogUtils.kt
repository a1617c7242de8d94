package app.util

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * Toasts and alert dialogs shown by the screens.
 */
object DialogUtils {

    /** Shows message in an alert with an OK button; nothing when context is null. */
    @JvmStatic
    @JvmOverloads
    fun showMessage(context: Context?, message: String?, onOk: DialogInterface.OnClickListener? = null): AlertDialog? {
        context ?: return null
        return showAlertDialog(context, message, onOk)
    }

    @JvmStatic
    fun showMessage(context: Context?, @StringRes resId: Int): AlertDialog? {
        context ?: return null
        return showMessage(context, context.getString(resId))
    }

    /** Same alert as showMessage. */
    @JvmStatic
    @JvmOverloads
    fun showAlert(context: Context?, message: String?, onOk: DialogInterface.OnClickListener? = null): AlertDialog? {
        return showMessage(context, message, onOk)
    }

    /** Shows message with an OK button and returns the dialog. */
    @JvmStatic
    fun showAlertDialog(context: Context, message: String?, onOk: DialogInterface.OnClickListener?): AlertDialog {
        return AlertDialog.Builder(context)
            .setMessage(message.orEmpty())
            .setPositiveButton(android.R.string.ok, onOk)
            .show()
    }

    @JvmStatic
    fun showToast(context: Context?, message: String?) {
        context ?: return
        Toast.makeText(context, message.orEmpty(), Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(context: Context?, @StringRes resId: Int) {
        context ?: return
        showToast(context, context.getString(resId))
    }

    /** Shows the throwable's message (its class name when it has none). */
    @JvmStatic
    fun showError(context: Context?, throwable: Throwable) {
        throwable.printStackTrace()
        showMessage(context, throwable.message ?: throwable.javaClass.simpleName)
    }

    @JvmStatic
    fun showError(context: Context?, message: String?) {
        showMessage(context, message)
    }

    /** Asks the user to confirm message: OK runs onOk, Cancel runs onCancel. */
    @JvmStatic
    @JvmOverloads
    fun showConfirmDialog(
        context: Context,
        message: String?,
        onOk: DialogInterface.OnClickListener?,
        onCancel: DialogInterface.OnClickListener? = null,
        cancelable: Boolean = true
    ): AlertDialog {
        return AlertDialog.Builder(context)
            .setMessage(message.orEmpty())
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, onOk)
            .setNegativeButton(android.R.string.cancel, onCancel)
            .show()
    }

    /** Same dialog as showConfirmDialog. */
    @JvmStatic
    @JvmOverloads
    fun showConfirm(
        context: Context,
        message: String?,
        onOk: DialogInterface.OnClickListener?,
        onCancel: DialogInterface.OnClickListener? = null,
        cancelable: Boolean = true
    ): AlertDialog {
        return showConfirmDialog(context, message, onOk, onCancel, cancelable)
    }
}
