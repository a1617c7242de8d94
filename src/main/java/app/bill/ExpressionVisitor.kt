/*
 * Binds BaseContract to bill items and the ExprResult callback.
 */
package app.bill

interface ExpressionVisitor : BaseContract<BillItem, ExprResult>
