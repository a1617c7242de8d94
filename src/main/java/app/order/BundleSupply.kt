package app.order

import android.os.Bundle

/**
 * The values of a Bundle read by key.
 */
class BundleSupply(bundle: Bundle) : DataSource<Any> by BundleDataSource(bundle)
