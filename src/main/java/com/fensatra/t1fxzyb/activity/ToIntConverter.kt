/*
 * Function value that converts a string to an Int through AppUtils.toInt.
 */
package com.fensatra.t1fxzyb.activity

import app.util.AppUtils

internal val toIntConverter: (String) -> Int = { AppUtils.toInt(it) }
