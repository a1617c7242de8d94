/*
 * Names the master contract for BillItem with Any as its view type.
 */
package app.bill

interface BillMaster : BaseContract<BillItem, Any>
