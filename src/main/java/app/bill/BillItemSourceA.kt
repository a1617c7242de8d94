/*
 * Declares a bill controller specialised to PageIndexed items.
 */
package app.bill

interface BillItemSourceA : BillController<PageIndexed>
