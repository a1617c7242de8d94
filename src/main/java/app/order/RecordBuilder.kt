/*
 * Builds one flat JSON array of column values for a named JSON item. Callers first register
 * converters through the add methods and their aliases; each call appends one column, so call
 * order is column order. buildValues then runs every converter against a BundleDataSource over
 * dataBundle and appends each result. writeTo stores that array under name, so buildValues must
 * run first for the array to hold anything.
 */
package app.order

import android.os.Bundle
import app.util.AppUtils
import app.util.StringUtils
import org.json.JSONArray
import org.json.JSONObject

class RecordBuilder(
    name: String,
    dataBundle: Bundle
) : JsonItem(name, dataBundle) {

    /**
     * This array is never cleared, so each buildValues call appends another full set of columns.
     * writeTo puts this same array object into the target.
     */
    private val json = JSONArray()
    /**
     * A converter's position in this list is its column's index in json.
     */
    val converters = ArrayList<ColumnValue<Any, Any?>>()

    override fun writeTo(jsonObject: JSONObject) {
        jsonObject.put(name, json)
    }

    fun addInt(
        key: String,
        trans: (Int, DataSource<*>) -> Int = ObjectConvert.IDENTITY as (Int, DataSource<*>) -> Int
    ) {
        // An id column (商品ID, partnerid …): the value itself; flags go through IntField (addFlag).
        val converter = IntegerKeyValue(key)
        // Replaces the identity transform. The IDENTITY cast compiles as unchecked and works at
        // run time because the type parameters are erased.
        converter.transform = trans
        converters.add(converter)
    }

    fun <V> addValue(
        value: V,
        trans: (V, DataSource<*>) -> V = ObjectConvert.IDENTITY as (V, DataSource<*>) -> V
    ) {
        // Takes the value itself rather than a bundle key.
        val converter = ValueExpression(value)
        converter.transform = trans
        converters.add(converter)
    }

    fun addDouble(
        key: String,
        scale: Int = StringUtils.DEFAULT_SCALE,
        trans: (Double, DataSource<*>) -> Double = ObjectConvert.IDENTITY as (Double, DataSource<*>) -> Double
    ) {
        // The scale is passed to DecimalExpression. If the result is still a Number, buildValues
        // turns it into a plain string.
        val converter = DecimalExpression(key, scale)
        converter.transform = trans
        converters.add(converter)
    }

    fun addInteger(
        key: String,
        trans: (Int, DataSource<*>) -> Int = ObjectConvert.IDENTITY as (Int, DataSource<*>) -> Int
    ) {
        // Same converter type as addInt, so both produce the same kind of column.
        val converter = IntegerKeyValue(key)
        converter.transform = trans
        converters.add(converter)
    }

    fun addLong(
        key: String,
        trans: (Long, DataSource<*>) -> Long = ObjectConvert.IDENTITY as (Long, DataSource<*>) -> Long
    ) {
        val converter = LongField(key)
        converter.transform = trans
        converters.add(converter)
    }

    fun addObject(
        key: String,
        trans: (Any, DataSource<*>) -> Any
    ) {
        // addObject has no default transform; the one-argument overload below passes IDENTITY.
        val converter = ObjectConvert<Any>(key)
        converter.transform = trans
        converters.add(converter)
    }

    fun addString(
        key: String,
        trans: (String, DataSource<*>) -> String = ObjectConvert.IDENTITY as (String, DataSource<*>) -> String
    ) {
        val converter = TextField(key)
        converter.transform = trans
        converters.add(converter)
    }

    fun buildValues() {
        // A fresh data source over the current bundle is made for each build.
        val dataSource = BundleDataSource<Any>(dataBundle)
        for (converter in converters) {
            var colObj = converter.convert(dataSource)
            // Numbers are written as plain decimal strings
            if (colObj is Number) {
                colObj = AppUtils.toBigDecimal(colObj).toPlainString()
            }
            json.put(colObj)
        }
    }

    // The same columns under the other names the request classes use.
    fun addObject(key: String) = addObject(key, ObjectConvert.IDENTITY)

    fun <V> addAny(value: V) = addValue(value)

    fun <V> addField(value: V) = addValue(value)

    fun <V> constant(value: V) = addValue(value)

    fun <V> value(
        value: V,
        trans: (V, DataSource<*>) -> V = ObjectConvert.IDENTITY as (V, DataSource<*>) -> V
    ) = addValue(value, trans)

    fun text(
        key: String,
        trans: (String, DataSource<*>) -> String = ObjectConvert.IDENTITY as (String, DataSource<*>) -> String
    ) = addString(key, trans)

    fun string(key: String) = addString(key)

    fun integer(
        key: String,
        trans: (Int, DataSource<*>) -> Int = ObjectConvert.IDENTITY as (Int, DataSource<*>) -> Int
    ) = addInteger(key, trans)

    fun ref(key: String) = addInteger(key)

    fun addRef(key: String) = addInteger(key)

    fun addReference(key: String) = addInteger(key)

    fun decimal(
        key: String,
        scale: Int = StringUtils.DEFAULT_SCALE,
        trans: (Double, DataSource<*>) -> Double = ObjectConvert.IDENTITY as (Double, DataSource<*>) -> Double
    ) = addDouble(key, scale, trans)

    fun addNumber(key: String, scale: Int = StringUtils.DEFAULT_SCALE) = addDouble(key, scale)

    fun addFormatted(key: String, scale: Int = StringUtils.DEFAULT_SCALE) = addDouble(key, scale)

    /** A true/false column written as 1/0. */
    fun addFlag(key: String) {
        // No transform is set here, unlike the other add methods.
        converters.add(IntField(key))
    }

    fun addBoolean(key: String) = addFlag(key)
}
