/*
 * Declares a type that extends BillView2 and adds nothing of its own.
 */
package app.bill

interface BillViewSource : BillView2 {
}
