@file:JvmName("Decimals")

package extensions

import app.util.AppUtils
import java.math.BigDecimal

/** The value as BigDecimal, ZERO when it is not a number. */
fun Any?.toBigDecimal(): BigDecimal = AppUtils.toBigDecimal(this)
