@file:JvmName("Formats")

package app.util

import android.content.Context
import android.os.Bundle
import java.math.BigDecimal
import java.text.SimpleDateFormat

// Top-level forms of the AppUtils/StringUtils conversions and the decimal places, for Kotlin callers.

/** Decimal places (from the account's settings, see StringUtils.applyDecimals). */
val PRICE_SCALE: Int get() = StringUtils.priceDecimals
val QUANTITY_SCALE: Int get() = StringUtils.qtyDecimals
val NUMBER_SCALE: Int get() = StringUtils.qtyDecimals
val TAX_SCALE: Int get() = StringUtils.taxDecimals
val DISCOUNT_SCALE: Int get() = StringUtils.DISCOUNT_SCALE
val QUANTITY_FORMATTER: Int get() = StringUtils.qtyDecimals
val PRICE_FORMATTER: Int get() = StringUtils.priceDecimals
/** A number as typed: optional minus, digits, optional decimals. */
val NUMBER_PATTERN: java.util.regex.Pattern get() = AppUtils.DECIMAL_PATTERN
val DECIMAL_PATTERN: Int get() = StringUtils.qtyDecimals
val PRICE_PATTERN: Int get() = StringUtils.priceDecimals

/** yyyy-MM-dd. */
val DATE_FORMAT: SimpleDateFormat get() = StringUtils.DATE_FORMAT

/** A bundle handed from one screen to the next (the one CommonData holds, which the bill reads). */
var bundle: Bundle? get() = CommonData.bundle; set(v) { CommonData.bundle = v }

/** How a number is shown: quantities, amounts or unit prices. */
enum class FormatStyle { NUMERIC, CASH, PRICE }

enum class DecimalType { QUANTITY, PRICE, AMOUNT }

fun Any?.toFormatMask(style: FormatStyle): String = when (style) {
    FormatStyle.NUMERIC -> AppUtils.formatWithScale(this, StringUtils.qtyDecimals)
    FormatStyle.CASH -> AppUtils.formatMoney(this)
    FormatStyle.PRICE -> AppUtils.formatWithScale(this, StringUtils.priceDecimals)
}

fun Any?.formatDecimal(type: DecimalType): String = when (type) {
    DecimalType.QUANTITY -> AppUtils.formatWithScale(this, StringUtils.qtyDecimals)
    DecimalType.PRICE -> AppUtils.formatWithScale(this, StringUtils.priceDecimals)
    DecimalType.AMOUNT -> AppUtils.formatMoney(this)
}

fun Any?.formatMoney(): String = AppUtils.formatMoney(this)

@JvmName("formatMoneyOf")
fun formatMoney(value: Any?): String = AppUtils.formatMoney(value)

fun Any?.formatWithScale(scale: Int): String = AppUtils.formatWithScale(this, scale)

@JvmName("formatWithScaleOf")
fun formatWithScale(value: Any?, scale: Int): String = AppUtils.formatWithScale(value, scale)

fun Any?.formatNumber(scale: Int): String = AppUtils.formatWithScale(this, scale)

fun format(value: Any?, scale: Int): String = AppUtils.formatWithScale(value, scale)

/** The value with scale places, trailing zeros dropped. */
fun formatString(value: Any?, scale: Int): String = AppUtils.formatAmount(value, scale, true)

fun parse(value: Any?): BigDecimal = AppUtils.toBigDecimal(value)

fun join(vararg values: Any?): String = StringUtils.concat(*values)

fun Any?.intParse(): Int = AppUtils.toInt(this)

fun Any?.toIntValue(): Int = AppUtils.toInt(this)

fun Any?.truthy(): Boolean = AppUtils.toBoolean(this)

fun Any?.decimalParse(): BigDecimal = AppUtils.toBigDecimal(this)

fun isEmptyText(text: String?): Boolean = text.isNullOrEmpty()

/** Title -> module key of the bill types. */
fun permissionKeys(): Map<String, String> = StringUtils.getPermissionKeys()

fun Context.showToast(message: String?) = DialogUtils.showToast(this, message)

/** More digits than the server accepts. */
fun BigDecimal.exceedsMaxDigits(): Boolean = AppUtils.exceedsMaxDigits(this)

/** Beyond the range the server accepts (and, when showHint, tells the user). */
fun BigDecimal.checkDefaultNumberRange(context: Context?, showHint: Boolean): Boolean =
    AppUtils.checkDefaultNumberRange(this, context, showHint)

/** The current user's preference for one bill type. */
fun <T> getPersonalBillSpValue(context: Context, orderTypeId: Int, key: String, default: T): T =
    PrefsHelper.getPersonalBillSpValue(context, orderTypeId, key, default)
