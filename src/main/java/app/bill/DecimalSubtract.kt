/*
 * Returns p1 minus p2; folding with it deducts each element from the initial value.
 */
package app.bill

import java.math.BigDecimal

/** BigDecimal 减法累加 */
internal object DecimalSubtract : kotlin.jvm.functions.Function2<BigDecimal, BigDecimal, BigDecimal> {
    override fun invoke(p1: BigDecimal, p2: BigDecimal): BigDecimal = p1.subtract(p2)
}
