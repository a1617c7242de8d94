package app.bill

/**
 * Logical and of two booleans, usable as a fold or reduce step.
 */
internal object BillCalcAndFold : kotlin.jvm.functions.Function2<Boolean, Boolean, Boolean> {
    override fun invoke(p1: Boolean, p2: Boolean): Boolean = p1 && p2
}
