package app.bill

/**
 * The result type produced by ExpressionVisitor.
 */
interface ExprResult : BaseUpdater
