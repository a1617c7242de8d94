/*
 * Wraps a Bundle in a Binder so it can be passed as a binder object.
 */
package app.order

import android.os.Binder
import android.os.Bundle

class BundleBinder(val bundle: Bundle) : Binder()
