package app.api

import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import com.fensatra.pro.R

/**
 * Offline price pick of one bill line (calls 94, 141, 186 served from the local database):
 * runs the R.string.bs94 query for the goods and unit of the price arguments and gives its first
 * row as column name to value (an empty map when the goods has no price row).
 *
 * The price arguments are positional as for call 94: index 1 is the goods id, index 3 the unit id.
 */
class ActivityBinding(private val resources: Resources) {

    /**
     * @param args the price arguments as strings
     * @param db the offline database
     * @param variant true for call 186; it reads the same query
     */
    @Suppress("UNUSED_PARAMETER")
    fun getPrice(args: Array<String>, db: SQLiteDatabase, variant: Boolean): Map<String, String> {
        val sql = resources.getString(R.string.bs94)
        val bind = arrayOf(args.getOrElse(1) { "" }, args.getOrElse(3) { "" })
        db.rawQuery(sql, bind).use { cursor ->
            val row = LinkedHashMap<String, String>()
            if (cursor.moveToFirst()) {
                cursor.columnNames.forEachIndexed { index, name -> row[name] = cursor.getString(index) ?: "" }
            }
            return row
        }
    }
}
