/*
 * Declares no members; fixes BillController's type argument to BillUpdater.
 */
package app.bill

interface BillFormContract : BillController<BillUpdater>
