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

    /**
     * Each row as a map of column name to value, in column order. The same list every time, so rows
     * added to it stay (ConfigLoader.mergeResponses adds a second answer's rows so).
     */
    fun toMapList(): List<MutableMap<String, String>> = mapList ?: run {
        val names = keywords
        data.map { row ->
            val map = LinkedHashMap<String, String>(names.size)
            names.forEachIndexed { index, name -> map[name] = row.getOrNull(index).orEmpty() }
            map as MutableMap<String, String>
        }.toMutableList().also { mapList = it }
    }

    @Transient
    private var mapList: MutableList<MutableMap<String, String>>? = null

    /** Column name to its SQL type ("" when the server gave none). */
    fun getFieldMap(): Map<String, String> {
        return columns.associate { it.firstOrNull().orEmpty() to it.getOrNull(1).orEmpty() }
    }
}
