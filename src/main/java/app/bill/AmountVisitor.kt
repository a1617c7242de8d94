/*
 * Binds BaseContract to bill items and the AmountCallback callback.
 */
package app.bill

interface AmountVisitor : BaseContract<BillItem, AmountCallback>
