/*
 * Static Java-callable entry points that pass each value to the matching AppUtils conversion.
 */
package app.util

/** Null-tolerant conversions (the AppUtils rules). */
object ConvertUtils {
    @JvmStatic fun toInt(value: Any?): Int = AppUtils.toInt(value)
    @JvmStatic fun toBoolean(value: Any?): Boolean = AppUtils.toBoolean(value)
    @JvmStatic fun toDouble(value: Any?): Double = AppUtils.toDouble(value)
}
