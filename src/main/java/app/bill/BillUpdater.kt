/*
 * Joins BillView2 and BaseUpdater and adds a refresh taking a count and two flags.
 */
package app.bill

interface BillUpdater:BillView2, BaseUpdater {
    fun refresh(count:Double,json:Boolean,checkNegative:Boolean)
}
