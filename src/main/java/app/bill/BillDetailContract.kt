/*
 * A BillController bound to AmountCallback that declares no members of its own.
 */
package app.bill

interface BillDetailContract : BillController<AmountCallback> {
}
