/*
 * Keeps bill fields in an Android Bundle, makes that Bundle parcelable, and routes field writes
 * through FormBinder's hooks. writeValue(view, …), addAfterValue and delegated properties read the
 * old value with the new value's class, ask canSetValue, let interceptValue transform the value,
 * store it, then call setValue. Reads convert the raw entry into the requested class and fill in
 * defaults. The typed writeValue(bundle, …) stores by runtime type without hooks.
 */
package app.bill

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View

import app.order.SqlCacheDataBaseHelper
import app.util.DATE_FORMAT
import app.util.ParcelableList
import app.util.ParcelableMap
import app.util.isEmptyText
import app.util.toBigDecimal
import app.util.toBoolean
import app.util.toInt


import entry.SetContainer

import java.io.Serializable
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID

import kotlin.reflect.KProperty

open class ParcelableBundle(private val baseBundle: Bundle) : FormBinder(), Parcelable {

    var listener: SqlCacheDataBaseHelper? = null
    /**
     * The old value is read before the check so that canSetValue and interceptValue both see it,
     * and setValue runs only after the store. A rejected value leaves the bundle unchanged, apart
     * from defaults that readValue may have written, such as an empty list, set or map or a random
     * UUID.
     */
    private fun <V : Any> updateValue(name: String, value: V) {
        val oldV = readValue(value.javaClass, baseBundle, name)
        if (canSetValue(name, oldV, value)) {
            val newV = interceptValue(name, oldV, value)
            writeValue(baseBundle, name, newV)
            setValue(name, oldV, newV)
        }
    }

    override fun describeContents(): Int {
        return baseBundle.describeContents()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeBundle(baseBundle)
    }

    override fun toString(): String {
        return baseBundle.toString()
    }

    /**
     * view is ignored: every field lives in baseBundle, whatever view it is bound to.
     */
    override fun <V : Any?> readValue(cls: Class<V>, view: View?, name: String): V {
        return readValue(cls, baseBundle, name)
    }

    /**
     * view is ignored here as well; the value passes through updateValue and its hooks instead of
     * going straight into the bundle.
     */
    override fun <V : Any> writeValue(view: View?, name: String, v: V) {
        updateValue(name, v)
    }

    // Missing lists, sets and maps are created empty and stored back into the bundle.
    fun <V : Any?> readValue(c: Class<V>, bundle: Bundle, name: String): V {
        // Numeric and Boolean types match in both boxed and primitive form, so Int::class.java and
        // Int::class.javaObjectType pick the same branch. Int, Boolean, Double, Float and
        // BigDecimal go through the app.util converters on the raw entry, while String and Long
        // use typed getters with empty and 0 defaults.
        val result: Any? = when (c) {
            Int::class.javaObjectType, Int::class.java -> {
                bundle[name].toInt()
            }
            String::class.java -> {
                bundle.getString(name, "")
            }
            Boolean::class.javaObjectType, Boolean::class.java -> {
                bundle[name].toBoolean()
            }
            Double::class.javaObjectType, Double::class.java -> {
                bundle[name].toBigDecimal().toDouble()
            }
            Long::class.javaObjectType, Long::class.java -> {
                bundle.getLong(name, 0L)
            }
            Float::class.javaObjectType, Float::class.java -> {
                bundle[name].toBigDecimal().toFloat()
            }
            BigDecimal::class.java -> {
                bundle[name].toBigDecimal()
            }
            // A Date is returned as is, a Long is read as milliseconds since the epoch, and a
            // String is parsed with DATE_FORMAT. An unparsable string, a missing entry or any
            // other type yields the current time, which is not stored.
            Date::class.java -> {
                val date = bundle[name]
                if (date is Date) {
                    date
                } else if (date is Long) {
                    Date(date)
                } else if (date is String) {
                    runCatching { DATE_FORMAT.parse(date) }.getOrDefault(Date())
                } else {
                    Date()
                }
            }
            // A missing or empty string gets a random UUID, written back as a string without
            // hooks, so later reads of the same name return that UUID.
            UUID::class.java -> {
                val string = bundle.getString(name, "")
                if (isEmptyText(string)) {
                    UUID.randomUUID().also { writeValue(bundle, name, it.toString()) }
                } else {
                    UUID.fromString(string)
                }
            }
            else -> when {
                // isAssignableFrom also routes a requested ArrayList or MutableList here. When the
                // wrapper is absent, an empty ArrayList, LinkedHashSet or LinkedHashMap is stored
                // without hooks.
                List::class.java.isAssignableFrom(c) -> {
                    bundle.getParcelable<ParcelableList<*>>(name)?.items
                            ?: ArrayList<Any?>().also { writeValue(bundle, name, it) }
                }
                Set::class.java.isAssignableFrom(c) -> {
                    bundle.getParcelable<SetContainer<*>>(name)?.set
                            ?: LinkedHashSet<Any?>().also { writeValue(bundle, name, it) }
                }
                Map::class.java.isAssignableFrom(c) -> {
                    bundle.getParcelable<ParcelableMap<*, *>>(name)?.items
                            ?: LinkedHashMap<Any?, Any?>().also { writeValue(bundle, name, it) }
                }
                else -> {
                    // Any other class gets the raw entry unconverted, or null if the name is
                    // absent.
                    bundle[name]
                }
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as V
    }

    /**
     * Stores by runtime type without hooks. The order of the branches matters: Bundle is checked
     * before Parcelable, and Set, List and Map before Parcelable and Serializable, so a collection
     * is wrapped in its container even if it is itself serializable.
     */
    fun <V : Any> writeValue(bundle: Bundle, name: String, value: V) {
        when (value) {
            is Int -> {
                bundle.putInt(name, value)
            }
            is String -> {
                bundle.putString(name, value)
            }
            is Boolean -> {
                bundle.putBoolean(name, value)
            }
            is Double -> {
                bundle.putDouble(name, value)
            }
            is Long -> {
                bundle.putLong(name, value)
            }
            is Float -> {
                bundle.putFloat(name, value)
            }
            is Set<*> -> {
                bundle.putParcelable(name, SetContainer(value))

            }
            is List<*> -> {
                bundle.putParcelable(name, ParcelableList(value))

            }
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                bundle.putParcelable(name, ParcelableMap(value as MutableMap<Any?, Any?>))

            }
            is Bundle -> {
                bundle.putBundle(name, value)
            }
            is UUID -> {
                bundle.putString(name, value.toString())
            }
            is BigDecimal -> {
                // toPlainString avoids exponent notation; for example, 1E+3 is stored as 1000.
                bundle.putString(name, value.toPlainString())
            }
            is IntArray -> {
                bundle.putIntArray(name, value)
            }
            is Parcelable -> {
                bundle.putParcelable(name, value)
            }
            is Serializable -> {
                bundle.putSerializable(name, value)
            }
            else -> {
                // Any type not listed, such as a plain non-serializable object, fails with
                // NotImplementedError instead of being dropped.
                throw NotImplementedError("不支持的类型" + value.javaClass + "值" + value);
            }
        }
    }

    companion object {
        /**
         * createFromParcel rebuilds only the Bundle; hooks registered on the sending instance are
         * not in the parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelableBundle> = object : Parcelable.Creator<ParcelableBundle> {
            override fun createFromParcel(source: Parcel): ParcelableBundle {
                return ParcelableBundle(source);
            }

            override fun newArray(size: Int): Array<ParcelableBundle?> {
                return arrayOfNulls(size);
            }
        }
    }

    // The hooks of a field under the names the presenters use for them.
    fun <V> listen(name: String, after: (V, V) -> Unit): ParcelableBundle = apply { addAfter(name, after) }

    fun <V> setTransformer(name: String, intercept: (V, V) -> V): ParcelableBundle = apply { addIntercept(name, intercept) }

    /**
     * Only values that pass check are stored.
     */
    fun <V> addValidator(name: String, check: (V) -> Boolean): ParcelableBundle =
        apply { regBeforeJudge<V>(name) { _, value -> check(value) } }

    /** The two-value form (old value, new value) of addValidator. */
    fun <V> addValidator(name: String, check: (V, V) -> Boolean): ParcelableBundle =
        apply { regBeforeJudge<V>(name, check) }

    fun <V> addListener(name: String, after: (V, V) -> Unit): ParcelableBundle = listen(name, after)

    fun hasListener(key: String): Boolean = hasAfterHooks(key)

    /**
     * Stores a field value through the hooks (its after-hooks run).
     */
    fun <V : Any> addAfterValue(name: String, value: V) = writeValue(null, name, value)

    fun removeListener(key: String) = clearAfter(key)

    /** Puts the key's change check back to the plain one (any different value is a change). */
    fun resetValue(key: String) {
        regBeforeJudge<Any?>(key) { old, new -> old != new }
    }

    /**
     * Drops every hook and bound view, when the screen goes away.
     */
    fun release() = clearAll()

    /**
     * The delegate that holds field key (its hooks are registered on it): every field of the bill
     * is held by the bill itself.
     */
    fun getDefaults(key: String): ValueDelegate = this

    /**
     * Like getDefaults, both defaults and register return this bill, typed as ValueDelegate or
     * DataDelegate.
     */
    fun defaults(key: String): ValueDelegate = this

    fun register(key: String): DataDelegate = this

    /**
     * Property-delegate operators for "by bundle": a property is stored in the bundle under its
     * own name, read with the class of its type.
     */
    inline operator fun <reified V> Bundle.getValue(thisRef: Any?, property: KProperty<*>): V =
        readValue(V::class.java, this, property.name)

    /**
     * Routes delegated-property writes to setValueByProperty, which subclasses may override.
     */
    operator fun <V : Any> Bundle.setValue(thisRef: Any?, property: KProperty<*>, value: V) =
        setValueByProperty(this, thisRef, property, value)

    /**
     * The receiver bundle and thisRef are not used: the value goes to baseBundle under the
     * property name through updateValue and its hooks.
     */
    protected open fun <V : Any> setValueByProperty(bundle: Bundle, o: Any?, property: KProperty<*>, value: V) {
        updateValue(property.name, value)
    }

    /**
     * Reads the Bundle with this class's loader so that parcelables inside it can be resolved; a
     * null bundle makes !! throw.
     */
    constructor(parcel: Parcel) : this(parcel.readBundle(ParcelableBundle::class.java.classLoader)!!)

}
