/*
 * A BillController bound to ExprResult that declares no members.
 */
package app.bill

interface BillListContract : BillController<ExprResult> {


}
