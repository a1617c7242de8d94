/*
 * Names the BaseContract used for BillItem lines with BillUpdater.
 */
package app.bill

interface GoodsLineContract : BaseContract<BillItem,BillUpdater>
