package app.order

/**
 * One detail row (a bill item or an account row) read by the column converters.
 */
class ItemRow(private val row: Map<*, *>?) : DataSource<Any> {
    override fun get(key: String): Any? = row?.get(key)
}
