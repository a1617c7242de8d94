package app.util

import android.content.Context
import java.math.BigDecimal

/**
 * Null-tolerant number parsing and formatting used by the bill presenters and goods lists
 * (the same rules as AppUtils).
 */
object Misc {

    /** The value's int value (a whole-number text parsed), else 0. */
    @JvmStatic
    fun parseInt(value: Any?): Int = AppUtils.toInt(value)

    @JvmStatic
    fun parseIntOrDefault(value: Any?, default: Int): Int = AppUtils.toIntOrDefault(value, default)

    @JvmStatic
    fun toInt(value: Any?): Int = AppUtils.toInt(value)

    @JvmStatic
    fun toBoolean(value: Any?): Boolean = AppUtils.toBoolean(value)

    @JvmStatic
    fun parseBoolean(value: Any?): Boolean = AppUtils.toBoolean(value)

    /** The value as BigDecimal, ZERO when it is not a number. */
    @JvmStatic
    fun parse(value: Any?): BigDecimal = AppUtils.toBigDecimal(value)

    /** The value as BigDecimal rounded half-up to scale places. */
    @JvmStatic
    fun parse(value: Any?, scale: Int): BigDecimal = AppUtils.toScaledBigDecimal(value, scale)

    @JvmStatic
    fun toDecimal(value: Any?): BigDecimal = AppUtils.toBigDecimal(value)

    @JvmStatic
    fun toBigDecimal(value: Any?): BigDecimal = AppUtils.toBigDecimal(value)

    /** The value with the account's amount places, trailing zeros dropped. */
    @JvmStatic
    fun formatString(value: Any?): String = AppUtils.formatAmount(value, StringUtils.DEFAULT_SCALE, true)

    /** The value with scale places, trailing zeros dropped. */
    @JvmStatic
    fun formatString(value: Any?, scale: Int): String = AppUtils.formatAmount(value, scale, true)

    /** The value with scale places; isSummary false pads to two places, true drops trailing zeros. */
    @JvmStatic
    fun formatString(value: Any?, scale: Int, isSummary: Boolean): String = AppUtils.formatAmount(value, scale, isSummary)

    @JvmStatic
    fun formatWithScale(value: Any?, scale: Int): String = AppUtils.formatWithScale(value, scale)

    @JvmStatic
    fun formatMoney(value: Any?): String = AppUtils.formatMoney(value)

    /** True (and, when showHint, tells the user) when value is beyond what the server accepts. */
    @JvmStatic
    fun isOverLimit(value: BigDecimal, context: Context?, showHint: Boolean): Boolean =
        AppUtils.checkDefaultNumberRange(value, context, showHint)
}
