/*
 * Declares a bill controller that accepts items of any type.
 */
package app.bill

interface BillItemSourceB : BillController<Any>
