/*
 * Predicate that passes bill entries whose groupId is zero or more.
 */
package app.bill

internal object GroupIdNonNegative : (BillEntry) -> Boolean {
    override fun invoke(it: BillEntry): Boolean {
        return it.groupId >= 0
    }
}
