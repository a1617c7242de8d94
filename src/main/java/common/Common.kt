@file:JvmName("Common")

package common

import app.util.BuildFlags
import loader.DataCallback

// The app.util helpers under the package the goods screens import them from.

typealias CommonData = app.util.CommonData
typealias UiUtils = app.util.DialogUtils

/** Pinyin initials of a typed name, for the shorthand code (app.util.PinyinUtil). */
typealias InputHelper = app.util.PinyinUtil

/** Edition of the app. */
object Platform {
    /** The full edition (cost fields, warehouse bills). */
    @JvmStatic val isFull: Boolean get() = BuildFlags.isFullEdition
}

/** A DataCallback that hands the rows and column names to onData. */
fun <T : Map<String, String>> dataCallback(onData: (List<T>, Array<String>) -> Unit): DataCallback =
    resultCallback(onData) { _, _ -> }

/** A DataCallback that hands the rows to onData and a failure's message to onError. */
@Suppress("UNCHECKED_CAST")
fun <T : Map<String, String>> resultCallback(
    onData: (List<T>, Array<String>) -> Unit,
    onError: (String, Exception?) -> Unit
): DataCallback {
    val fail = onError
    return object : DataCallback {
        override fun onDataLoaded(data: List<Map<String, String>>, fields: Array<String>, isEmpty: Boolean) {
            onData(data as List<T>, fields)
        }

        override fun onError(message: String, cause: Exception?) {
            fail(message, cause)
        }
    }
}
