package app.order

open class ObjectConvert<V>(
    val key: String
) : ColumnValue<Any, V> {

    /**
     * By default the looked-up value passes through unchanged.
     */
    var transform: (V, DataSource<*>) -> V = IDENTITY as (V, DataSource<*>) -> V

    /**
     * The cast to V is unchecked, so a value of the wrong type fails later, where it is used.
     */
    override fun convert(dataSource: DataSource<*>): V =
        transform(dataSource.get(key) as V, dataSource)

    internal companion object {
        @Suppress("UNCHECKED_CAST")
        val IDENTITY: (Any, DataSource<*>) -> Any = IdentityTransform as (Any, DataSource<*>) -> Any
    }

    // A key with no value (DataSource.get gives null) passes through as null too.
    private object IdentityTransform : (Any?, DataSource<*>) -> Any? {
        override fun invoke(v: Any?, dataSource: DataSource<*>): Any? = v
    }
}
