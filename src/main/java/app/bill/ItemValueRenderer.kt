/*
 * Specializes BaseContract with BillItem and Any as type arguments.
 */
package app.bill

interface ItemValueRenderer : BaseContract<BillItem, Any>
