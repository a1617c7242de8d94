/*
 * Returns the value as a BigDecimal at the scale fixed at construction, and marks no binding
 * changed.
 */
package app.bill

import app.util.AppUtils
import kotlin.jvm.internal.Lambda

internal class ScaleDecimalParser(private val scale: Int) : Lambda<Any?>(2), Function2<Any?, Any, Any?> {
    override fun invoke(eventDate: Any?, value: Any): Any? = AppUtils.toScaledBigDecimal(value, scale)
}
