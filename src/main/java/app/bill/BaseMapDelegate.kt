/*
 * Wraps a caller-supplied string-keyed map and forwards every MutableMap operation straight to it,
 * while the FormBinder hooks readValue and writeValue convert stored values to the requested type.
 * A form write goes through setMapValue: it reads the old value as a typed value, asks
 * canSetValue, lets interceptValue transform the value, stores the result and then calls setValue.
 * Direct put and putAll skip those hooks. Parcelling writes only the map, and the Parcel
 * constructor reads it back into a fresh LinkedHashMap.
 */
package app.bill

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import app.order.SqlCacheDataBaseHelper
import app.util.AppUtils
import java.math.BigDecimal

/**
 * Mutable map over [data] that reads and writes bound form values and can be parcelled.
 */

 open class BaseMapDelegate(item: MutableMap<String, Any>) : FormBinder(), MutableMap<String, Any>, Parcelable {

    /**
     * Holds the same map object that was passed in, so changes made here are visible through the
     * caller's reference, and the reverse.
     */
    val data: MutableMap<String, Any> = item

    /**
     * Starts from an empty LinkedHashMap so the entries keep the order in which readMap delivers
     * them; this class's loader is used to rebuild the nested values.
     */
    constructor(source: Parcel) : this(LinkedHashMap()) {
        source.readMap(data, BaseMapDelegate::class.java.classLoader)
    }

    companion object {


        /**
         * Exposed as a static field because Android's Parcelable machinery looks up CREATOR by
         * name.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<BaseMapDelegate> {
            override fun createFromParcel(source: Parcel): BaseMapDelegate {
                return BaseMapDelegate(source)
            }

            override fun newArray(size: Int): Array<BaseMapDelegate?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The old value is read with the new value's runtime class, so it is converted the same way;
     * writing 2.0 over a stored "3" reports 3.0 as the old value. The old value is returned even
     * when canSetValue rejects the write, and in that case nothing is stored and setValue is not
     * called.
     */
    private fun <V : Any> setMapValue(key: String, value: V): V? {
        val oldValue = value::class.java.getMapValue(data, key)
        if (canSetValue(key, oldValue, value)) {
            val itemValue = interceptValue(key, oldValue, value)
            data[key] = itemValue as Any
            // Runs after the map already holds the intercepted value, so setValue sees the updated
            // state.
            setValue(key, oldValue, itemValue)
        }
        return oldValue as V?
    }

    open override val size: Int
        get() = data.size

    open override val keys: MutableSet<String>
        get() = data.keys

    open override fun containsKey(key: String): Boolean {
        return data.containsKey(key)
    }

    open override val entries: MutableSet<MutableMap.MutableEntry<String, Any>>
        get() = data.entries

    open override fun isEmpty(): Boolean {
        return data.isEmpty()
    }

    open override fun clear() {

        data.clear()
    }

    open override fun putAll(from: Map<out String, Any>) {

        data.putAll(from)
    }

    open override val values: MutableCollection<Any>
        get() = data.values

    open override fun remove(key: String): Any? {

        return data.remove(key)
    }

    open override fun containsValue(value: Any): Boolean {
        return data.containsValue(value)
    }

    open override operator fun get(key: String): Any? {

        return data[key]
    }

    /**
     * Stores the value without canSetValue, interceptValue or setValue; getMapValue relies on this
     * when it creates missing collections.
     */
    override fun put(key: String, value: Any): Any? {

        return data.put(key, value)
    }


    open override fun describeContents(): Int {

        return 0
    }

    open override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only data is written, so helper is null on any instance rebuilt through CREATOR.
        dest.writeMap(data);
    }

    /**
     * The view is ignored; the value always comes from data by name.
     */
    open override fun <V> readValue(cls: Class<V>, view: View?, name: String): V {
        return cls.getMapValue(data, name)
    }

    /**
     * The `by this` properties of the lines (BillItem's 数量, 单价 …) read through readValue, so a
     * server row's text "3" reads as 3.0 and a missing key as its type's empty value.
     */
    inline operator fun <reified V> getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): V =
        readValue(V::class.java, null, property.name)

    /**
     * The view is ignored, and every write goes through setMapValue's checks.
     */
    override fun <V : Any> writeValue(view: View?, name: String, v: V) {
        setMapValue(name, v)
    }

    var helper: SqlCacheDataBaseHelper? = null


    /**
     * Both the primitive and boxed forms of Int, Boolean, Double, Long and Float are matched. Long
     * goes through BigDecimal.toLong, which drops the fraction, so a value that converts to 2.7
     * reads as 2.
     */
    fun <V> Class<V>.getMapValue(map: Map<String, *>, name: String): V {
        val isInt = this == Int::class.javaObjectType || this == Int::class.java
        if (isInt) {
            return AppUtils.toInt(map[name]) as V
        }
        val isString = this == String::class.java
        // A missing key or a null value reads as "" rather than null.
        if (isString) {
            return (map[name]?.toString() ?: "") as V
        }
        val isBoolean = this == Boolean::class.javaObjectType || this == Boolean::class.java
        if (isBoolean) {
            return AppUtils.toBoolean(map[name]) as V
        }
        val isDouble = this == Double::class.javaObjectType || this == Double::class.java
        if (isDouble) {
            return AppUtils.toBigDecimal(map[name]).toDouble() as V
        }
        val isLong = this == Long::class.javaObjectType || this == Long::class.java
        if (isLong) {
            return AppUtils.toBigDecimal(map[name]).toLong() as V
        }

        val isFloat = this == Float::class.javaObjectType || this == Float::class.java
        if (isFloat) {
            return AppUtils.toBigDecimal(map[name]).toFloat() as V
        }
        // This is an exact class match, so BigDecimal subclasses fall through to the plain cast at
        // the end.
        if(BigDecimal::class.java == this){
            return  AppUtils.toBigDecimal(map[name]) as V
        }
        // Missing collections are created and stored under the key
        val isList = List::class.java.isAssignableFrom(this)
        // Any stored value that is not a List, and not only a missing one, is replaced by the new
        // list. Lists are tested before Sets and Maps.
        if (isList) {
            return (map[name] as? List<*> ?: run {
                val list = mutableListOf<Any>()
                put(name, list)
                list
            }) as V
        }
        val isSet = Set::class.java.isAssignableFrom(this)
        if (isSet) {
            return (map[name] as? Set<*> ?: run {
                val list = mutableSetOf<Any>()
                put(name, list)
                list
            }) as V
        }
        val isMap = Map::class.java.isAssignableFrom(this)
        if (isMap) {
            return (map[name] as? Map<*, *> ?: run {
                val newMap = hashMapOf<String, Any>()
                put(name, newMap)
                newMap
            }) as V
        }
        // For any other class the stored value is returned through an unchecked cast, so a type
        // mismatch only surfaces where the caller uses the value.
        return map[name] as V
    }

}
