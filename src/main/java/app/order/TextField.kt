package app.order

/**
 * Text column: the value under key as text ("" when absent), then transform.
 */
class TextField(key: String) : ObjectConvert<String>(key) {
    override fun convert(dataSource: DataSource<*>): String =
        transform(dataSource[key]?.toString() ?: "", dataSource)
}
