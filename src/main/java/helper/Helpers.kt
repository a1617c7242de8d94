package helper

import android.content.Context
import android.os.Bundle
import app.order.createSearchCallback
import app.order.remove
import loader.DataCallback
import java.math.BigDecimal

/**
 * Helpers of the bill presenter, over the ones of app.order (AppExtensionsKt).
 */
fun Context.createQueryCallback(onResult: (List<Map<String, String>>, Array<String>) -> Unit): DataCallback =
    createSearchCallback(onResult)

/**
 * A (rounded) money value as the cash amount.
 */
fun toCashAmount(value: Any?): BigDecimal = app.order.toBigDecimal(value)

object OrderInfoHelper {
    fun removeBundleKeys(bundle: Bundle, keys: Array<String>) {
        bundle.remove(keys)
    }
}
