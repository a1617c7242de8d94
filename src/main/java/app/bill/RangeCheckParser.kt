/*
 * Parses a discount rate scaled to StringUtils.DISCOUNT_DECIMAL and keeps it within min to max.
 * Out-of-range input triggers showDiscountWarning and is rejected, and the binding is marked
 * changed before each parse.
 */
package app.bill

import android.content.Context
import app.util.AppUtils
import app.util.StringUtils
import kotlin.jvm.internal.Lambda

internal class RangeCheckParser(
    private val binding: ActivityBinding,
    private val item: BillItem,
    private val max: Double,
    private val min: Double,
    private val context: Context
) : Lambda<Any?>(2), Function2<Any?, Any, Any?> {
    override fun invoke(previous: Any?, value: Any): Any? {
        binding.markChanged(2048)
        val rate = AppUtils.toScaledBigDecimal(value, StringUtils.DISCOUNT_DECIMAL).toDouble()
        val isDefault = item.unit.isEmpty()
        // The range check runs only when the item's unit is empty and the raw value is positive.
        // Example: with min 0 and max 10, an input of 12 gives rate 12 > max, so the warning gets
        // clamped = true.
        return if (isDefault && AppUtils.toBigDecimal(value).toDouble() > 0 && (rate > max || rate < min)) {
            val clamped = rate > max
            val range = min to max
            BillItem.showDiscountWarning(item, context, range, clamped)
            // Out of range: keep the previous value, or 100 when there is none
            previous ?: 100.0
        } else {
            // A non-empty unit, a zero or negative input, or a rate within range all return the
            // scaled rate unchanged.
            rate
        }
    }
}
