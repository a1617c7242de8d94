/*
 * Fixes BaseContract to BillItem and BillViewSource and adds no members.
 */
package app.bill

interface BillListView2 : BaseContract<BillItem,BillViewSource>{

}
