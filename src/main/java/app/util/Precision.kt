package app.util

/** Decimal places of report quantities and amounts. */
object Precision {
    @JvmStatic val quantityScale: Int get() = StringUtils.qtyDecimals
    @JvmStatic val moneyScale: Int get() = StringUtils.amountDecimals
}

/** Decimal places under the names some reports use. */
object CurrencyFormats {
    @JvmStatic val QUANTITY: Int get() = StringUtils.qtyDecimals
}

object AppText {
    @JvmStatic val QUANTITY_SCALE: Int get() = StringUtils.qtyDecimals

    /** The text itself (titles built in code). */
    @JvmStatic fun getString(text: String): String = text
}

/** A Bundle handed from one screen to the next: the holder BluetoothMain reads (StringUtils.tempBundle). */
object BundleHolder {
    @JvmStatic var bundle: android.os.Bundle? by StringUtils::tempBundle
}

/** Toasts and messages under the name BillItem uses (DialogUtils). */
typealias MessageUtils = DialogUtils

/** Dialog helpers under the name some reports use (DialogUtils). */
object Utils {
    @JvmStatic fun showError(context: android.content.Context?, throwable: Throwable) = DialogUtils.showError(context, throwable)
    @JvmStatic fun showPrompt(context: android.content.Context?, message: String?) = DialogUtils.showMessage(context, message)
    @JvmStatic fun showChoiceDialog(
        context: android.content.Context?, items: Array<String>, checked: BooleanArray,
        listener: DialogUtils.MultiChoiceListener, cancelable: Boolean
    ) = DialogUtils.showMultiChoiceDialog(context, items, checked, listener, cancelable)
}
