package app.order

/**
 * One column of a request record: reads its value from a row source.
 */
interface ColumnValue<in K, out V> {
    fun convert(dataSource: DataSource<*>): V
}
