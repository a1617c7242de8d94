/*
 * Fixes BillController to BillObserver under one name and adds no members.
 */
package app.bill

interface BillFragmentContract : BillController<BillObserver> {

}
