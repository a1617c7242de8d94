/*
 * Sets listId to minus the magnitude of groupId, in place, and returns the same item.
 */
package app.bill

/** 金额取负 */
internal object NegateAmount : (BillItem) -> BillItem {
    override fun invoke(p1: BillItem): BillItem {
        // For example, groupId 5 or -5 both give listId -5.
        p1.listId = Math.abs(p1.groupId) * -1
        return p1
    }
}
