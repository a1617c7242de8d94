/*
 * A stateless singleton that returns the value as a BigDecimal scaled to
 * StringUtils.MONEY_DECIMAL, kept as a BigDecimal and not a Double.
 */
package app.bill

import app.util.AppUtils
import app.util.StringUtils
import kotlin.jvm.internal.Lambda

internal object MoneyDecimalParser : Lambda<Any?>(2), Function2<Any?, Any, Any?> {
    override fun invoke(eventDate: Any?, value: Any): Any? = AppUtils.toScaledBigDecimal(value, StringUtils.MONEY_DECIMAL)
}
