package app.order

/**
 * Wraps a fixed value, runs it through transform on each convert and uses no key.
 */
class ValueExpression<V>(private val value: V) : ObjectConvert<V>("") {
    override fun convert(dataSupply: DataSource<*>): V {
        return transform(value, dataSupply)
    }
}
