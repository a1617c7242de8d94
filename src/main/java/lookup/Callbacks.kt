package lookup

import android.content.Context
import app.order.createSearchCallback
import app.order.removeMapKeys
import loader.DataCallback

/**
 * The DataCallback factories and map helper of app.order (AppExtensionsKt) in the plain form
 * (context / map as first argument) the bill presenter calls them in.
 */
fun createSearchCallback(
    context: Context,
    onResult: (List<Map<String, String>>, Array<String>) -> Unit,
    onError: (String, Exception?) -> Unit
): DataCallback = context.createSearchCallback(onResult, onError)

fun createQueryCallback(context: Context, onResult: (List<Map<String, String>>, Array<String>) -> Unit): DataCallback =
    context.createSearchCallback(onResult)

fun <K, V> removeMapKeys(map: MutableMap<K, V>, keys: Array<K>): MutableMap<K, V> =
    map.removeMapKeys(keys)
