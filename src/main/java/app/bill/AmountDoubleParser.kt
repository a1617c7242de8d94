/*
 * Marks the binding changed with markChanged(2048), then scales the value to
 * StringUtils.AMOUNT_DECIMAL and returns it as a Double.
 */
package app.bill

import app.util.AppUtils
import app.util.StringUtils
import kotlin.jvm.internal.Lambda

internal class AmountDoubleParser(private val binding: ActivityBinding) : Lambda<Any?>(2), Function2<Any?, Any, Any?> {
    override fun invoke(eventDate: Any?, value: Any): Any? {
        binding.markChanged(2048)
        return AppUtils.toScaledBigDecimal(value, StringUtils.AMOUNT_DECIMAL).toDouble()
    }
}
