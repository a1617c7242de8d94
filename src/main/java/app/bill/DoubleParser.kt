/*
 * A stateless singleton: it scales the value to StringUtils.AMOUNT_DECIMAL and returns a Double,
 * touching no binding.
 */
package app.bill

import app.util.AppUtils
import app.util.StringUtils
import kotlin.jvm.internal.Lambda

internal object DoubleParser : Lambda<Any?>(2), Function2<Any?, Any, Any?> {
    override fun invoke(eventDate: Any?, value: Any): Any? = AppUtils.toScaledBigDecimal(value, StringUtils.AMOUNT_DECIMAL).toDouble()
}
