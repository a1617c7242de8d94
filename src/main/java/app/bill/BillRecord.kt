/*
 * A marker type: BillRecord declares nothing beyond BaseUpdater.
 */
package app.bill

interface BillRecord : BaseUpdater {

}
