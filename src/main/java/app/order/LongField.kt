/*
 * Evaluates its key as an expression over the data source, converts the result to Long, then
 * applies transform.
 */
package app.order

class LongField(key: String) : ObjectConvert<Long>(key) {
    override fun convert(dataSupply: DataSource<out Any>): Long {
        val longValue = ExpressionParser(key, dataSupply).evaluate().toLong()
        return transform(longValue, dataSupply)
    }
}
