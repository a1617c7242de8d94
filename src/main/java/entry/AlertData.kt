/*
 * Holds an alert row whose COLUMN3 carries a JSON array of AlertItem, which parseItems unpacks
 * into items.
 */
package entry

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

data class AlertData(
    val COLUMN1: String = "",
    val COLUMN2: Int = 0,
    val COLUMN3: String = "",
    val COLUMN4: Int = 0,
    val items: MutableList<AlertItem> = mutableListOf()
) {
    fun parseItems() {
        if (COLUMN3.isNotEmpty()) {
            // Any parse failure is swallowed and leaves items unchanged; each call appends again,
            // so repeated calls duplicate entries.
            kotlin.runCatching {
                val alertItems: List<AlertItem> = Gson().fromJson(COLUMN3, object : TypeToken<List<AlertItem>>() {}.type)
                items.addAll(alertItems)
            }
        }
    }
}
