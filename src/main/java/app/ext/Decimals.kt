@file:JvmName("Decimals")

package app.ext

import app.util.AppUtils
import java.math.BigDecimal

/** The value as BigDecimal, ZERO when it is not a number. */
fun Any?.toBigDecimalOrDefault(): BigDecimal = AppUtils.toBigDecimal(this)

/** The value as BigDecimal, ZERO when it is not a number. */
fun Any?.toDecimal(): BigDecimal = AppUtils.toBigDecimal(this)
