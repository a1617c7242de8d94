/*
 * Adapts an Android Bundle to DataSource, casting each key's value unchecked to V.
 */
package app.order

import android.os.Bundle

internal class BundleDataSource<V : Any>(private val bundle: Bundle) : DataSource<V> {
    override fun get(key: String): V? {
        @Suppress("UNCHECKED_CAST")
        return bundle[key] as V?
    }
}
