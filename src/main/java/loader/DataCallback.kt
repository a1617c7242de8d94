package loader

/**
 * Receives the rows of a numbered server query run by a DataLoader.
 */
interface DataCallback {
    /**
     * @param data the rows, each a map of column name to value
     * @param fields the column names
     * @param isEmpty true when the query returned no rows
     */
    fun onDataLoaded(data: List<Map<String, String>>, fields: Array<String>, isEmpty: Boolean)

    fun onError(message: String?, cause: Exception?)

    /** Called before a request starts. */
    fun onLoadStart() {}

    /** Called after a request ends. */
    fun onLoadEnd() {}
}
