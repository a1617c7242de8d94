@file:JvmName("RootFunctions")

import app.util.AppUtils
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode

// Top-level helpers some bill and print files import from the root package.

/** Numbers as text with a number of places (unnamed.DecimalFormatter). */
typealias DecimalFormatter = unnamed.DecimalFormatter

/** The amount with the account's amount places. */
fun Any?.formatMoney(): String = AppUtils.formatMoney(this)

/** The number with scale places, trailing zeros dropped. */
fun Any?.formatDecimal(scale: Int): String = AppUtils.formatAmount(this, scale, true)

/** The number with scale places, trailing zeros dropped. */
fun Any?.formatScaled(scale: Int): String = AppUtils.formatAmount(this, scale, true)

/** The number rounded half-up to scale places, as plain text (like JavaScript's toFixed). */
fun Any?.toFixed(scale: Int): String = AppUtils.toScaledBigDecimal(this, scale).toPlainString()

/** The number rounded half-up to scale places. */
fun roundTo(value: Double, scale: Int): Double = BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toDouble()

/** The elements of a JSON array. */
fun toObjectList(array: JSONArray): List<Any?> = (0 until array.length()).map { array.opt(it) }

/** The objects of a JSON array. */
fun JSONArray.toList(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** A handler that logs the column names of a query's result. */
fun columnNamesLogger(): (Array<String>) -> Unit = unnamed.cursorColumnNames()

fun JSONObject.getIntOrElse(key: String, default: Int): Int = if (isNull(key)) default else optInt(key, default)

/** The int under key (required: a missing key throws). */
fun JSONObject.getIntValue(key: String): Int = getInt(key)

/** The boolean under key (required: a missing key throws). */
fun JSONObject.getBooleanValue(key: String): Boolean = getBoolean(key)

fun JSONObject.getStringOrElse(key: String, default: String): String = if (isNull(key)) default else optString(key, default)
