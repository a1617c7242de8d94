/*
 * Callback receiving a discount and two amount-permission flags.
 */
package app.bill

interface AmountCallback : BaseUpdater {
    fun setAmounts(discount: Double, isBillAmountPermitted: Boolean, isCostAmountPermitted: Boolean)
}
