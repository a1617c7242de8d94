package app.bill

/**
 * Master form of the transfer bill with two lists (BillPresenter8, type 14).
 */
interface BillItemSource2 : BaseContract<BillItem, BillRecord>
