package billcore

import android.content.Context
import app.order.createSearchCallback
import loader.DataCallback

/**
 * A DataCallback that hands the rows and column names of a result to onResult; an empty result or
 * an error is shown as a toast.
 */
fun Context.listCallback(onResult: (List<Map<String, String>>, Array<String>) -> Unit): DataCallback =
    createSearchCallback(onResult)
