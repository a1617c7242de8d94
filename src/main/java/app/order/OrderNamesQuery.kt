/*
 * Reads the current user's order names with the SQL from the getorders string resource, inside a
 * transaction. Returns the first column of each row, in query order.
 */
package app.order

import android.database.sqlite.SQLiteOpenHelper
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import unnamed.columnNamesHandler
import unnamed.rows
import java.util.ArrayDeque
import java.util.Deque

/**
 * 订单名称查询
 */
class OrderNamesQuery(
    private val helper: SQLiteOpenHelper,
    private val dbHelper: OrdersDataBaseHelper
) {
    operator fun invoke(): Deque<String> =
        helper.writableDatabase.use { db ->
            db.enableWriteAheadLogging()
            db.beginTransaction()
            runCatching {
                val sql = OrdersDataBaseHelper.getContext(dbHelper)
                    .resources
                    .getString(R.string.getorders)
                // The user id is bound as a string argument to the query.
                val args = arrayOf(BaseApplication.getUserID().toString())
                val onColumnNames = columnNamesHandler()
                val lRet: Deque<String> = ArrayDeque()
                db.rawQuery(sql, args).use { cur ->
                    onColumnNames(cur.columnNames)
                    // An empty result skips the loop, so an empty deque is returned.
                    if (cur.moveToFirst()) {
                        for (r in cur.rows()) {
                            // A null name throws NullPointerException. runCatching captures it,
                            // and getOrThrow rethrows it after the database closes.
                            lRet.add(r.getString(0)!!)
                        }
                    }
                }
                lRet
            }.also {
                // 失败时同样结束事务，结果在关闭数据库后再抛出
                db.setTransactionSuccessful()
                db.endTransaction()
            }
        }.getOrThrow()
}
