@file:JvmName("Util")

package util

import android.content.Context
import android.os.Bundle
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.StringUtils
import java.math.BigDecimal

// The app.util helpers under the package some screens import them from.

typealias Misc = app.util.Misc
typealias CommonData = app.util.CommonData
typealias UiUtils = app.util.DialogUtils

fun Any?.toIntOrDefault(default: Int): Int = AppUtils.toIntOrDefault(this, default)

fun showError(context: Context?, message: String?) {
    DialogUtils.showError(context, message)
}

fun parseDecimal(text: String?): BigDecimal = AppUtils.toBigDecimal(text)

fun isValidOrderType(orderTypeId: Int): Boolean = StringUtils.isValidOrderType(orderTypeId)

/** Null, blank text, an empty collection, map or array. */
fun Any?.isEmpty(): Boolean = if (this is CharSequence) isBlank() else StringUtils.isEmpty(this)

/** Bill title -> bill type id. */
fun getOrdersList(): Map<String, Int> = StringUtils.getOrdersList()

/** Beyond the range the server accepts (and, when showHint, tells the user). */
fun checkDefaultNumberRange(value: Any?, context: Context?, showHint: Boolean): Boolean =
    AppUtils.checkDefaultNumberRange(AppUtils.toBigDecimal(value), context, showHint)

/** Decimal places of report columns: quantities and amounts. */
object NumberScale {
    @JvmStatic val SCALE_DEFAULT: Int get() = StringUtils.qtyDecimals
    @JvmStatic val SCALE_DETAIL: Int get() = StringUtils.amountDecimals
}

/** Decimal places and image addresses used by the goods screens. */
object AppConfig {
    @JvmStatic val PRICE_SCALE: Int get() = StringUtils.priceDecimals
    @JvmStatic val QUANTITY_SCALE: Int get() = StringUtils.qtyDecimals
    @JvmStatic fun buildUrl(api: String, params: Any?): String = StringUtils.buildUrl(api, params)
}

/** The system options read with the bill settings, by name plus bill type id. */
object Settings {
    @JvmStatic fun getOptions(): Map<String, Double> = ConfigLoader.getValueCache()
}

object SpUtils {
    @JvmStatic
    fun <T> getPersonalBillSpValue(context: Context, orderTypeId: Int, key: String, default: T): T =
        app.util.PrefsHelper.getPersonalBillSpValue(context, orderTypeId, key, default)
}

object CollectionUtils {
    /** Bills chosen for import, handed to the bill screen. */
    @JvmStatic var transferBundle: Bundle? get() = app.util.CommonData.bundle; set(v) { app.util.CommonData.bundle = v }

    @JvmStatic fun isEmpty(value: Any?): Boolean = StringUtils.isEmpty(value)
}

object TypeUtils {
    @JvmStatic fun toInt(value: Any?): Int = AppUtils.toInt(value)
    @JvmStatic fun toBoolean(value: Any?): Boolean = AppUtils.toBoolean(value)
}

/** Number forms used by the report pages. */
object NumberUtils {
    @JvmStatic fun formatMoney(value: Any?): String = AppUtils.formatMoney(value)
    @JvmStatic fun formatWithScale(value: Any?, scale: Int): String = AppUtils.formatWithScale(value, scale)
    @JvmStatic fun format(value: Any?, scale: Int): String = AppUtils.formatWithScale(value, scale)
    @JvmStatic fun toBigDecimal(value: Any?): BigDecimal = AppUtils.toBigDecimal(value)
    @JvmStatic fun toInt(value: Any?): Int = AppUtils.toInt(value)
    @JvmStatic fun checkDefaultNumberRange(value: Any?, context: Context?, showHint: Boolean): Boolean =
        AppUtils.checkDefaultNumberRange(AppUtils.toBigDecimal(value), context, showHint)
}

/** Bill helpers used by the bill detail screen. */
object BillUtils {
    /** The bill handed to the screen opened next. */
    @JvmField var sharedBundle: Bundle? = null

    @JvmStatic fun nullToEmpty(value: Any?): String = StringUtils.nullToEmpty(value)
    @JvmStatic fun isEmpty(value: Any?): Boolean = StringUtils.isEmpty(value)

    /** Return bills (进货退货单, 销售退货单 and the branch returns). */
    @JvmStatic fun isReturnType(orderTypeId: Int): Boolean = intArrayOf(3, 4, 152, 153).contains(orderTypeId)

    /** Bills that carry a settlement (payment/receipt) with the partner. */
    @JvmStatic fun isSettleType(orderTypeId: Int): Boolean = intArrayOf(1, 4, 14, 0, 3).contains(orderTypeId)
}
