/*
 * Serves a fixed set of request positions from a local order database, and hands any position
 * without an offline SQL string resource back to the superclass's network path. getMenuTitle picks
 * a "bs" or "menu" string resource for a position and reports which one it chose. buildQueryArgs
 * turns the request's form params into the positional arguments of that SQL, and fetchData runs
 * the query through a deferred provider on the shared helper, with checkLogin post-processing
 * position 71. fetchPrintRecords does not query; it saves or deletes a bill through the helper and
 * converts the outcome into a JSON tree. The offline branches of the public flow methods move
 * their work to the IO scheduler before returning.
 */
package app.api

import android.os.Bundle
import android.util.Log
import app.order.OrderDatabaseHelper
import app.order.OrderSummary
import app.util.AppUtils
import app.util.StringUtils
import loader.DataCallback
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.BaseResponse
import entry.BillResponse
import entry.Result
import entry.SqlDataResponse
import flow.FlowWarp
import flow.SchedulerType
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.lifecycle.coroutineScope

/**
 * launchFetch and fetchSqlData fall back to the superclass when getMenuTitle yields no SQL.
 * verifyLogin, fetchSqlDataByTel and fetchPrintRecords have no fallback and always go to the local
 * database.
 */
class OfflineRepository : HttpConnectCapture() {

    /**
     * Returns its argument unchanged. verifyLogin passes the password argument through it, and
     * checkLogin passes the typed password through it before comparing, so both login checks see
     * the same form of the input.
     */
    private fun normalizePcd(s: String): String {
        return s
    }

    /**
     * Taken from the application once, when the repository is constructed, and shared by every
     * query, the bill save and delete, and the database-file check in loadOfflineData.
     */
    private val helper: OrderDatabaseHelper = BaseApplication.getHelper()

    /**
     * Coroutine entry point. It resolves the offline SQL for id and, if there is one, runs
     * FetchDataJob in the lifecycle's coroutine scope, which delivers results to listener.
     * Otherwise the whole request goes to the superclass unchanged.
     */
    protected override fun launchFetch(
        listener: DataCallback,
        flag: Boolean,
        id: Int,
        params: FormRequestBody
    ): Job {
        val job: Job
        var key: String
        val pair: Pair<String?, Boolean>
        // The key is the params formatted without the flag, followed by the id as text; for
        // example "abc" and id 60 give "abc60". The key is built before the lookup, although only
        // the offline path uses it.
        key = params.formatParams(false) + id
        // The first element is the SQL text (null when the position has no resource), and the
        // second element is the menu-variant flag that FetchDataJob receives as offline.
        pair = getMenuTitle(id, params)
        var menu: String? = pair.first
        var offline: Boolean = pair.second
        // A null SQL means neither a "bs" nor a "menu" resource exists for this id, so nothing
        // offline applies and the network implementation handles the request.
        if (menu == null) {
            return super.launchFetch(listener, flag, id, params)
        }
        // menu and offline are captured by the coroutine at launch; they are not reassigned
        // afterwards, so the job sees the values from the lookup.
        job = lifecycle.coroutineScope
            .launch { FetchDataJob(flag, this@OfflineRepository, menu, id, params, offline, listener).run() }
        // The job is stored under the same key, also as lastRequestKey, so a later request with
        // equal params and id replaces the earlier one, which is cancelled (as on the network path).
        putJob(key, job)?.cancel()
        // The same Job is returned to the caller and stored under key, so either the caller or a
        // later equal request can cancel it.
        return job
    }

    /**
     * Deferred, so GoodsPriceFlowProvider's query runs only when the flow is collected and again
     * on each collection. fetchData calls this for positions 94, 186 and 141 with the raw request
     * params. The array cast is unchecked, so the elements reach the provider exactly as given.
     */
    fun queryWithArgs(position: Int, args: Array<Any?>): FlowWarp<SqlDataResponse> {
        @Suppress("UNCHECKED_CAST")
        return FlowWarp.defer(GoodsPriceFlowProvider(helper, this, position, args as Array<Any>))
    }

    /**
     *  简单验证
     */
    override fun verifyLogin(
        uid: String,
        pwd: String,
        pcd: String,
        id: String
    ): FlowWarp<BaseResponse> {
        // uid only seeds the flow and is otherwise ignored. The password SQL runs with position
        // -1, so fetchData neither takes the queryWithArgs branch nor applies checkLogin. Its two
        // arguments are id and then the password, in that order.
        val src = FlowWarp.just(uid).concatMap { x ->
            val sql = resources.getString(R.string.password)
            fetchData(sql, -1, FormRequestBody(), listOf(id, normalizePcd(pcd)))
        }.map { toPasswordResponse(it) }
        // Moves the resource lookup and query onto the IO scheduler.
        return src.applySchedulers(SchedulerType.IO)
    }

    /**
     * uid and errorTip are used only when the request is delegated or scheduled; the offline query
     * itself never reads uid.
     */
    override fun fetchSqlData(
            uid: String, position: Int,
            params: FormRequestBody, errorTip: Boolean
    ): FlowWarp<SqlDataResponse> {

        // The lookup runs once per call, and its SQL and flag are reused inside the stream, so
        // getMenuTitle is not consulted again at collection time.
        val lookup = getMenuTitle(position, params)
        return if (lookup.first == null) {
            super.fetchSqlData(uid, position, params, errorTip)
        } else {
            // Wrapping the position in a one-item flow defers loadOfflineData, including its
            // database-file check and argument building, until the flow is collected, instead of
            // running them when fetchSqlData is called.
            val src = FlowWarp.just(position)
                .concatMap { emittedPosition ->
                    loadOfflineData(position, params, lookup.second, lookup.first, emittedPosition)
                }
            // errorTip is forwarded to the scheduler wrapper unchanged; the offline code itself
            // never reads it.
            src.applySchedulers(SchedulerType.IO, errorTip)
        }
    }

    /**
     * The outcome depends only on whether any row came back. One or more rows give success 1 with
     * "密码正确"; zero rows give success 0 with "密码错误". The row contents are never inspected.
     */
    private fun toPasswordResponse(psd: SqlDataResponse): BaseResponse {
        val result = BaseResponse()
        result.success = if (psd.data.isNotEmpty()) 1 else 0
        result.Result = if (psd.data.isNotEmpty()) "密码正确" else "密码错误"
        return result
    }

    /**
     * uid is not used. The bundle is processed inside the stream so that the database write
     * happens on the IO scheduler.
     */
    override fun fetchPrintRecords(
        uid: String,
        params: BundleRequestBody
    ): FlowWarp<JsonObject> {
        val src = FlowWarp.just(params.bundle).concatMap { bundle ->
            processBundle(bundle)
        }
        return src.applySchedulers(SchedulerType.IO)
    }

    /**
     * Mutates the caller's bundle: it adds userid and may add s_ID before handing the bundle to
     * the helper. A truthy "delete" value deletes the order; anything else imports the bundle as a
     * bill.
     */
    private fun processBundle(bundle: Bundle): FlowWarp<JsonObject> {
        // userid is stored as a Double, so code reading it back from this bundle must use the
        // double accessor.
        bundle.putDouble("userid", BaseApplication.getUserID().toDouble())
        var src: FlowWarp<JsonObject>
        if (AppUtils.toBoolean(bundle["delete"])) {
            // bundle["s_ID"] is null both when the key is absent and when it maps to null. For
            // example, 单据ID "125" becomes s_ID -125. buildDeleteResponse treats any s_ID that is
            // not positive as failure, so a delete that falls back to the derived id reports
            // success 0 even when uploadOrder returns true.
            if (bundle["s_ID"] == null) {
                // without an s_ID the negated bill ID is used
                bundle.putInt("s_ID", -AppUtils.toInt(bundle.getString("单据ID")))
            }
            // uploadOrder receives the order id and s_ID as strings, with null mapped to empty
            // text. Its Boolean result feeds buildDeleteResponse.
            val delete = helper.uploadOrder(
                StringUtils.nullToEmpty(bundle["orderid"]),
                StringUtils.nullToEmpty(bundle["s_ID"]),true,"",""
            )
            // The bundle is passed along with the result because the success decision also reads
            // s_ID from it.
            src = delete.map {
                buildDeleteResponse(bundle, it)
            }
        } else {
            // Orders three steps: the summary is logged, then importBundle runs, then its string
            // result becomes the bill response. logBundle's return value flows into queryBundle
            // only to keep that order; it is not used.
            src = FlowWarp.just(bundle)
                .map { b ->
                    logBundle(bundle, b)
                }
                .concatMap { logResult -> queryBundle(bundle, logResult) }
                .map { importResult -> saveBill(bundle, importResult) }
        }
        return src

    }

    /**
     * success and isSuccess are both 1 only when uploadOrder reported true and s_ID converts to a
     * positive int. For example, true with s_ID 7 gives 1, while true with s_ID -125 gives 0. The
     * Result text is "删除成功" in every case.
     */
    private fun buildDeleteResponse(bundle: Bundle, reps: Boolean): JsonObject {
        val isDelete = AppUtils.toInt(bundle["s_ID"])
        // This local shadows the Boolean parameter; from here on reps is the 0 or 1 outcome.
        val reps = if(reps && isDelete>0) 1 else 0
        val response = BaseResponse()
        response.success = reps
        response.isSuccess = reps
        response.Result = "删除成功"
        // Serializing with Gson and re-parsing produces a JsonObject keyed by BaseResponse's
        // serialized field names, which is the type fetchPrintRecords returns.
        return JsonParser().parse(Gson().toJson(response)).asJsonObject
    }

    /**
     * tel is not used. The ztlist SQL runs with no arguments, and uid only seeds the flow.
     */
    override fun fetchSqlDataByTel(uid: String, tel: String): FlowWarp<SqlDataResponse> {
        val ztList: FlowWarp<SqlDataResponse> = FlowWarp.just(uid)
            .concatMap { userId -> loadZtList(userId) }
        return ztList.applySchedulers(SchedulerType.IO)
    }

    /**
     * logResult is ignored; it exists only so this step follows logging in the chain. The returned
     * flow carries the helper's import result as a string.
     */
    private fun queryBundle(bundle: Bundle, logResult: Int) = helper.importBundle(bundle)

    private fun saveBill(bundle: Bundle, importResult: String): JsonObject {
        // The import result must be decimal integer text; anything else makes toInt throw
        // NumberFormatException, which fails the stream.
        val reps = importResult.toInt()
        // getString with a default returns "" when the key is missing or holds null, so the
        // response never carries a null order number or GUID.
        val orderNo = bundle.getString("orderno", "")
        val guid = bundle.getString("GUID", "")
        val response =
            buildBillResponse(reps, orderNo, guid)
        return JsonParser().parse(Gson().toJson(response)).asJsonObject
    }

    /**
     * reps appears twice: as the first BillResponse argument and as the fourth Result argument.
     * Every other number, and the "单据保存成功" text, is fixed, so only the import result varies
     * between saves.
     */
    private fun buildBillResponse(
        reps: Int,
        orderNo: String,
        guid: String
    ): BillResponse {
        return BillResponse(
            reps,
            Result(guid, "单据保存成功", 1, reps, 0, orderNo, 0),
            1
        )
    }

    /**
     * Logs the OrderSummary built from the bundle at info level under the tag "data operator". It
     * returns Log.i's int result; the second parameter is not used.
     */
    private fun logBundle(bundle: Bundle, b: Bundle): Int {
        return Log.i("data operator", OrderSummary.create(bundle).toString())
    }

    /**
     * userId is not used; the ztlist SQL takes no arguments.
     */
    private fun loadZtList(userId: String): FlowWarp<SqlDataResponse> {
        val sql = resources.getString(R.string.ztlist)
        return fetchData(sql, -1, FormRequestBody(), emptyList())
    }

    /**
     * sql!! is evaluated when this method is called, not when the flow is collected, so a null SQL
     * throws NullPointerException straight out of fetchData. The query itself is deferred until
     * collection.
     */
    private fun createSqlQuery(
        sql: String?,
        params: List<String>
    ): FlowWarp<SqlDataResponse> {
        val defer: FlowWarp<SqlDataResponse> =
            FlowWarp.defer(SqlQueryFlowProvider(helper, params, sql!!))
        return defer
    }

    /**
     * Looks up the offline SQL for the position; a null SQL means the request is not served offline.
     */
    private fun getMenuTitle(
        position: Int,
        data: FormRequestBody
    ): Pair<String?, Boolean> {
        // Position 141 always maps to the bs94 resource with the flag false, regardless of params.
        // On the fetchSqlData path, fetchData then sends 141 to queryWithArgs, which never
        // receives the SQL, so there the string only marks the position as served offline.
        if (position == 141) {
            return resources.getString(R.string.bs94) to false
        }
        // The flag is true only for positions 60 to 64, and only when a specific param's text
        // equals "2"; each position checks a different index. For example, position 61 with
        // paramAt(2) equal to "2" gives true, while position 65 is always false.
        val openNet = when (position) {
            60 -> "2" == data.paramAt(5).toString()
            61 -> "2" == data.paramAt(2).toString()
            62 -> "2" == data.paramAt(1).toString()
            63 -> "2" == data.paramAt(1).toString()
            64 -> "2" == data.paramAt(2).toString()
            else -> false
        }
        // Builds the resource name from the flag and position; for example, 62 with the flag set
        // gives "menu62", and without it gives "bs62". Both names are looked up in the package
        // that owns app_name.
        val sqlResId = if (openNet) {
            resources.getIdentifier(
                "menu" + position,
                "string",
                resources.getResourcePackageName(R.string.app_name)
            )
        } else {
            resources.getIdentifier(
                "bs" + position,
                "string",
                resources.getResourcePackageName(R.string.app_name)
            )
        }
        // getIdentifier returns 0 when no resource has that name. A positive id means the position
        // is served offline with that SQL text.
        if (sqlResId > 0) {
            return resources.getString(sqlResId) to openNet
        }
        // With no resource, the SQL is null and callers fall back to the network. The flag is
        // still returned, even though nothing uses it on that path.
        return null to openNet
    }

    /**
     * Runs one offline query and applies checkLogin to the result. Positions 94, 186 and 141 use
     * queryWithArgs with the raw request params and ignore both sql and params. Every other
     * position runs sql with params through createSqlQuery. Callers that are not tied to a request
     * position pass -1.
     */
    internal fun fetchData(
        sql: String?,
        position: Int,
        data: FormRequestBody,
        params: List<String>
    ): FlowWarp<SqlDataResponse> {
        // An unlisted position, including -1, always takes the SQL branch.
        val response = if (intArrayOf(94, 186, 141).contains(position)) {
            queryWithArgs(position, data.params.toTypedArray())
        } else {
            createSqlQuery(sql, params)
                .catchError{   if (!helper.isDatabaseValid()) {
                throw IllegalStateException("离线数据尚未下载,请先下载!")
                } else {
                throw it
            }}
        }
        // checkLogin runs on the results of both branches, but it changes the response only for
        // position 71.
        return response.map { checkLogin(position, it, data) }
    }

    /**
     * Handles position 71 only; every other response is returned as it came. buildQueryArgs gives
     * 71 the lowercased user name as its single argument, so the SQL finds the user and the
     * password is checked here.
     */
    private fun checkLogin(
        position: Int,
        reps: SqlDataResponse,
        data: FormRequestBody
    ): SqlDataResponse {
        var reps = reps
        // Three outcomes are possible: no rows means an unknown user, a matching column 1 means
        // login succeeded, and anything else means a wrong password.
        if (71 == position) {
            if (!reps.data.isEmpty()) {
                // This compares the typed password from paramAt(1) with column 1 of the first row
                // using equals. A column holding a non-string value, such as an Int, therefore
                // never matches a string parameter. For example, "abc" against a row ["u1", "abc",
                // …] matches.
                if (normalizePcd(data.paramAt(1).toString()) == (reps.data[0] as List<*>)[1]) {
                    // The row list and the first row are copied before column 6 is overwritten, so
                    // the lists of the incoming response are not modified.
                    val rows = reps.data.toMutableList()
                    // Index 6 needs at least seven columns in the first row; a shorter row throws
                    // IndexOutOfBoundsException.
                    val first = rows[0].toMutableList()
                    first[6] = "登录成功"
                    rows[0] = first
                    reps = reps.copy(data = rows)
                    reps.success = (1)
                    reps.isSuccess = (1)
                } else {
                    reps.success = (0)
                    reps.isSuccess = (0)
                    reps.Result = ("密码错误")
                }
            } else {
                // For an empty result, a copy is made first, so the flags and the "用户不存在" text are
                // set on a new object.
                reps = reps.copy()
                reps.success = (0)
                reps.isSuccess = (0)
                reps.Result = ("用户不存在")
            }
        }
        return reps
    }

    /**
     * emittedPosition is not used; only position drives the query. The file check runs first, so a
     * missing database produces the re-download message before any arguments are built or any SQL
     * runs.
     */
    private fun loadOfflineData(
        position: Int,
        data: FormRequestBody,
        isOpenNet: Boolean,
        sql: String?,
        emittedPosition: Int?
    ): FlowWarp<SqlDataResponse> {
        // This check only tests whether the database file exists. A file that exists but is
        // unusable is handled later, by fetchData's error mapping.
        if (!helper.databaseFile.exists()) {
            throw IllegalStateException("未发现离线数据，请重新下载!")
        }
        // isOpenNet must be the same flag that getMenuTitle used to choose the SQL, because
        // positions 60 to 64 build different argument lists for the "menu" and "bs" variants.
        val params: MutableList<String> = buildQueryArgs(position, data, isOpenNet)
        return fetchData(sql, position, data, params)
    }

    /**
     * Builds the argument list of the offline SQL query for the given position.
     */
    internal fun buildQueryArgs(
        position: Int,
        data: FormRequestBody,
        isOpenNet: Boolean
    ): MutableList<String> {
        // Each branch appends arguments in the exact order the position's SQL consumes them, so
        // the count and order must stay in step with that SQL resource. A value is repeated
        // whenever the SQL uses it in more than one place. The initial capacity of 16 is only a
        // size hint; position 99 grows the list to 64.
        val params: MutableList<String> = ArrayList(16)
        when (position) {
            // Position 12 yields 8 arguments: paramAt(2), four wrapped copies of paramAt(3),
            // paramAt(4) twice, and the page offset taken from paramAt(1). Position 10 below
            // builds the same list.
            12 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(3)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(3)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(3)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(3)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(pageOffset(data.paramAt(1)))
            }
            13 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
            }
            57 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
            }
            58 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
            }
            // The user name is lowercased with Locale.CHINA, so the lookup matches lowercased
            // names. checkLogin compares the password separately.
            71 ->
                params.add(StringUtils.nullToEmpty(data.paramAt(0)).lowercase(Locale.CHINA))
            109 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(2)).lowercase(Locale.CHINA))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)).lowercase(Locale.CHINA))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)).lowercase(Locale.CHINA))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)).lowercase(Locale.CHINA))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(4)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(5)).lowercase(Locale.CHINA))
                params.add(StringUtils.nullToEmpty(data.paramAt(5)).lowercase(Locale.CHINA))
                params.add(StringUtils.nullToEmpty(data.paramAt(6)).lowercase(Locale.CHINA))
                params.add(StringUtils.nullToEmpty(data.paramAt(6)).lowercase(Locale.CHINA))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(8)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(8)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(9)).lowercase(Locale.CHINA))
                params.add(StringUtils.nullToEmpty(data.paramAt(11)).lowercase(Locale.CHINA))
                params.add(pageOffset(data.paramAt(1)))
            }
            // Position 72 reads its second-to-last argument from data.params.last(), which throws
            // NoSuchElementException when params is empty. Its page offset comes from paramAt(11).
            72 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(9)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(9)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(9)), '%'))
                params.add(
                    StringUtils.likeWrap(
                        '%',
                        StringUtils.nullToEmpty(data.paramAt(12)),
                        '%'
                    )
                )
                params.add(
                    StringUtils.likeWrap(
                        '%',
                        StringUtils.nullToEmpty(data.paramAt(12)),
                        '%'
                    )
                )
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                params.add(StringUtils.nullToEmpty(data.paramAt(6)))
                params.add(StringUtils.nullToEmpty(data.paramAt(6)))
                params.add(StringUtils.nullToEmpty(data.paramAt(6)))
                params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(3)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                params.add(
                    StringUtils.nullToEmpty(data.params.last())
                        .lowercase(Locale.CHINA)
                )
                params.add(pageOffset(data.paramAt(11)))
            }
            110 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                params.add(StringUtils.nullToEmpty(data.paramAt(6)))
                params.add(StringUtils.nullToEmpty(data.paramAt(6)))
                params.add(StringUtils.nullToEmpty(data.paramAt(7)))
                // Position 110 takes its page number from paramAt(4) rather than paramAt(1).
                params.add(pageOffset(data.paramAt(4)))
            }
            10 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(3)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(3)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(3)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(3)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(pageOffset(data.paramAt(1)))
            }
            80 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(9)))
                params.add(StringUtils.nullToEmpty(data.paramAt(7)))
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(7)))
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                params.add(StringUtils.nullToEmpty(data.paramAt(10)))
                params.add(StringUtils.nullToEmpty(data.paramAt(9)))
                params.add(StringUtils.nullToEmpty(data.paramAt(7)))
            }
            83 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(0)).lowercase(Locale.CHINA))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)).lowercase(Locale.CHINA))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)).lowercase(Locale.CHINA))
            }
            300 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(2)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(2)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(1)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
            }
            // The menu variant, chosen when getMenuTitle found paramAt(2) equal to "2", takes only
            // paramAt(1). The bs variant takes 9 arguments, ending with the page offset from
            // paramAt(6).
            64 -> if (isOpenNet) {
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
            } else {
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(pageOffset(data.paramAt(6)))
            }
            // The menu variant of position 63 takes only paramAt(2); the bs variant takes 15
            // arguments, with the page offset from paramAt(6).
            63 -> if (isOpenNet) {
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
            } else {
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(pageOffset(data.paramAt(6)))
            }
            66 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
            }
            75 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
            }
            // The menu variant of position 62 takes only paramAt(2); the bs variant takes 12
            // arguments, ending with the page offset from paramAt(6).
            62 -> if (isOpenNet) {
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
            } else {
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(10)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(7)))
                params.add(pageOffset(data.paramAt(6)))
            }
            61 -> {
                // The menu variant of position 61 takes only paramAt(3). The bs variant takes 22
                // arguments: paramAt(5) ten times, four wrapped copies of paramAt(0), then seven
                // single values and the page offset from paramAt(7).
                if (isOpenNet) {
                    params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                } else {
                    params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                    params.add(
                        StringUtils.likeWrap(
                            '%',
                            StringUtils.nullToEmpty(data.paramAt(0)),
                            '%'
                        )
                    )
                    params.add(
                        StringUtils.likeWrap(
                            '%',
                            StringUtils.nullToEmpty(data.paramAt(0)),
                            '%'
                        )
                    )
                    params.add(
                        StringUtils.likeWrap(
                            '%',
                            StringUtils.nullToEmpty(data.paramAt(0)),
                            '%'
                        )
                    )
                    params.add(
                        StringUtils.likeWrap(
                            '%',
                            StringUtils.nullToEmpty(data.paramAt(0)),
                            '%'
                        )
                    )
                    params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(9)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(9)))
                    params.add(pageOffset(data.paramAt(7)))
                }
            }
            60 -> {
                // The menu variant of position 60 takes only paramAt(6). The bs variant takes 19
                // arguments, with the page offset placed in the middle of the list rather than at
                // the end.
                if (isOpenNet) {
                    params.add(StringUtils.nullToEmpty(data.paramAt(6)))
                } else {
                    params.add(StringUtils.nullToEmpty(data.paramAt(6)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(6)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(9)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(9)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(13)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(13)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(12)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(14)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                    params.add(
                        StringUtils.likeWrap(
                            '%',
                            StringUtils.nullToEmpty(data.paramAt(0)),
                            '%'
                        )
                    )
                    params.add(
                        StringUtils.likeWrap(
                            '%',
                            StringUtils.nullToEmpty(data.paramAt(0)),
                            '%'
                        )
                    )
                    params.add(
                        StringUtils.likeWrap(
                            '%',
                            StringUtils.nullToEmpty(data.paramAt(0)),
                            '%'
                        )
                    )
                    params.add(
                        StringUtils.likeWrap(
                            '%',
                            StringUtils.nullToEmpty(data.paramAt(0)),
                            '%'
                        )
                    )
                    // paramAt(11) is passed both as it is and as a page offset. For example, "3"
                    // yields "3" followed by "40".
                    params.add(StringUtils.nullToEmpty(data.paramAt(11)))
                    params.add(pageOffset(data.paramAt(11)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(16)))
                }
            }
            95 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
            }
            98 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(pageOffset(data.paramAt(1)))
            }
            164 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(6)))
                params.add(StringUtils.nullToEmpty(data.paramAt(7)))
                params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                params.add(StringUtils.nullToEmpty(data.paramAt(9)))
                params.add(StringUtils.nullToEmpty(data.paramAt(10)))
                params.add(StringUtils.nullToEmpty(data.paramAt(11)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
            }
            129 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
            }
            137 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
            }
            // An empty branch sends no arguments, which is not the same as the else branch, where
            // all params are copied. Positions 94 and 186 below go to queryWithArgs in fetchData,
            // so their argument list is never used.
            179 -> {
            }
            90 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                params.add(StringUtils.nullToEmpty(data.paramAt(6)))
                params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                params.add(StringUtils.nullToEmpty(data.paramAt(7)))
                params.add(StringUtils.nullToEmpty(data.paramAt(7)))
                params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                params.add(pageOffset(data.paramAt(5)))
            }
            96 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
            }
            88 -> {
            }
            126 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(pageOffset(data.paramAt(1)))
            }
            113 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(
                    StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(4)), '%')
                )
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(
                    StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(4)), '%')
                )
                params.add(StringUtils.nullToEmpty(data.paramAt(5)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(pageOffset(data.paramAt(1)))
            }
            140 -> {
                params.add(
                    StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(2)), '%')
                )
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
            }
            104 -> {
                params.add(
                    StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(0)), '%')
                )
            }
            65 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(7)))
                params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                params.add(StringUtils.nullToEmpty(data.paramAt(9)))
                params.add(StringUtils.nullToEmpty(data.paramAt(10)))
                params.add(StringUtils.nullToEmpty(data.paramAt(11)))
                params.add(StringUtils.nullToEmpty(data.paramAt(11)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(7)))
                params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                params.add(StringUtils.nullToEmpty(data.paramAt(9)))
                params.add(StringUtils.nullToEmpty(data.paramAt(10)))
                params.add(StringUtils.nullToEmpty(data.paramAt(11)))
                params.add(StringUtils.nullToEmpty(data.paramAt(11)))
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
            }
            78 -> {
            }
            94 -> {
            }
            186 -> {
            }
            185 -> {
            }
            97 ->
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
            77 ->
                params.add(StringUtils.nullToEmpty(data.paramAt(2)).lowercase(Locale.CHINA))
            76 ->
                params.add(StringUtils.nullToEmpty(data.paramAt(3)).lowercase(Locale.CHINA))

            107 -> {
                params.add(
                    StringUtils.nullToEmpty(data.paramAt(2))
                        .lowercase(Locale.CHINA)
                )
                params.add(
                    StringUtils.nullToEmpty(data.paramAt(3))
                        .lowercase(Locale.CHINA)
                )
                params.add(pageOffset(data.paramAt(1)))
            }
            89 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(13)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(13)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(13)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(11)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(12)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                params.add(StringUtils.nullToEmpty(data.paramAt(7)))
                params.add(StringUtils.nullToEmpty(data.paramAt(7)))
                params.add(StringUtils.nullToEmpty(data.paramAt(6)))
                params.add(StringUtils.nullToEmpty(data.paramAt(6)))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(5)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(14)))
                params.add(
                    StringUtils.nullToEmpty(data.paramAt(15)).lowercase(Locale.CHINA)
                )
                params.add(pageOffset(data.paramAt(1)))
            }
            // The loop runs for i from 0 to 7 and appends 8 arguments per pass, pairing paramAt(i)
            // with paramAt(8), for 64 in total. When i is 0, the pass adds p0, p8, p8, p0, p0, p8,
            // p8, p0.
            99 -> {
                var i = 0
                while (i < 8) {
                    params.add(StringUtils.nullToEmpty(data.paramAt(i)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(i)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(i)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(8)))
                    params.add(StringUtils.nullToEmpty(data.paramAt(i)))
                    i++
                }
            }
            115 -> {
                params.add(StringUtils.nullToEmpty(data.paramAt(0)))
                params.add(StringUtils.nullToEmpty(data.paramAt(1)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(6)))
            }
            182 -> {
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(2)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(2)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(2)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(4)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(pageOffset(data.paramAt(1)))
            }
            187 -> {
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(18)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(18)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(15)), '%'))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(16)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(2)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(3)))
                params.add(StringUtils.nullToEmpty(data.paramAt(9)))
                params.add(StringUtils.nullToEmpty(data.paramAt(9)))
                params.add(StringUtils.nullToEmpty(data.paramAt(9)))
                params.add(StringUtils.nullToEmpty(data.paramAt(12)))
                params.add(StringUtils.nullToEmpty(data.paramAt(12)))
                params.add(StringUtils.likeWrap('%', StringUtils.nullToEmpty(data.paramAt(10)), '%'))
                params.add(StringUtils.nullToEmpty(data.paramAt(17)))
                // As with position 72, last() throws NoSuchElementException when params is empty.
                params.add(
                    StringUtils.nullToEmpty(data.params.last())
                        .lowercase(Locale.CHINA)
                )
                params.add(pageOffset(data.paramAt(1)))
            }
            else -> {
                // Any position that has a "bs" or "menu" resource but no branch here gets every
                // request param in its original order, with null turned into empty text.
                for (param in data.params) {
                    params.add(StringUtils.nullToEmpty(param))
                }
            }
        }
        return params
    }

    // first row index of a 20-row page for a 1-based page number
    private fun pageOffset(value: Any?): String {
        // Converts a 1-based page number to a row offset for 20-row pages. For example, page 3
        // gives (3 - 1) * 20 = 40, and page 1 gives 0.
        val startIndex = (AppUtils.toInt(value) - 1) * 20
        // Page 0 or a negative page would give a negative offset; it is clamped to 0, so page 0
        // gives -20, which becomes "0".
        return (if (startIndex < 0) 0 else startIndex).toString()
    }
}
