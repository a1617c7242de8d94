/*
 * Replaces the payment amount with 0.0 for return orders and passes it through otherwise.
 */
package app.order

/** describe: 替换值函数包装类（账户钱（支付金额）） */
class AmountGuard(private val orderSummary: OrderSummary) : Function2<Double, DataSource<*>, Double> {
    override fun invoke(value: Double, p2: DataSource<*>): Double{
        return if (orderSummary.isReturn) 0.0 else value
    }
}
