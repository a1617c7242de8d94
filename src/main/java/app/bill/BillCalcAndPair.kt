/*
 * Does the same and-combination as BillCalcAndFold, as a separate Function2 object.
 */
package app.bill

/** 布尔与 */
internal object BillCalcAndPair : kotlin.jvm.functions.Function2<Boolean, Boolean, Boolean> {
    override fun invoke(p1: Boolean, p2: Boolean): Boolean = p1 && p2
}
