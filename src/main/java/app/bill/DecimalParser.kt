/*
 * Marks the binding changed with markChanged(2048), then converts the value with
 * AppUtils.toBigDecimal, applying no scale here.
 */
package app.bill

import app.util.AppUtils
import kotlin.jvm.internal.Lambda

internal class DecimalParser(private val binding: ActivityBinding) : Lambda<Any?>(2), Function2<Any?, Any, Any?> {
    override fun invoke(eventDate: Any?, value: Any): Any? {
        binding.markChanged(2048)
        return AppUtils.toBigDecimal(value)
    }
}
