/*
 * Declares BaseContract specialised to BillItem and BillObserver, with no added members.
 */
package app.bill

interface BillMapper : BaseContract<BillItem, BillObserver>
