/*
 * Evaluates key as an expression over the data source, converts it to Int, then applies transform.
 */
package app.order

class IntegerKeyValue(key: String) : ObjectConvert<Int>(key) {
    override fun convert(dataSupply: DataSource<*>): Int {
        return transform(
            ExpressionParser(key, dataSupply).evaluate().toInt(),
            dataSupply
        ) as Int
    }
}
