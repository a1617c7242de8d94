package app.order

import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import android.util.SparseIntArray
import app.bill.BillItem
import app.bill.BillOrder
import com.fensatra.t1fxzyb.activity.BaseApplication
import flow.FlowWarp
import flow.SchedulerType
import java.io.File
import java.util.Date
import java.util.Deque
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * The local SQLite database: the account-set tables downloaded for offline work and the bills
 * saved on the device (orderMain, their goods rows in orderGoodsList, their account rows in
 * orderAccount) until they are uploaded.
 */
open class OrderDatabaseHelper(
    val context: Context,
    path: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, path, factory, version) {

    constructor(context: Context, databaseFile: File) : this(context, databaseFile.absolutePath, null, VERSION)

    val databaseFile: File
        get() = File(databaseName)

    /** Each caller closes (releases) the database it takes: one reference each, so one closing never cuts another's query. */
    override fun getWritableDatabase(): SQLiteDatabase = super.getWritableDatabase().also { it.acquireReference() }

    override fun onCreate(db: SQLiteDatabase) {
        execStatements(db, CREATE_TABLES)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        execStatements(db, CREATE_TABLES)
    }

    /** Runs func on the database, off the main thread. */
    fun <T> execute(func: (SQLiteDatabase) -> T): FlowWarp<T> = FlowWarp.defer {
        flow { emit(withContext(SchedulerType.IO) { writableDatabase.use { func(it) } }) }
    }

    /** The offline data has been downloaded into this file. */
    fun isDatabaseValid(): Boolean {
        if (!databaseFile.exists()) return false
        return readableDatabase.rawQuery(
            "select count(*) from sqlite_master where type = 'table' and name = ?", arrayOf("tablesinfo")
        ).use { it.moveToFirst() && it.getInt(0) > 0 }
    }

    /** Drops the downloaded tables; the bills saved on the device stay. */
    fun hasPendingOrders(): FlowWarp<Boolean> = FlowWarp.defer(DropDataTableProvider(this))

    /** Time of the last offline download. */
    fun getLastBillNo(): FlowWarp<String> = FlowWarp.defer(LastUpdateFlowFactory(this, this))

    /** Ids of the current user's bills not uploaded yet. */
    fun loadPendingOrders(): FlowWarp<Deque<String>> = FlowWarp.defer(OrderNamesProvider(this, this))

    /** Count of the current user's bills not uploaded yet, per order type. */
    fun countOrders(): FlowWarp<SparseIntArray?> = FlowWarp.defer(CountOrdersProvider(this, this))

    fun loadOrder(id: String): FlowWarp<Bundle> = getOrderBundle(id)

    /** The saved bill with this s_ID as the Bundle of a bill screen. */
    fun getOrderBundle(id: String): FlowWarp<Bundle> = FlowWarp.defer(DataByIdFlowFactory(this, this, id))

    /** Saves the bill of this Bundle; gives its s_ID. */
    fun importBundle(bundle: Bundle): FlowWarp<String> =
        FlowWarp.defer(BillDataProvider(this, this, BillOrder(bundle)))

    /**
     * Deletes the saved bill id (delete) or marks it uploaded as server bill orderId, number
     * remoteNo, UUID uuid.
     */
    fun uploadOrder(orderId: String, id: String, delete: Boolean, remoteNo: String?, uuid: String?): FlowWarp<Boolean> =
        FlowWarp.defer(DelTableDataProvider(this, id, delete, this, orderId, remoteNo.orEmpty(), uuid.orEmpty()))

    fun getColumnNames(db: SQLiteDatabase, table: String): Array<String> =
        db.rawQuery("select * from ${quote(table)} limit 0", null).use { it.columnNames }

    /**
     * Writes the bill's header into orderMain (a new row when id is null) and its account rows
     * into orderAccount; gives the row's s_ID.
     */
    fun saveOrder(bill: BillOrder, db: SQLiteDatabase, id: String?): String {
        val values = toContentValues(db, "orderMain", bill.bundle.keySet().associateWith { bill.bundle.get(it) })
        values.put("userid", BaseApplication.getUserID())
        values.put("offline", if (BaseApplication.isOffMode()) 1 else 0)
        values.put("submit", 0)
        if (!id.isNullOrEmpty()) values.put("s_ID", id)
        val sId = db.replace("orderMain", null, values)
        if (sId < 0) throw android.database.sqlite.SQLiteException("保存单据失败")
        db.delete("orderAccount", "s_ID = ?", arrayOf(sId.toString()))
        for (row in bill.accountList.orEmpty()) {
            val accountValues = toContentValues(db, "orderAccount", row)
            accountValues.put("s_ID", sId)
            db.insertOrThrow("orderAccount", null, accountValues)
        }
        return sId.toString()
    }

    fun deleteOrder(db: SQLiteDatabase, id: String) {
        for (table in arrayOf("orderGoodsList", "orderAccount", "orderMain")) {
            db.delete(table, "s_ID = ?", arrayOf(id))
        }
    }

    /** The goods rows of bill id in direction outorin, indexID holding each row's g_ID. */
    fun queryRowsWith(db: SQLiteDatabase, id: String, outorin: String): List<BillItem> =
        db.rawQuery("select * from orderGoodsList where s_ID = ? and outorin = ? order by g_ID", arrayOf(id, outorin))
            .use { cursor ->
                val rows = ArrayList<BillItem>()
                while (cursor.moveToNext()) {
                    val row = HashMap<String, Any>()
                    for (i in 0 until cursor.columnCount) {
                        when (cursor.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> {}
                            Cursor.FIELD_TYPE_INTEGER -> row[cursor.getColumnName(i)] = cursor.getLong(i).let {
                                if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it
                            }
                            else -> row[cursor.getColumnName(i)] = cursor.getString(i)
                        }
                    }
                    row["indexID"] = cursor.getString(cursor.getColumnIndexOrThrow("g_ID"))
                    rows.add(BillItem(row))
                }
                rows
            }

    private fun insertRows(db: SQLiteDatabase, rows: List<BillItem>, outorin: String, parentId: String) {
        for (row in rows) {
            val indexId = row["indexID"]?.toString()?.toLongOrNull() ?: 0L
            // A negative indexID marks a row deleted from the bill.
            if (indexId < 0) {
                db.delete("orderGoodsList", "g_ID = ?", arrayOf((-indexId).toString()))
                continue
            }
            val values = toContentValues(db, "orderGoodsList", row)
            values.remove("g_ID")
            if (indexId > 0) values.put("g_ID", indexId)
            values.put("s_ID", parentId)
            values.put("outorin", outorin)
            val gId = db.replace("orderGoodsList", null, values)
            if (gId < 0) throw android.database.sqlite.SQLiteException("保存商品明细失败")
            row["indexID"] = gId.toString()
        }
    }

    /** The plain values of map as a row of table, adding the columns the table lacks (names compared as SQLite does, ignoring case). */
    private fun toContentValues(db: SQLiteDatabase, table: String, map: Map<String, Any?>): ContentValues {
        val columns = getColumnNames(db, table).toCollection(java.util.TreeSet(String.CASE_INSENSITIVE_ORDER))
        val values = ContentValues()
        for ((key, value) in map) {
            val plain: Any = when (value) {
                is String, is Int, is Long, is Double, is Float, is Short -> value
                is Boolean -> if (value) 1 else 0
                is Number -> value.toString()
                is Date -> value.time
                else -> continue
            }
            if (key !in columns) {
                db.execSQL("alter table ${quote(table)} add column ${quote(key)}")
                columns.add(key)
            }
            // insert/replace write the names as given: one such as 此前应收/付 goes quoted
            val column = if (key.all { it.isLetterOrDigit() || it == '_' }) key else quote(key)
            when (plain) {
                is String -> values.put(column, plain)
                is Int -> values.put(column, plain)
                is Long -> values.put(column, plain)
                is Double -> values.put(column, plain)
                is Float -> values.put(column, plain)
                is Short -> values.put(column, plain)
            }
        }
        return values
    }

    companion object {
        const val VERSION = 4

        private val CREATE_TABLES = arrayOf(
            "create table if not exists orderMain (s_ID integer primary key autoincrement, userid integer, " +
                "ordertypeid integer, offline integer default 0, submit integer default 0, orderid, remoteNo text, UUID text)",
            "create table if not exists orderGoodsList (g_ID integer primary key autoincrement, s_ID integer, " +
                "outorin text, orderid, ListID integer, 商品ID integer, 单位ID integer, 仓库ID integer, 货位ID integer, " +
                "批号 text, 出厂日期 text, 保质期截止日期 text, 数量 real default 0, 单价 real default 0, " +
                "金额 real default 0, 折扣 real default 0, 折后单价 real default 0, 折后金额 real default 0, " +
                "税率 real default 0, 含税单价 real default 0, 含税金额 real default 0, 赠品 integer default 0, " +
                "成本价 real default 0, 成本金额 real default 0, 应计成本费用 real default 0, 运费税金 real default 0, 验货数量 real default 0, notes text, " +
                // the rest of the line (BillItem's columns), so a restored line is the line that was kept
                "名称 text, 商品编码 text, 规格 text, 型号 text, 条码 text, 产地 text, 成本算法 text, 保质期 text, 保质期单位 text, " +
                "单位名称 text, 换算率 real, 库存数量 real, 可用数量 real, 仓库名称 text, 特价 text, 批次 text, 备注1 text, 备注2 text, " +
                "备注3 text, 第二计量单位ID integer, 第二计量单位 text, 第二换算率 real, 第二计量数量 real, pos integer, 序列号 text, " +
                "List_ID integer, Bill_ID integer, 货位名称 text, 货位名称1 text, 货位ID1 integer, 批次单据编号_ID integer, " +
                "批次单据编号_Code text, 源单据编号 text, 序列号管理ID integer, inTray, outTray, 批号及保质期管理, 商品属性 integer, 批次赠送标识)",
            "create table if not exists orderAccount (a_ID integer primary key autoincrement, s_ID integer, orderId, " +
                "账户ID integer, 账户名称 text, 支付金额 real default 0)"
        )

        private fun quote(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

        /** Runs each statement of sql in turn. */
        @JvmStatic
        fun execStatements(db: SQLiteDatabase, sql: Array<String>) {
            for (statement in sql) db.execSQL(statement)
        }

        /**
         * The offline database chosen for this device (the current helper's file, else the first
         * downloaded {GUID} file as Login lists them), or null when there is none yet for userName
         * to log in with.
         */
        @JvmStatic
        fun findExistingDatabase(userName: String, resources: Resources): File? =
            (BaseApplication.getHelper()?.databaseFile?.takeIf { it.exists() } ?: BaseApplication.getApp()?.let(::downloadedDatabase))
                ?.takeIf { userName.isNotEmpty() }

        /** The first downloaded {GUID} database in the app's files, as Login lists them; null when none was downloaded. */
        @JvmStatic
        fun downloadedDatabase(context: Context): File? =
            (context.getExternalFilesDir("") ?: context.filesDir).listFiles()?.sortedBy { it.name }
                ?.firstOrNull { Regex("\\{[\\w|-]{36}\\}").containsMatchIn(it.name) && !it.name.contains("journal") }

        @JvmStatic
        fun getContext(helper: OrderDatabaseHelper): Context = helper.context

        @JvmStatic
        fun insertRowsWith(helper: OrderDatabaseHelper, db: SQLiteDatabase, rows: List<BillItem>?, outorin: String, parentId: String) =
            helper.insertRows(db, rows.orEmpty(), outorin, parentId)
    }
}

/** The helper under the name the saved-bill queries use. */
typealias OrdersDataBaseHelper = OrderDatabaseHelper
