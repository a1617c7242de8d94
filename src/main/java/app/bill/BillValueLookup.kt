/*
 * Looks up typed values by key and order; lookupPair pairs them unresolved.
 */
package app.bill

interface BillValueLookup {
    fun <T> lookup(key: String, orderId: Int): T
    fun lookupPair(key: String, orderId: Int): Pair<String, Int> {
        return key to orderId
    }
}
