package app.bill

import android.os.Bundle

/**
 * A bill as the presenters, screens and Java callers create it from its bundle of fields: the same
 * bill as [BillOrder].
 */
open class Bill(bundle: Bundle) : BillOrder(bundle)
