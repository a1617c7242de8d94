/*
 * Downloads server table data into a temporary copy of the app's order database and, when the
 * queue of tables is done, copies that file over the live database. start copies the live file
 * into the cache directory, then nextTask takes each (interface id, table name) pair in turn;
 * requestCurrentTask drops the table, or, for ids in bulkTableIds, reads its newest editTime so
 * only newer rows are fetched. fetchPages asks for pages of up to 100000 rows, handleResponse
 * writes them from an inline response or from a zipped JSON download read by RowReader, and
 * onPageDone moves to the next page or table. Every path ends in finish, which either writes
 * tablesinfo and the indexes and swaps the database in, or reports the message while the temp
 * database and queue stay in place for a later start to resume from. All SQL text goes through one
 * static StringBuilder, so each builder clears it and its text must be taken before the next
 * builder runs.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.MyService;

import common.Pair2;

import entry.BaseResponse;
import entry.SqlDataResponse;

import okhttp3.ResponseBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

import app.api.FormRequestBody;
import app.api.LoaderFactory;

import app.order.OrderDatabaseHelper;

import loader.DataLoader;


import flow.FlowWarp;

import kotlinx.coroutines.Job;
import scheduler.SchedulerProvider;

/**
 * 负责下载接口数据并写入本地数据库的同步流程。
 */
public class DataSyncManager {

    /**
     * Interface ids synced incrementally by editTime, with REPLACE and IsDel deletes, instead of
     * being dropped and refilled; requestCurrentTask looks them up with Arrays.binarySearch, so
     * the array must stay sorted ascending.
     */
    private static final int[] bulkTableIds = new int[]{
            5000, 5003, 5004, 5005, 5007, 5008,
            5009, 5018, 5019, 5020, 5023, 5024,
            5025, 5026, 5029, 5030, 5031, 5032,
            5033, 5034, 5035, 5036, 5040, 5041};;

    private final DataLoader apiService;
    private final MyService service;

    /**
     * Helper over the temporary cache copy, set by copyToTempDb and set back to null by
     * onFinished; start and finish both branch on whether it is null.
     */
    private OrderDatabaseHelper database;
    /**
     * Tables still to sync, each holding the interface id as first and the table name as second;
     * nextTask polls from the front.
     */
    private Deque<Pair2<Integer, String, String>> pendingTasks;
    private Pair2<Integer, String, String> currentTask;

    private Job subscription;
    /**
     * Set by start and cleared by stopRunning; nextTask, fetchPages and fail test it so a stop
     * ends the chain at the next step.
     */
    private volatile boolean running = false;
    /**
     * One-based page sent with each request; insertRows can set it to 0 because onPageDone
     * increments it before fetching again.
     */
    private int pageNo = 1;
    /**
     * Zero-based position of currentTask in the queue, passed to the listener; onDatabaseReady
     * sets -1 so the first nextTask makes it 0.
     */
    private int taskIndex = 0;
    /**
     * Newest editTime already stored for the current table, sent so only newer rows come back; 0
     * means every row is requested.
     */
    private long lastEditTime = 0;
    /**
     * True when currentTask's id is in bulkTableIds; selects REPLACE over INSERT, key detection in
     * sqlType, and IsDel deletes.
     */
    private boolean incremental = false;
    private long startTime = 0;

    /**
     * Primary-key columns of the current table: reset to null per table, then filled by sqlType or
     * by the table switch in createTable.
     */
    private String[] keyColumns;

    private ProgressListener listener;
    /**
     * Static, so it is shared by every instance and every builder method; each builder clears it
     * first.
     */
    private static final StringBuilder sql = new StringBuilder();

    public interface ProgressListener {
        /**
         * isEnd marks the end of a table or of the run, num is the task index or the queue size,
         * msg is the text to show.
         */
        void onProgress(boolean isEnd, int num, String msg);
    }

    public DataSyncManager(final MyService service) {
        this.service = service;
        this.apiService = LoaderFactory.create(service, 3);
    }

    /**
     * The table name is appended unquoted, as in every statement built from currentTask.
     */
    private void dropTable(SQLiteDatabase db) {
        sql.delete(0, sql.length());
        sql.append("drop table if exists ").append(currentTask.getSecond());
        db.execSQL(sql.toString());
    }

    /**
     * Interface ids are fixed for the named tables; every other table uses its own id with a page
     * size of 100000, which insertRows compares against to detect the last page.
     */
    private FlowWarp<? extends BaseResponse> buildRequest() {
        switch (currentTask.getSecond()) {
            case "RetailConfig":
                return apiService.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 5039, new FormRequestBody(0, BaseApplication.getUserID()));
            case "PriceFieldMap":
                return apiService.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 179, new FormRequestBody(BaseApplication.getUserID()));
            case "ElectronicScales":
                return apiService.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 185, new FormRequestBody(BaseApplication.getUserID()));
            case "SetPriceSystem":
                return apiService.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 5027, new FormRequestBody(0, BaseApplication.getUserID()));
            case "ZTlist":
                // Account sets are queried by uid and the phone number stored under the telnumber
                // preference.
                return apiService.queryAccountSets(BaseApplication.getUID(), PrefsHelper.getDefaultValue(service, "telnumber", ""));
            case "companyinfo":
                return apiService.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 104, new FormRequestBody("", BaseApplication.getUserID()));
            case "ProductStorePrice":
                // Sends lastEditTime but no page size or page number.
                return apiService.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 5028, new FormRequestBody(lastEditTime, BaseApplication.getUserID()));
            default:
                // Incremental tables also send lastEditTime, so each page holds only rows edited
                // after it.
                if (incremental) {
                    return apiService.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), currentTask.getFirst(), new FormRequestBody(100000, pageNo, lastEditTime, BaseApplication.getUserID()));
                } else {
                    return apiService.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), currentTask.getFirst(), new FormRequestBody(100000, pageNo, BaseApplication.getUserID()));
                }
        }
    }

    /**
     * The db argument is not read; copyToTempDb has already stored the helper in database.
     */
    private void onDatabaseReady(OrderDatabaseHelper db) {
        pendingTasks = taskQueue();
        taskIndex = -1;
        nextTask();
    }

    private void onStartError(Throwable e) {
        fail(e.getMessage(), e);
    }

    /**
     * Writes one page into the current table and returns true when it was the last page, or false
     * when onPageDone must request another page.
     */
    private Boolean insertRows(Map<String, String> meta, Iterator<List<String>> iterator, SQLiteDatabase targetDb) {
        // Only incremental tables keep rows from an earlier run, so only they can clash with a
        // changed column set.
        if (incremental && hasColumnMismatch(meta.size(), targetDb)) {
            // 字段不匹配，删除表，重新获取全部数据
            dropTable(targetDb);
            createTable(targetDb, meta);
            lastEditTime = 0;
            // onPageDone raises this back to 1 and requests the first page again.
            pageNo = 0;
            return false;
        }

        // Must run before the delete test below, because createTable fills keyColumns; with an
        // existing table it only rebuilds the key list.
        createTable(targetDb, meta);

        // Position of IsDel in meta order, which matches the column order of each row, or -1.
        final int isDelIndex = indexOfKey(meta, "IsDel");

        // Deletion needs all three: incremental mode, an IsDel column, and known key columns.
        final boolean delete = incremental && isDelIndex >= 0 && keyColumns != null && keyColumns.length > 0;
        final int[] keyIndexes;
        final String whereClause;
        if (delete) {
            keyIndexes = new int[keyColumns.length];
            sql.delete(0, sql.length());
            for (int i = 0; i < keyColumns.length; i++) {
                // 搜索主键索引
                keyIndexes[i] = indexOfKey(meta, keyColumns[i]);
                // For keys prod_id and dwid this builds "prod_id" =?  and "dwid" =? , one
                // placeholder per key.
                sql.append(quoteName(keyColumns[i])).append(" =? ");
                if (i != keyColumns.length - 1) {
                    sql.append(" and ");
                }
            }

            // Copied out now because buildReplaceSql and buildInsertSql clear the same builder
            // next.
            whereClause = sql.toString();
        } else {
            keyIndexes = new int[0];
            whereClause = "";
        }

        // Column names in map order; both statement builders and the row values rely on this same
        // order.
        final String[] keySet = meta.keySet().toArray(new String[0]);
        if (incremental) {
            buildReplaceSql(keySet);
        } else {
            buildInsertSql(keySet);
        }

        int count = 0;
        while (iterator.hasNext()) {
            final List<String> row = iterator.next();
            // A row flagged IsDel is never inserted; it is deleted by its key values only when
            // delete is true.
            if (isDelIndex >= 0 && AppUtils.toBoolean(row.get(isDelIndex))) {
                // 删除数据
                if (delete) {
                    final String[] whereArgs = new String[keyIndexes.length];
                    for (int i = 0; i < keyColumns.length; i++) {
                        // Every key column must appear in meta; a missing one gives index -1, and
                        // row.get throws.
                        whereArgs[i] = row.get(keyIndexes[i]);
                    }
                    targetDb.delete(currentTask.getSecond(), whereClause, whereArgs);
                }
                continue;
            }

            // Each value is bound as a string, so the row must have exactly one value per
            // placeholder.
            final String[] value = row.toArray(new String[0]);

            try {
                // The plain INSERT has no column list, so values land in table column order, which
                // equals meta order when this run created the table.
                targetDb.execSQL(sql.toString(), value);
            } catch (SQLiteException e) {
                // Adds the interface id and the whole row to the message of the failure.
                throw new IllegalArgumentException(String.format(Locale.CHINA, "插入接口%d数据%s时发生错误", currentTask.getFirst(), Arrays.toString(value)));
            }
            count++;
            // Reports every 1000 inserted rows; rows skipped or deleted for IsDel are not counted.
            if (count % 1000 == 0 && listener != null) {
                listener.onProgress(false, taskIndex, StringUtils.join(new Serializable[]{"已更新", count, "条"}));
            }
        }

        if (listener != null) {
            listener.onProgress(false, taskIndex, StringUtils.join(new Serializable[]{"下载第", pageNo, "页共", count, "条完成"}));
        }
        // A page with 100000 inserted rows returns false and the next page is fetched; 99999
        // returns true and the table is done.
        return count != 100000;
    }

    private FlowWarp<Boolean> insertAll(Map<String, String> meta, Iterator<List<String>> iterator) {
        // Runs insertRows through the helper of the temporary database, which supplies the
        // SQLiteDatabase.
        return database.execute(db -> insertRows(meta, iterator, db));
    }

    /**
     * The error is ignored; the table is simply dropped and lastEditTime becomes 0.
     */
    private static FlowWarp fallback(FlowWarp clearFlow, Throwable e) {
        return clearFlow;
    }

    private static Deque<Pair2<Integer, String, String>> taskQueue() {
        return AppUtils.getSyncTables();
    }

    /**
     * Strips characters that would break a quoted identifier; for example a-b(c) becomes abc, and
     * a single quote is doubled.
     */
    private static String sanitizeName(String name) {
        return name.replace("/", "").replace("'", "''").replace("[", "").replace("]", "").replace("%", "").replace("&", "")
                .replace("-", "").replace("(", "").replace(")", "").replace("|", "");
    }

    /**
     * After sanitizing, inner double quotes are doubled and the name is wrapped in them, so my"col
     * becomes "my""col".
     */
    private static String quoteName(String name) {
        return "\"" + sanitizeName(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Compares the stored table's column count with the downloaded field count; limit 1 still
     * gives the column count on an empty table.
     */
    private boolean hasColumnMismatch(int size, SQLiteDatabase db) {
        sql.delete(0, sql.length());
        sql.append("select * from ").append(currentTask.getSecond()).append(" limit 1");
        try (Cursor cursor = db.rawQuery(sql.toString(), new String[0])) {
            return cursor.getColumnCount() != size;
        } catch (SQLiteException e) {
            // 该表不存在，无需搭理
            return false;
        }
    }

    /**
     * Requests the current page and chains its handling; runs again for each page and after each
     * table's setup.
     */
    private synchronized void fetchPages() {
        if (!running) {
            finish(false, "任务已停止");
            return;
        }
        // concatMap handles the response once it arrives, flowOn moves the request and insert to
        // the io scheduler, and the subscription is tied to the service lifecycle.
        subscription = buildRequest()
                .concatMap(this::handleResponse)
                .flowOn(SchedulerProvider.io())
                .subscribe(service.getLifecycle(), this::onPageDone, this::onRequestError);

    }

    /**
     * An inline SqlDataResponse carries its field map and rows; any other response's Result is a
     * path to download as a zip file.
     */
    private FlowWarp<Boolean> handleResponse(BaseResponse response) {
        if (response instanceof SqlDataResponse) {
            final SqlDataResponse dataResponse = (SqlDataResponse) response;
            return insertAll(dataResponse.getFieldMap(), dataResponse.getData().iterator());
        }
        return apiService.download(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 0, response.Result)
                .concatMap(this::unzipResponse);
    }

    /**
     * Wraps the body's byte stream so parseZipStream can read its entries.
     */
    private FlowWarp<Boolean> unzipResponse(ResponseBody body) {
        return parseZipStream(new ZipInputStream(body.byteStream()));
    }

    /**
     * Moves to the next table, or ends the run with success when the queue is empty.
     */
    private void nextTask() {
        if (!running) {
            finish(false, "任务已停止");
            return;
        }
        if (pendingTasks.isEmpty()) {
            finish(true, "下载完成");
        } else {
            currentTask = pendingTasks.pollFirst();
            final int index = ++taskIndex;
            // Every table starts from page 1.
            pageNo = 1;
            if (listener != null) {
                listener.onProgress(false, index, "开始下载");
            }
            requestCurrentTask();
        }
    }

    /**
     * Maps a field type to a column type, checked case-insensitively: bigint gives INTEGER and
     * varchar or null gives TEXT.
     */
    private String sqlType(String column, String value) {
        // In incremental mode a column typed autoinc or named s_id becomes the single key; a later
        // match replaces an earlier one.
        if (incremental && ((value != null && "autoinc".equals(value.toLowerCase(Locale.CHINA))) || "s_id".equals(column.toLowerCase(Locale.CHINA)))) {
            keyColumns = new String[1];
            keyColumns[0] = column;
            return "INTEGER";
        }
        if (value != null && value.toLowerCase(Locale.CHINA).contains("int")) {
            return "INTEGER";
        } else {
            return "TEXT";
        }
    }

    /**
     * Writes one row with ID 0, the current time for each synced table, and the server address
     * last.
     */
    private void saveTablesInfo(SQLiteDatabase targetDb) {
        sql.delete(0, sql.length());
        final SharedPreferences defaultPreferences = PrefsHelper.getDefaultPreferences(service);
        sql.append("REPLACE INTO ").append("tablesinfo").append(" (ID,");
        Deque<Pair2<Integer, String, String>> syncTables = taskQueue();
        for (Pair2<Integer, String, String> syncTable : syncTables) {
            sql.append(syncTable.getSecond()).append(",");
        }
        sql.append("httpurl").append(") values (?,");

        long time = new Date().getTime();
        // Three tables give five values: the ID, three times and the address.
        String[] values = new String[syncTables.size() + 2];
        values[0] = "0";
        for (int i = 0; i < syncTables.size(); i++) {
            values[i + 1] = time + "";
            sql.append("?,");
        }
        values[values.length - 1] = defaultPreferences.getString("neturladd", "");
        sql.append("?").append(")");
        targetDb.execSQL(sql.toString(), values);
    }

    /**
     * Case-insensitive position of key among meta's keys, or -1; meta's iteration order decides
     * the index.
     */
    private int indexOfKey(Map<String, String> meta, String key) {
        String[] keySet = meta.keySet().toArray(new String[0]);
        for (int i = 0; i < keySet.length; i++) {
            if (key.toLowerCase(Locale.CHINA).equals(keySet[i].toLowerCase(Locale.CHINA))) return i;
        }
        return -1;
    }

    /**
     * Reads the newest editTime of the current table on the temporary database.
     */
    private FlowWarp<Long> latestEditTime() {
        return database.execute(this::queryLatestEditTime);
    }

    /**
     * Replaces the live database with the finished temporary copy and reports the end with the
     * elapsed time.
     */
    private void onFinished(String info, Boolean savedOrUpdated) {
        // The live helper is closed before its file is overwritten.
        BaseApplication.getHelper().close();
        AppUtils.copyFile(database.getDatabaseFile(), BaseApplication.getHelper().getDatabaseFile());
        ConfigLoader.clearCaches();

        // 125 seconds reads as 2 minutes 5 seconds; 60 seconds or less reads as seconds only.
        long time = (System.currentTimeMillis() - startTime) / 1000;
        if (time > 60) {
            info = String.format(Locale.CHINA, "%s,耗时%d分%d秒", info, time / 60, time % 60);
        } else {
            info = String.format(Locale.CHINA, "%s,耗时%d秒", info, time);
        }
        database.getDatabaseFile().delete();

        // Opens a new helper on the same file, now holding the copied data.
        BaseApplication.setHelper(new OrderDatabaseHelper(service.getApplicationContext(), BaseApplication.getHelper().getDatabaseFile()));
        // A null helper makes the next start copy the live file again.
        database = null;
        if (listener != null) {
            listener.onProgress(true, taskQueue().size(), info);
        }
    }

    private void stopRunning() {
        running = false;
    }

    /**
     * Swaps SQLite and format errors for fixed messages and reports the result without ending the
     * progress.
     */
    private void onError(Throwable e) {
        if (e instanceof SQLiteException) {
            e = new IllegalArgumentException("数据处理过程中发生出错");
        } else if (e instanceof IllegalFormatException) {
            e = new IllegalArgumentException("执行参数不匹配");
        }
        if (listener != null) {
            listener.onProgress(false, taskQueue().size(), e.getMessage());
        }
    }

    /**
     * Returns 0 for an empty table; a missing table or editTime column throws, which
     * requestCurrentTask turns into dropping the table.
     */
    private Long queryLatestEditTime(SQLiteDatabase conn) {
        final String sql = String.format("select editTime from %s order by editTime desc limit 1", currentTask.getSecond());
        try (Cursor cursor = conn.rawQuery(sql, new String[0])) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    /**
     * On failure this throws so that finish reports through onError; on success it rebuilds
     * tablesinfo and then runs the index statements from the resources.
     */
    private Boolean prepareDatabase(boolean success, String message, SQLiteDatabase targetDb) {
        if (!success) throw new IllegalArgumentException(message);

        createTablesInfo(targetDb);
        saveTablesInfo(targetDb);
        OrderDatabaseHelper.execStatements(targetDb, service.getResources().getStringArray(R.array.tableindex));

        return true;
    }

    /**
     * Drops the current table and yields 0, so onLatestEditTime then asks for every row.
     */
    private Long clearTable(SQLiteDatabase db) {
        dropTable(db);
        return 0L;
    }

    private void onLatestEditTime(Long edit) {
        lastEditTime = edit;
        fetchPages();
    }

    /**
     * Prepares the current table, then fetches its first page with the resulting editTime.
     */
    private void requestCurrentTask() {
        keyColumns = null;
        FlowWarp<Long> clearDatabase = database.execute(this::clearTable);
        // The id is looked up in the sorted bulkTableIds.
        incremental = Arrays.binarySearch(bulkTableIds, currentTask.getFirst()) >= 0;
        // Full tables are always dropped; incremental tables keep their rows unless reading
        // editTime fails.
        final FlowWarp<Long> request = incremental ? latestEditTime().onErrorResumeNext(e -> fallback(clearDatabase, e)) : clearDatabase;

        // Even on error the pages are still fetched, with lastEditTime left as it was.
        request.subscribe(service.getLifecycle(), this::onLatestEditTime, this::onPageError);
    }

    private void onRequestError(Throwable e) {
        e.printStackTrace();
        fail(e.getMessage(), e);
    }

    /**
     * Drops and recreates tablesinfo with one real column per synced table plus httpurl.
     */
    private void createTablesInfo(SQLiteDatabase phonedb) {
        sql.delete(0, sql.length());
        phonedb.execSQL("drop table if exists " + "tablesinfo");
        sql.append("create table if not exists ").append("tablesinfo").append(" (")
                .append("ID INTEGER PRIMARY KEY").append(',');

        for (Pair2<Integer, String, String> syncTable : taskQueue()) {
            sql.append(syncTable.getSecond()).append(" real,");
        }
        sql.append("httpurl ").append("Text").append(")");
        phonedb.execSQL(sql.toString());
    }

    /**
     * Reads only the first zip entry as GBK text: the first JSON line is the field map and the
     * rest are rows.
     */
    private FlowWarp<Boolean> parseZipStream(ZipInputStream zipInputStream) {
        try {
            if (zipInputStream.getNextEntry() != null) {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream, "GBK"));
                try {
                    final RowReader rowReader = new RowReader(reader);
                    return insertAll(rowReader.values, rowReader);
                } catch (IOException | JSONException e) {
                    // on success the reader stays open, the rows are read later
                    reader.close();
                    throw e;
                }
            } else {
                // An empty zip yields false, so onPageDone asks for the next page.
                return FlowWarp.just(false);
            }
        } catch (IOException | JSONException e) {
            // Rethrows the checked exception unwrapped, so the flow's error callback sees the
            // IOException or JSONException.
            throw sneakyThrow(e);
        }
    }

    /**
     * For three columns and table T this builds: insert into T values(?,?,?).
     */
    private void buildInsertSql(String[] keySet) {
        sql.delete(0, sql.length());
        sql.append("insert into ").append(currentTask.getSecond()).append(" values(");
        for (String aKeySet : keySet) {
            sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
    }

    /**
     * For columns a and b this builds: REPLACE INTO T ("a","b") values (?,?); rows with an
     * existing key are replaced.
     */
    private void buildReplaceSql(String[] keySet) {
        sql.delete(0, sql.length());
        sql.append("REPLACE INTO ").append(currentTask.getSecond()).append(" (");
        for (String column : keySet) {
            sql.append(quoteName(column)).append(',');
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(") values (");
        for (String column : keySet) {
            sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(")");
    }

    /**
     * Ignores the error and fetches anyway.
     */
    private void onPageError(Throwable throwable) {
        fetchPages();
    }

    /**
     * True ends the current table and moves on or finishes; false fetches the next page of the
     * same table.
     */
    private void onPageDone(Boolean saved) {
        if (saved) {
            if (!pendingTasks.isEmpty()) {
                if (listener != null) {
                    listener.onProgress(true, taskIndex, "下载完成");
                }
                nextTask();
            } else {
                finish(true, "下载成功");
            }
        } else {
            pageNo++;
            fetchPages();
        }
    }

    /**
     * Ends the run with a failure, replacing the message by the cause's type when an error is
     * given.
     */
    public synchronized void fail(String message, Throwable error) {
        if (!running) {
            finish(false, "任务已停止");
            return;
        }

        if (error != null) {
            if (error instanceof SQLiteException) {
                message = "执行数据插入时失败";
            } else if (error instanceof JSONException) {
                message = "数据解析失败";
            } else if (error instanceof IOException) {
                message = "连接服务器失败";
            }
            finish(false, message);
        } else {
            finish(false, message);
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * A second call while running does nothing.
     */
    public void start() {
        if (running) {
            return;
        }

        running = true;

        // With a temp database and tables left over from a failed or stopped run, the current
        // table resumes at its current page instead of starting over.
        if (StringUtils.isEmpty(pendingTasks) || database == null) {
            currentTask = null;
            startTime = System.currentTimeMillis();
            subscription = FlowWarp.just(BaseApplication.getHelper().getDatabaseFile())
                    .map(this::copyToTempDb)
                    .subscribe(service.getLifecycle(), this::onDatabaseReady, this::onStartError);
        } else {
            fetchPages();
        }
    }

    /**
     * Opens a helper on the given file and reads its account info on that helper.
     */
    public static FlowWarp<Map<String, String>> loadDbInfo(Context context, final File databaseFile) {
        return new OrderDatabaseHelper(context, databaseFile).execute(db -> readDbInfo(databaseFile, db));
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Clears the API callback.
     */
    public void release() {
        apiService.setCallback(null);
    }

    /**
     * Cancels the page request if active, then ends the run as stopped.
     */
    public void stop() {
        if (running) {
            if (subscription.isActive()) {
                subscription.cancel(new CancellationException("user cancel"));
            }
            finish(false, "任务已停止");
        }
    }

    /**
     * Before a temp database exists, the message is only reported.
     */
    private void finish(boolean success, String message) {
        if (database == null) {
            // No temp database exists yet, so the run only ends and reports the message.
            onError(new IllegalArgumentException(message));
            stopRunning();
            return;
        }
        // stopRunning is handed to subscribe as its last callback.
        database.execute(db -> prepareDatabase(success, message, db))
                .subscribe(service.getLifecycle(), b -> onFinished(message, b), this::onError, this::stopRunning);
    }

    /**
     * Builds create table if not exists with quoted columns and an optional primary key; for
     * fields id int and name varchar it gives T ("id" INTEGER,"name" TEXT).
     */
    private void createTable(SQLiteDatabase targetDb, Map<String, String> meta) {
        sql.delete(0, sql.length());
        sql.append("create table if not exists ").append(currentTask.getSecond()).append(" (");

        for (String column : meta.keySet()) {
            sql.append(quoteName(column)).append(' ').append(sqlType(column, meta.get(column))).append(',');
        }

        // These tables get fixed keys, replacing any key that sqlType found.
        switch (currentTask.getSecond()) {
            case "ProdAddition":
                keyColumns = new String[2];
                keyColumns[0] = "prod_id";
                keyColumns[1] = "dwid";
                break;
            case "StorageInfo":
                keyColumns = new String[2];
                keyColumns[0] = "s_id";
                keyColumns[1] = "StorageSer_ID";
                break;
            case "VIPCardProddis":
            case "VIPCardProdJF":
                keyColumns = new String[1];
                keyColumns[0] = "CardType_ID";
                break;
            case "TJStorHouse":
                keyColumns = new String[2];
                keyColumns[0] = "Prom_ID";
                keyColumns[1] = "Stor_ID";
                break;
            case "TJSalesAdvUnits":
                keyColumns = new String[2];
                keyColumns[0] = "Prom_ID";
                keyColumns[1] = "Unit_ID";
                break;
        }

        if (!StringUtils.isEmpty(keyColumns)) {

            sql.append("PRIMARY KEY(");
            for (String skey : keyColumns) {
                sql.append(quoteName(skey)).append(',');
            }
            sql.deleteCharAt(sql.length() - 1).append("),");
        }
        // Removes the trailing comma left by the last column or key clause.
        sql.deleteCharAt(sql.length() - 1).append(')');
        targetDb.execSQL(sql.toString());
    }

    /**
     * A live file order.db is copied to order.db.temp.db; without a live file the temp database
     * starts empty.
     */
    private OrderDatabaseHelper copyToTempDb(File dstFile) {
        // The sync writes to a copy in the cache directory, and any stale copy is deleted first.
        // If copying fails, copyFile throws and the start fails.
        File cacheFile = new File(service.getCacheDir(), dstFile.getName() + ".temp.db");
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        if (dstFile.exists()) {
            AppUtils.copyFile(dstFile, cacheFile);
        }

        return database = new OrderDatabaseHelper(service, cacheFile);
    }

    /**
     * Returns the database path and, for file names with a brace, the matching ZTlist row and the
     * stored server address.
     */
    private static Map readDbInfo(File orderdbfile, SQLiteDatabase db) {
        final String filename = orderdbfile.getName();
        final int braceIndex = filename.indexOf("{");
        // The account key is the name before the first brace: abc{1}.db gives abc.
        final String accountKey = braceIndex >= 0 ? filename.substring(0, braceIndex) : filename;
        Map map = new HashMap();
        try (Cursor cursor = db.rawQuery("select * from ZTlist where lower(帐套标识)=?", new String[]{accountKey.toLowerCase(Locale.CHINA)});
             Cursor urlCursor = db.rawQuery("select httpurl from tablesinfo limit 1", new String[0])) {
            map.put("DataBaseFile", orderdbfile.getAbsolutePath());

            // Both queries run first, but their results are used only when the name contains a
            // brace.
            if (filename.contains("{")) {
                if (cursor.moveToFirst()) {
                    final int count = cursor.getColumnCount();
                    for (int i = 0; i < count; i++) {
                        String value = cursor.getString(i);
                        map.put(cursor.getColumnName(i), value);
                    }
                }
                if (urlCursor.moveToFirst()) {
                    map.put("httpurl", urlCursor.getString(0));
                }
            }
        }
        return map;
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked throwable leaves without being
        // declared; the method never returns.
        throw (T) thrown;
    }

    /**
     * Streams rows from the JSON lines of the unzipped text; next must follow each hasNext.
     */
    private static class RowReader implements Iterator<List<String>> {
        /**
         * Field name to field type from the first line, in a LinkedHashMap so its order matches
         * the row columns.
         */
        Map<String, String> values;
        BufferedReader reader;
        List<String> row;
        StringBuilder buffer;

        /**
         * Reads the header line of [name, type] pairs; no header gives a JSONException.
         */
        RowReader(BufferedReader reader) throws IOException, JSONException {
            values = new LinkedHashMap<>();
            row = new ArrayList<>();
            this.reader = reader;
            buffer = new StringBuilder();
            final JSONArray jsonArray = readJsonArray();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONArray sub = jsonArray.getJSONArray(i);
                    values.put(sub.getString(0), sub.getString(1));
                }
            } else {
                throw new JSONException("下载数据为空");
            }
        }

        /**
         * Joins lines until the text starts with [ and ends with ], so one array may span lines;
         * an empty line or the end of input returns null.
         */
        private JSONArray readJsonArray() throws IOException, JSONException {
            String line;
            buffer.delete(0, buffer.length());
            while ((line = reader.readLine()) != null) {
                if (TextUtils.isEmpty(line)) {
                    return null;
                }
                buffer.append(line);
                if (buffer.charAt(0) != '[' || buffer.charAt(buffer.length() - 1) != ']') {
                    continue;
                }

                return new JSONArray(buffer.toString());
            }
            return null;
        }

        /**
         * Reads the next array into row; the end of input closes the reader, and an empty array
         * also ends iteration.
         */
        @Override
        public boolean hasNext() {
            try {
                row.clear();
                final JSONArray jsonArray = readJsonArray();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        row.add(jsonArray.getString(i));
                    }
                } else {
                    reader.close();
                }
                return !row.isEmpty();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // The reader is closed, and the failure is rethrown unchecked so it ends the
                // insert.
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        /**
         * Returns the same list each time, refilled by hasNext, so callers must copy it before
         * calling hasNext again.
         */
        @Override
        public List<String> next() {
            return row;
        }
    }
}
