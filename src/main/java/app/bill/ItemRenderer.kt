/*
 * Specializes BaseContract with BillItem and PageIndexed as type arguments.
 */
package app.bill

interface ItemRenderer : BaseContract<BillItem, PageIndexed>
