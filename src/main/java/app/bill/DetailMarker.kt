/*
 * A BillController over Any, with no members of its own.
 */
package app.bill

interface DetailMarker : BillController<Any>
