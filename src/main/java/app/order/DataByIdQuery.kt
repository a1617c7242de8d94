/*
 * Loads one order by id into a Bundle inside a single transaction on the writable database, which
 * use closes afterwards. The first row of the main-data query is copied column by column: integers
 * go in as Int or Long, and everything else goes in as a string. That Bundle is then given to a
 * BillOrder. Its two item lists come from queryRowsWith with the flags "0" and "1". Its account
 * list comes from a second query, as maps from column name to value.
 */
package app.order

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import app.bill.BillOrder
import com.google.common.base.Strings
import com.fensatra.pro.R
import unnamed.cursorColumnNames
import unnamed.cursorRows

internal fun dataByIdQuery(
    helper: SQLiteOpenHelper,
    orderHelper: OrdersDataBaseHelper,
    id: String,
): Bundle =
    helper.writableDatabase.use { db ->
        db.run {
            enableWriteAheadLogging()
            beginTransaction()
            // runCatching holds any failure so the transaction is ended before getOrThrow rethrows
            // it.
            runCatching {
                Bundle().apply {
                    val mainDataSql = orderHelper.context.getString(R.string.getmaindatabyid)
                    val onColumnNames: (Array<String>) -> Unit = cursorColumnNames()

                    rawQuery(
                        mainDataSql,
                        arrayOf(id),
                    ).use {
                        onColumnNames(it.columnNames)

                        // Only the first row is read, and with no rows the Bundle gets no
                        // main-data keys.
                        if (it.moveToFirst()) {
                            for (column in 0 until it.columnCount) {
                                // A NULL column reports FIELD_TYPE_NULL, so it takes the else
                                // branch and is stored as an empty string.
                                val value = Strings.nullToEmpty(it.getString(column))

                                when (it.getType(column)) {
                                    Cursor.FIELD_TYPE_INTEGER -> {
                                        // For example, "42" is put as Int 42, and "3000000000"
                                        // exceeds Int.MAX_VALUE and is put as Long. Text that does
                                        // not parse gives null and is put as Int 0.
                                        val number = value.toLongOrNull()

                                        // Values outside the Int range are kept as Long
                                        if ((number ?: 0L) !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())
                                            // number is non-null here, because a null maps to 0 and
                                            // fails the check above.
                                            putLong(it.getColumnName(column), number!!)
                                        else
                                            putInt(it.getColumnName(column), number?.toInt() ?: 0)
                                    }

                                    else -> putString(
                                        it.getColumnName(column),
                                        value,
                                    )
                                }
                            }
                        }
                    }

                    // The outer apply still returns the Bundle, so this BillOrder is not the
                    // function's result.
                    BillOrder(this).apply {
                        println(orderdatetime2)

                        // Both item lists are read through the same open db and so share this
                        // transaction.
                        list1 = orderHelper.queryRowsWith(db, id, "0")

                        list2 = orderHelper.queryRowsWith(
                            db,
                            id,
                            "1",
                        )

                        val accountSql = orderHelper.context.getString(R.string.getAccountDataById)
                        val onAccountColumnNames: (Array<String>) -> Unit = cursorColumnNames()

                        accountList = rawQuery(
                            accountSql,
                            arrayOf(id),
                        ).use {
                            onAccountColumnNames(it.columnNames)

                            // With no account rows the let yields null, and the elvis below
                            // substitutes an empty ArrayList.
                            it.takeIf(Cursor::moveToFirst)?.let {
                                // Each row becomes a map from column name to its value, with nulls
                                // turned into empty strings.
                                it.cursorRows().map { row ->
                                    row.columnNames.withIndex().associate {
                                        it.value to Strings.nullToEmpty(
                                            row.getString(it.index),
                                        )
                                    }
                                }
                            }
                        } ?: ArrayList()
                    }
                }
            }.also {
                // The transaction is committed whether or not the query succeeded
                setTransactionSuccessful()
                endTransaction()
            }.getOrThrow()
        }
    }
