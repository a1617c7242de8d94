/*
 * Looks up prices through ActivityBinding inside one database transaction and wraps the price map
 * in a success response. Any failure is held until the transaction ends and is then rethrown.
 */
package app.api

import android.database.sqlite.SQLiteOpenHelper
import entry.SqlDataResponse

class GoodsPriceQuery(
    private val helper: SQLiteOpenHelper,
    private val repository: OfflineRepository,
    private val callNo: Int,
    private val args: Array<Any>
) {
    fun run(): SqlDataResponse {
        return helper.writableDatabase.let { db ->
            db.enableWriteAheadLogging()
            // Write-ahead logging is enabled first because Android cannot switch to it while a
            // transaction is open.
            db.beginTransaction()
            val result = runCatching {
                val pricePick = ActivityBinding(repository.resources)
                // For callNo 141 the lookup runs twice on string copies of args, first without
                // index 5 and then without index 4. With args a0..a6, the calls get a0–a4,a6 and
                // a0–a3,a5,a6. Fewer than six args makes removeAt throw.
                val price = if (callNo == 141) {
                    val cost = pricePick.getPrice(
                        args.map { it.toString() }.toMutableList().apply { removeAt(5) }.toTypedArray(),
                        db,
                        false
                    ).toMutableMap()
                    // prices of the second argument set are added under keys suffixed with "_1"
                    pricePick.getPrice(
                        args.map { it.toString() }.toMutableList().apply { removeAt(4) }.toTypedArray(),
                        db,
                        false
                    ).forEach {
                        cost["${it.key}_1"] = it.value
                    }
                    cost
                } else {
                    pricePick.getPrice(
                        args.map { it.toString() }.toTypedArray(),
                        db,
                        callNo == 186
                    )
                }
                // Each key becomes its own one-item list, and all values form one list in the same
                // order, so {a=1, b=2} gives [[a],[b]] and [[1,2]].
                val res = SqlDataResponse(price.keys.map { listOf(it) }, listOf(price.values.toList()))
                res.success = 1
                res.isSuccess = 1
                res
            }
            // the transaction is marked successful whether or not the query failed
            db.setTransactionSuccessful()
            db.endTransaction()
            result.getOrThrow()
        }
    }
}
