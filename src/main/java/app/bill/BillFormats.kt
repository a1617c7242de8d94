package app.bill

import app.util.StringUtils
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The value at the amount scale as plain text, so two amounts compare as they are shown.
 */
fun Double.formatDecimal(): String =
    BigDecimal.valueOf(this).setScale(StringUtils.AMOUNT_SCALE, RoundingMode.HALF_UP).toPlainString()
