package app.bill

/**
 * Contract of a goods (detail) list of a bill, bound to a presenter of type P.
 */
interface BillController<P> : BillView3<BillItem, P> {
    fun isEditable(): Boolean

    fun hasChanges(): Boolean
}
