/*
 * Evaluates the key as an arithmetic expression against the data source and passes the result
 * through transform. It rounds HALF_UP to the given scale and rejects values that are too long or
 * too large before returning them as a Double.
 */
package app.order

import java.math.RoundingMode

import app.util.checkDefaultNumberRange
import app.util.exceedsMaxDigits
import app.util.toBigDecimal

class DecimalExpression(key: String, private val scale: Int) : ObjectConvert<Double>(key) {
    override fun convert(dataSupply: DataSource<*>): Double {
        val number = ExpressionParser(key, dataSupply).evaluate()
        // Rounding happens after transform, so with scale 2 a transformed 3.14159 becomes 3.14.
        val bigDecimal = transform(number.toDouble(), dataSupply).toBigDecimal().setScale(scale, RoundingMode.HALF_UP)
        if (bigDecimal.exceedsMaxDigits())
            throw IllegalArgumentException("$key 录入数值+小数位超过系统允许最大位数")
        if (bigDecimal.checkDefaultNumberRange(null, false))
            throw IllegalArgumentException("$key 录入数值超过系统允许最大值")
        return bigDecimal.toDouble()
    }
}
