/*
 * Keeps the bill being edited as a draft in a per-book SQLite cache file, so it can be restored
 * later, and exposes each operation as a deferred FlowWarp. Most public calls first go through
 * initId, which reuses the known cacheId or saves the bundle's bill to get one. They then
 * concatMap into a step that opens the writable database, runs its work in a transaction and
 * closes the database. The cacheId field is the state all steps share: it ties the main row to its
 * goods rows through s_ID. Nothing touches the database until a returned flow is collected.
 */
package app.order

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Bundle
import app.bill.BillOrder
import app.bill.MapExprNode
import app.util.AppUtils
import app.util.StringUtils
import columnNamesLogger
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.BillAmounts
import flow.FlowWarp
import flow.SchedulerType
import java.io.File
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * 直接调用SqlCacheDataBaseHelper来操作生成的相关数据
 */
class SqlCacheDataBaseHelper(
	context: Context,
	dataBundle: Bundle,
	private val file: File = File(
		(context.getExternalFilesDir("") ?: context.filesDir),
		BaseApplication.getBookName() + "_cache.db"
	)
) : OrderDatabaseHelper(context, file.absolutePath, null, 4) {

	/**
	 * Defaults to 1 when the bundle has no ordertypeid; it is one of the filters getCacheDataId
	 * binds.
	 */
	private val orderTypeId = dataBundle.getInt("ordertypeid", 1)
	private val dataHolder = BillOrder(dataBundle)
	/**
	 * Null until a bill row exists; it is set from the bundle, by initId after the first save, or
	 * through sId.
	 */
	var cacheId : String? = null

	// Every block below closes the shared database when it ends (use), so they run one at a time.
	private object SchedulerType { val IO = kotlinx.coroutines.Dispatchers.IO.limitedParallelism(1) }

	init{
		// An empty cacheId in the bundle counts as none, so the first write creates a new row.
		dataBundle.getString("cacheId", "").also{
			if(it.isNotEmpty()) cacheId = it
		}
	}

	// region public FlowWarp调用

	/**
	 * 根据money类型，计算相关价格，返回 价格
	 */
	fun calculateInfo(money: Int): FlowWarp<BillAmounts>{
		// The money figure is bound as the second argument of the calculate query in
		// createCalculateInfoFlow.
		return initId().concatMap{createCalculateInfoFlow(money, it)}
	}

	fun dropCache(): FlowWarp<Unit>{
		return initId().concatMap(::createDropCacheFlow)
	}

	fun getCacheDataId(): FlowWarp<String>{
		return FlowWarp.defer {
			flow {
				withContext(SchedulerType.IO) {
					writableDatabase.use { db ->
						db.enableWriteAheadLogging()
						db.beginTransaction()
						val result = runCatching {
							val sql = context.getString(R.string.hasRows)
							// These four values bind in order to the query's placeholders; with no
							// cacheId an empty string is passed, and offline mode becomes "1",
							// otherwise "0".
							val args = arrayOf(
								BaseApplication.getUserID().toString(),
								orderTypeId.toString(),
								if (BaseApplication.isOffMode()) "1" else "0",
								cacheId ?: ""
							)
							val columnNamesCallback = columnNamesLogger()
							// No row (no other unsubmitted bill) gives null: the flow ends without a value.
							db.rawQuery(sql, args).use { cursor: Cursor ->
								columnNamesCallback(cursor.columnNames)
								if (cursor.moveToFirst()) {
									cursor.getString(0)
								} else null
							}
						}
						// 失败时也提交事务，再抛出异常
						db.setTransactionSuccessful()
						db.endTransaction()
						result.getOrThrow()
					}
				}?.let { emit(it) }
			}
		}
	}

	fun updateGoodsItem(map: MapExprNode, pos: String): FlowWarp<Long>{
		return initId().concatMap{createUpdateGoodsItemFlow(map, pos, it)}
	}

	fun <G> updateGoodsList(list: List<G>, pos: String): FlowWarp<Boolean> where G: MapExprNode{
		return initId().concatMap{createUpdateGoodsListFlow(pos, list, it)}
	}

	fun updateMainTable(): FlowWarp<String>{
		return initId().concatMap(::createUpdateMainTableFlow)
	}

	// region the forms the bill presenters call (draft restore after a crash)

	/** The cache id of this user's other unsubmitted bill of this order type. */
	fun crashedIds(): FlowWarp<String> = getCacheDataId()

	/** The cached bill with this cache id. */
	fun query(id: String): FlowWarp<Bundle> = getOrderBundle(id)

	/**
	 * Reads as an empty string while no id is set; writing it replaces the id every later flow
	 * uses.
	 */
	var sId: String
		get() = cacheId.orEmpty()
		set(value) { cacheId = value }

	/**
	 * Without a cacheId this first saves the bill to get one, then deletes that row.
	 */
	fun clear(): FlowWarp<Unit> = dropCache()

	/** Drops cached bill sId when all (the delete form of uploadOrder). */
	fun dropCache(orderId: String, sId: String, all: Boolean, remoteNo: String, uuid: String): FlowWarp<Boolean> =
		uploadOrder(orderId, sId, all, remoteNo, uuid)

	// endregion

	private fun initId(): FlowWarp<String> = cacheId?.let { FlowWarp.just(it) }?: let{
		// Deferred so the database work runs only when collected. cacheId is checked again inside
		// because another flow may have saved the bill after this one was built; since the IO
		// dispatcher runs one block at a time, the later flow then reuses that id instead of
		// saving a second row.
		FlowWarp.defer {
			flow {
				emit(withContext(SchedulerType.IO) {
					writableDatabase.use { db ->
						db.enableWriteAheadLogging()
						db.beginTransaction()
						val result = runCatching {
							if(null == cacheId){
								cacheId = saveOrder(dataHolder, db, null)
							}
							cacheId!!
						}
						db.setTransactionSuccessful()
						db.endTransaction()
						result.getOrThrow()
					}
				})
			}
		}
	}

	/**
	 * Rewrites the main row for this cacheId from the bundle data and emits whatever saveOrder
	 * returns.
	 */
	private fun createUpdateMainTableFlow(cacheId: String): FlowWarp<String> {
		return FlowWarp.defer{
			flow {
				emit(withContext(SchedulerType.IO) {
					writableDatabase.use { db ->
						db.enableWriteAheadLogging()
						db.beginTransaction()
						val result = runCatching {
							saveOrder(dataHolder, db, cacheId)
						}
						db.setTransactionSuccessful()
						db.endTransaction()
						result.getOrThrow()
					}
				})
			}
		}
	}

	/**
	 * Writes or deletes one goods row; the emitted Long is the row ID from replace, or the count
	 * of deleted rows.
	 */
	private fun createUpdateGoodsItemFlow(
		goods: MapExprNode,
		inOrOut: String,
		cacheId: String
	): FlowWarp<Long> = FlowWarp.defer {
		flow {
			emit(withContext(SchedulerType.IO) {
				writableDatabase.use { db ->
					db.enableWriteAheadLogging()
					db.beginTransaction()
					val result = runCatching {
						writeGoodsRow(db, goods, inOrOut, cacheId)
					}
					db.setTransactionSuccessful()
					db.endTransaction()
					result.getOrThrow()
				}
			})
		}
	}

	private fun <G: MapExprNode> createUpdateGoodsListFlow(
		inOrOut: String,
		goodsList: List<G>,
		cacheId: String
	): FlowWarp<Boolean> = FlowWarp.defer {
		flow {
			emit(withContext(SchedulerType.IO) {
				writableDatabase.use { db ->
					db.enableWriteAheadLogging()
					db.beginTransaction()
					val result = runCatching {
						// Clears every goods row of this bill and direction before the list is
						// written again, so items missing from the list are removed.
						db.delete(
							"orderGoodsList",
							"s_ID=? and outorin = ?",
							arrayOf(cacheId, inOrOut)
						)

						for (goods in goodsList) {
							writeGoodsRow(db, goods, inOrOut, cacheId)
						}

						true
					}
					// Unlike the other steps, a failure here rolls back, so the delete and the
					// inserts take effect together or not at all.
					if (result.isSuccess) db.setTransactionSuccessful()
					db.endTransaction()
					result.getOrThrow()
				}
			})
		}
	}

	private fun createDropCacheFlow(cacheId: String): FlowWarp<Unit> = FlowWarp.defer {
		flow {
			emit(withContext(SchedulerType.IO) {
				writableDatabase.use { db ->
					db.enableWriteAheadLogging()
					db.beginTransaction()
					val result = runCatching {
						deleteOrder(db, cacheId)
					}
					db.setTransactionSuccessful()
					db.endTransaction()
					result.getOrThrow()
				}
			})
		}
	}

	private fun createCalculateInfoFlow(money: Int, cacheId: String): FlowWarp<BillAmounts> {
		return FlowWarp.defer {
			flow {
				emit(withContext(SchedulerType.IO) {
					writableDatabase.use { db ->
						db.enableWriteAheadLogging()
						db.beginTransaction()
						val result = runCatching {
							// Saves the current bill first so the calculate query reads up-to-date
							// data.
							saveOrder(dataHolder, db, cacheId)

							val sql = context.getString(R.string.calculate)
							val args = arrayOf(cacheId, money.toString())
							val columnNamesCallback = columnNamesLogger()
							db.rawQuery(sql, args).use { cursor: Cursor ->
								columnNamesCallback(cursor.columnNames)
								// Columns 0 to 7 and 9 go through AppUtils.parse and column 8
								// through AppUtils.toI; with no row the result is
								// BillAmounts.EMPTY.
								if (cursor.moveToFirst()) {
									BillAmounts(
										AppUtils.parse(cursor.getString(0)),
										AppUtils.parse(cursor.getString(1)),
										AppUtils.parse(cursor.getString(2)),
										AppUtils.parse(cursor.getString(3)),
										AppUtils.parse(cursor.getString(4)),
										AppUtils.parse(cursor.getString(5)),
										AppUtils.parse(cursor.getString(6)),
										AppUtils.parse(cursor.getString(7)),
										AppUtils.toI(cursor.getString(8)),
										AppUtils.parse(cursor.getString(9))
									)
								} else {
									null
								}
							}?: BillAmounts.EMPTY
						}
						db.setTransactionSuccessful()
						db.endTransaction()
						result.getOrThrow()
					}
				})
			}
		}
	}

	private fun writeGoodsRow(database: SQLiteDatabase, goods: MapExprNode, inOrOut: String, cacheId: String): Long {
		val columnNames: Array<String>
		// indexID 为负数时表示删除对应的商品行
		columnNames = if (AppUtils.toI(goods["indexID"]) < 0) {
			// For example, indexID -7 deletes the row with g_ID 7 and returns the number of rows
			// deleted, 0 if there was none; nothing is written.
			return database.delete(
				"orderGoodsList",
				"g_ID = ?",
				arrayOf(Math.abs(AppUtils.toI(goods["indexID"])).toString())
			).toLong()
		} else {
			getColumnNames(database, "orderGoodsList")
		}
		val contentValues = ContentValues()
		// 跳过前两列
		for (columnName in columnNames.drop(2)) {
			contentValues.put(columnName, StringUtils.asString(goods[columnName]))
		}
		contentValues.put("g_ID", goods["indexID"]?.toString())
		contentValues.put("s_ID", cacheId)
		contentValues.put("outorin", inOrOut)
		val replace = database.replace("orderGoodsList", "g_ID", contentValues)
		// replace returns -1 on error, which is turned into an exception so the step fails.
		if (replace < 0) {
			throw SQLiteException()
		}
		// The item's indexID is overwritten with the returned row ID, so the caller's map sees it.
		goods["indexID"] = replace.toString()
		return replace
	}

}
