package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * String helpers, the date formats and the decimal places of the account set.
 */
object StringUtils {

    /** Date of a bill: yyyy-MM-dd. */
    @JvmField
    val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    /** Date and time: yyyy-MM-dd HH:mm:ss. */
    @JvmField
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    @JvmField
    val DATE_TIME_FORMAT = dateFormat

    /** Decimal places of quantities, prices, amounts, costs, tax rates and totals (ConfigLoader reads them from the server). */
    @JvmField var qtyDecimals = 2
    @JvmField var priceDecimals = 2
    @JvmField var amountDecimals = 2
    @JvmField var costDecimals = 2
    @JvmField var taxDecimals = 2
    @JvmField var totalDecimals = 2

    /** "" for null, else the value's text. */
    @JvmStatic
    fun nullToEmpty(value: Any?): String = value?.toString() ?: ""

    /** The texts of all values one after another (null gives nothing; arrays and lists are spread). */
    @JvmStatic
    fun concat(vararg values: Any?): String {
        val builder = StringBuilder()
        values.forEach { appendFlat(builder, it) }
        return builder.toString()
    }

    /** Same as concat. */
    @JvmStatic
    fun join(vararg values: Any?): String = concat(*values)

    private fun appendFlat(builder: StringBuilder, value: Any?) {
        when (value) {
            null -> {}
            is Array<*> -> value.forEach { appendFlat(builder, it) }
            is Iterable<*> -> value.forEach { appendFlat(builder, it) }
            else -> builder.append(value)
        }
    }

    /** prefix + text + suffix, e.g. likeWrap('%', "abc", '%') = "%abc%" for SQL LIKE. */
    @JvmStatic
    fun likeWrap(prefix: Char, text: String?, suffix: Char): String = "$prefix${text.orEmpty()}$suffix"

    /** True for null, empty text, an empty collection, map or array. */
    @JvmStatic
    fun isEmpty(value: Any?): Boolean = when (value) {
        null -> true
        is CharSequence -> value.isEmpty()
        is Collection<*> -> value.isEmpty()
        is Map<*, *> -> value.isEmpty()
        is Array<*> -> value.isEmpty()
        else -> false
    }

    @JvmStatic
    fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()

    /**
     * The body of a numbered query (PostData.api): the values from index start on, joined by ','.
     * Arrays (and lists) are spread into their elements; numbers stay bare; null is null; a
     * Boolean is 1 or 0; a Date is quoted as 'yyyy-MM-dd HH:mm:ss'; anything else is quoted with
     * single quotes, a quote inside doubled. buildArgs(0, [1, "a'b", null, true]) = 1,'a''b',null,1
     */
    @JvmStatic
    fun buildArgs(start: Int, args: Array<Any?>): String {
        val values = ArrayList<Any?>()
        for (index in start until args.size) flatten(values, args[index])
        return values.joinToString(",") { formatArg(it) }
    }

    private fun flatten(out: MutableList<Any?>, value: Any?) {
        when (value) {
            is Array<*> -> value.forEach { flatten(out, it) }
            is Iterable<*> -> value.forEach { flatten(out, it) }
            is IntArray -> value.forEach { out.add(it) }
            is LongArray -> value.forEach { out.add(it) }
            is DoubleArray -> value.forEach { out.add(it) }
            else -> out.add(value)
        }
    }

    private fun formatArg(value: Any?): String = when (value) {
        null -> "null"
        is Number -> value.toString()
        is Boolean -> if (value) "1" else "0"
        is Date -> "'" + synchronized(dateFormat) { dateFormat.format(value) } + "'"
        else -> "'" + value.toString().replace("'", "''") + "'"
    }
}
