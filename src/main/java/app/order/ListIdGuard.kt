/*
 * Replaces the ListID with -1 for return orders and passes it through otherwise.
 */
package app.order

/** describe: 替换值函数包装类（ListID） */
class ListIdGuard(private val orderSummary: OrderSummary) : Function2<Int, DataSource<*>, Int> {
    override fun invoke(value: Int, p2: DataSource<*>): Int {
        return if (orderSummary.isReturn) -1 else value
    }
}
