package app.util

import java.math.BigDecimal
import java.util.Locale
import java.util.regex.Pattern

/** Whole numbers of up to ten digits, optionally negative. */
@JvmField
val INTEGER_PATTERN: Pattern = Pattern.compile("^-?[0-9]{1,10}")

/** A Number's int value, a whole-number text parsed, anything else 0. */
fun Any?.toInt(): Int {
    if (this is Number) return this.toInt()
    if (this != null && INTEGER_PATTERN.matcher(this.toString()).matches()) {
        return this.toString().toIntOrNull() ?: 0
    }
    return 0
}

/** The value as BigDecimal; ZERO when it is not a number. */
fun Any?.toBigDecimal(): BigDecimal {
    if (this is BigDecimal) return this
    return runCatching { BigDecimal(this.toString()) }.getOrDefault(BigDecimal.ZERO)
}

/** True for true, "true", "是" and values whose int value is 1. */
fun Any?.toBoolean(): Boolean {
    if (this == null) return false
    if (this is Boolean) return this
    val text = this.toString()
    return text.lowercase(Locale.CHINA) == "true" || text == "是" || this.toInt() == 1
}
