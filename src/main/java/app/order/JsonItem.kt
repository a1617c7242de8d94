package app.order

import android.os.Bundle
import app.bill.BillOrder

/**
 * One named section of the bill request JSON (a field, a record or an array of rows).
 */
abstract class JsonItem(val name: String, protected val dataBundle: Bundle) : JsonSection {
    protected val dataAccess: BillOrder by lazy { BillOrder(dataBundle) }
}
