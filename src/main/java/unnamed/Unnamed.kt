@file:JvmName("Unnamed")

package unnamed

import android.database.Cursor
import android.util.Log
import app.util.AppUtils
import app.util.StringUtils
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

// Small number, cursor and JSON helpers shared by the bill, order and print code.

/** The amount with the account's amount places, trailing zeros dropped. */
fun BigDecimal.format(): String = AppUtils.formatAmount(this, StringUtils.DEFAULT_SCALE, true)

/** The amount as text with the account's amount places. */
fun amount(value: BigDecimal): String = AppUtils.formatMoney(value)

fun BigDecimal.toMoneyString(): String = AppUtils.formatMoney(this)

/** Rounded half-up to the account's amount places. */
fun BigDecimal.roundMoney(): BigDecimal = setScale(StringUtils.DEFAULT_SCALE, RoundingMode.HALF_UP)

/** Rounded half-up to the account's amount places. */
fun Double.round(): BigDecimal = BigDecimal.valueOf(this).setScale(StringUtils.DEFAULT_SCALE, RoundingMode.HALF_UP)

/** The number without exponent and trailing zeros, e.g. 1.50 -> "1.5". */
fun Double.toDecimalString(): String = BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()

/** A handler that logs the column names of a query's result. */
fun cursorColumnNames(): (Array<String>) -> Unit = { names -> Log.d("SqlQuery", names.joinToString(",")) }

fun columnNamesHandler(): (Array<String>) -> Unit = cursorColumnNames()

/** The cursor once per row, moving it along (from the current row on). */
fun Cursor.rows(): Iterable<Cursor> = Iterable {
    object : Iterator<Cursor> {
        private var first = true
        override fun hasNext(): Boolean =
            if (first) position in 0 until count else position + 1 < count

        override fun next(): Cursor {
            if (first) first = false else moveToNext()
            return this@rows
        }
    }
}

/** The cursor once per row, from the current row on (callers moveToFirst() first). */
fun Cursor.cursorRows(): Iterable<Cursor> = rows()

fun JSONArray.toJsonObjects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun JSONObject.getStringOrDefault(key: String, default: String): String = if (isNull(key)) default else optString(key, default)

fun JSONObject.getStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

/** A saved filter value as text, default when absent. */
fun JSONObject.readString(key: String, default: String): String = getStringOrDefault(key, default)

/** A saved filter value, null when absent. */
fun JSONObject.optValue(key: String): Any? = if (isNull(key)) null else opt(key)

fun getInt(json: JSONObject, key: String): Int? = if (json.isNull(key)) null else json.optInt(key)

fun getIntOrDefault(json: JSONObject, key: String, default: Int): Int = if (json.isNull(key)) default else json.optInt(key, default)

fun getBoolean(json: JSONObject, key: String): Boolean? = if (json.isNull(key)) null else AppUtils.toBoolean(json.opt(key))

/** Plain lists of JSON arrays. */
object JsonArrays {
    @JvmStatic
    fun toList(array: JSONArray): List<Any?> = (0 until array.length()).map { array.opt(it) }

    @JvmStatic
    fun toListOfLists(array: JSONArray): List<Any?> = toList(array)

    @JvmStatic
    fun getString(array: JSONArray, index: Int): String = array.optString(index, "")

    @JvmStatic
    fun getLong(array: JSONArray, index: Int): Long = array.optLong(index, 0L)

    /** The object at index; fallback() when that entry is not an object. */
    @JvmStatic
    fun getObject(array: JSONArray, index: Int, fallback: () -> JSONObject): JSONObject =
        array.optJSONObject(index) ?: fallback()

    /** The array under key; fallback() when there is none. */
    @JvmStatic
    fun getArray(json: JSONObject, key: String, fallback: () -> JSONArray): JSONArray =
        json.optJSONArray(key) ?: fallback()

    @JvmStatic
    fun emptyArray(): JSONArray = JSONArray()

    @JvmStatic
    @JvmOverloads
    fun getInt(json: JSONObject, key: String, default: Int = 0): Int = if (json.isNull(key)) default else json.optInt(key, default)

    @JvmStatic
    fun getString(json: JSONObject, key: String, default: String): String = if (json.isNull(key)) default else json.optString(key, default)
}

/** Numbers as text with a number of places. */
object DecimalFormatter {
    /** With the account's amount places, trailing zeros dropped. */
    @JvmStatic
    fun format(value: Any?): String = AppUtils.formatAmount(value, StringUtils.DEFAULT_SCALE, true)

    /** With scale places, trailing zeros dropped. */
    @JvmStatic
    fun format(value: Any?, scale: Int): String = AppUtils.formatAmount(value, scale, true)

    /** With minFraction to maxFraction places, rounded by mode (half-up when null); no grouping. */
    @JvmStatic
    fun format(value: Any?, minFraction: Int, maxFraction: Int, mode: RoundingMode?): String {
        val format = DecimalFormat()
        format.isGroupingUsed = false
        format.minimumFractionDigits = minFraction
        format.maximumFractionDigits = maxFraction
        format.roundingMode = mode ?: RoundingMode.HALF_UP
        return format.format(AppUtils.toBigDecimal(value))
    }
}
