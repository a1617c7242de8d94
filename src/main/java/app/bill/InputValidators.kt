/*
 * Shared regexes built from AppUtils patterns, plus enabled and disabled NumberFilter instances.
 */
package app.bill

import app.util.AppUtils

val allowedFloatRegex = AppUtils.FLOAT_PATTERN.toRegex()
val allowedIntRegex = AppUtils.INT_PATTERN.toRegex()
val numberFilterEnabled = NumberFilter(true)
val numberFilterDisabled = NumberFilter(false)
