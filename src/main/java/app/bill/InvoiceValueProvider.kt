/*
 * Answers field lookups: "invoice" is read from the binding, and any other field is read from the
 * item as a BigDecimal; the value is returned as the caller's T.
 */
package app.bill

import java.math.BigDecimal

class InvoiceValueProvider(
    private val binding: ActivityBinding,
    private val item: BillItem
) : BillValueLookup {
    override fun <T> lookup(field: String, rowIndex: Int): T {
        val value: Any? = if (field == "invoice") {
            binding.readValue(Any::class.java, null, field)
        } else {
            item.readValue(BigDecimal::class.java, null, field)
        }
        return value as T
    }
}
