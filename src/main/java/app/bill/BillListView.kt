/*
 * Declares no members; fixes BillController's type argument to BillRecord.
 */
package app.bill

interface BillListView : BillController<BillRecord>
