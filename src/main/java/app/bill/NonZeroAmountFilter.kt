/*
 * Keeps items whose groupId is non-zero, whether positive or negative.
 */
package app.bill

internal object NonZeroAmountFilter : kotlin.jvm.functions.Function1<BillItem, Boolean> {
    override fun invoke(p1: BillItem): Boolean = p1.groupId != 0
}
