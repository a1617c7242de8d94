@file:JvmName("Decimals")

package app.extension

import app.util.AppUtils
import java.math.BigDecimal

/** The value as BigDecimal, ZERO when it is not a number. */
fun Any?.toDecimal(): BigDecimal = AppUtils.toBigDecimal(this)
