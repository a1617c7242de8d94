package app.bill

/**
 * Marker interface that adds no members to BaseUpdater.
 */
interface BillObserver : BaseUpdater {
    /**
     * Sets the handler of the bill's computed total (total, whether it was computed).
     */
    fun setPriceCallback(priceListener: (Double, Boolean) -> Unit)

    /**
     * Prints the bill.
     */
    fun print()
}
