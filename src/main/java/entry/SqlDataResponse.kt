package entry

/**
 * Answer of a numbered query (PostData.api, ZTlist.api, the offline database):
 * columns holds one entry per column, [name] or [name, sqlType]; data holds the rows, values as
 * strings in column order.
 */
data class SqlDataResponse(
    val columns: List<List<String>> = emptyList(),
    val data: List<List<String>> = emptyList()
) : BaseResponse() {

    /** The column names. */
    val keywords: Array<String>
        get() = columns.map { it.firstOrNull().orEmpty() }.toTypedArray()

    /** Number of rows. */
    val size: Int
        get() = data.size

    fun isEmpty(): Boolean = data.isEmpty()

    /** The rows made by the first toMapList; callers edit them in place and read them again. */
    @Transient
    private var rows: List<MutableMap<String, String>>? = null

    /** Each row as a map of column name to value, in column order (the same maps on every call). */
    fun toMapList(): List<MutableMap<String, String>> {
        rows?.let { return it }
        val names = keywords
        return data.map { row ->
            val map = LinkedHashMap<String, String>(names.size)
            names.forEachIndexed { index, name -> map[name] = row.getOrNull(index).orEmpty() }
            map
        }.also { rows = it }
    }

    /** Column name to its SQL type ("" when the server gave none). */
    fun getFieldMap(): Map<String, String> {
        return columns.associate { it.firstOrNull().orEmpty() to it.getOrNull(1).orEmpty() }
    }
}
