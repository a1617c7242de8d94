/*
 * Declares the loader contract that screens use for numbered queries and uploads, in two forms.
 * Callback methods return a coroutine Job and report through DataCallback; flow methods return a
 * FlowWarp for the caller to collect. Implementers supply the abstract core: startCapture*, the
 * fetch*, submit*, upload* and verifyLogin methods, and dispose. Nearly every other member is a
 * default that forwards to one of them unchanged. Callback aliases pass the query number and its
 * arguments as one list, and flow aliases without a uid fill in "<UID>/<book>" from
 * BaseApplication at call time.
 */
package loader

import app.api.BundleRequestBody
import app.api.FileRequestBody
import app.api.FormRequestBody
import api.RequestParams
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.google.gson.JsonObject
import entry.Authorize
import entry.BaseResponse
import entry.BillImage
import entry.SqlDataResponse
import entry.Token
import flow.FlowWarp
import kotlinx.coroutines.Job
import okhttp3.ResponseBody

/**
 * Runs the server's numbered queries and uploads, online (app.api.HttpConnectCapture) or from
 * the local database; got from app.api.LoaderFactory.
 */
interface DataLoader {
    /** objects[0] is the query number, the rest its parameters. */
    fun startCaptureVarargs(listener: DataCallback, vararg objects: Any): Job

    /** list[0] is the query number, the rest its parameters; dispatch shows the loading indicator. */
    fun startCaptureList(listener: DataCallback, list: List<Any?>, dispatch: Boolean): Job

    /**
     * Takes no dispatch flag, unlike startCaptureList, and none of the aliases below route to it,
     * so how it shows loading is left to the implementation.
     */
    fun startCaptureListDefault(listener: DataCallback, list: List<Any?>): Job

    /**
     * queryAuthorize forwards here unchanged.
     */
    fun fetchAuthorize(uid: String): FlowWarp<Authorize>

    /**
     * download forwards here with the same three arguments.
     */
    fun fetchFile(uid: String, code: Int, path: String): FlowWarp<ResponseBody>

    /**
     * Takes a whole BundleRequestBody and yields a raw JsonObject rather than SqlDataResponse;
     * postData(uid, body), submitBundle and submitData all land here.
     */
    fun fetchPrintRecords(uid: String, params: BundleRequestBody): FlowWarp<JsonObject>

    /**
     * Takes no uid, so which account it asks about is decided by the implementation alone.
     */
    fun fetchBaseResponse(): FlowWarp<BaseResponse>

    /**
     * The uid default is evaluated on each call, so a changed UID or book name is picked up.
     * execute is true when left out, and the flag-taking aliases below pass their Boolean into it.
     */
    fun fetchSqlData(
        uid: String = BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
        code: Int,
        params: FormRequestBody,
        execute: Boolean = true
    ): FlowWarp<SqlDataResponse>

    /**
     * The same query without the execute flag; no alias reaches it, so callers must name it
     * directly.
     */
    fun fetchSqlDataAlways(uid: String, code: Int, params: FormRequestBody): FlowWarp<SqlDataResponse>

    /**
     * Returns a BaseResponse rather than rows, and has no alias.
     */
    fun submitParams(uid: String, code: Int, params: FormRequestBody): FlowWarp<BaseResponse>

    /**
     * lookupAccount and queryAccountSets both forward here; the uid is passed as given, never
     * defaulted.
     */
    fun fetchSqlDataByTel(uid: String, tel: String): FlowWarp<SqlDataResponse>

    fun verifyLogin(uid: String, pwd: String, pcd: String, id: String): FlowWarp<BaseResponse>

    /**
     * Has the same signature as uploadDocument, but upload(RequestParams, …) reaches only
     * uploadDocument.
     */
    fun uploadAttachment(uid: String, params: String, file: FileRequestBody): FlowWarp<BaseResponse>

    /**
     * fetchSessionToken and getKeyByTel are plain aliases of this.
     */
    fun fetchToken(tel: String, key: String): FlowWarp<Token>

    /**
     * params is a BillImage, whose toString is its Gson JSON; addBillImage forwards here.
     */
    fun uploadBill(uid: String, params: BillImage, file: FileRequestBody): FlowWarp<BaseResponse>

    fun uploadDocument(uid: String, params: String, file: FileRequestBody): FlowWarp<BaseResponse>

    /** Cancels the request started under key, or the latest one when key is null. */
    fun dispose(any: Any?)

    /** With null, drops every pending request so no result is delivered any more. */
    fun setCallback(listener: DataCallback?) {}

    // ---- The same requests under the names screens call them by ----

    /** Callback form: params[0] is the query number, the rest its parameters. */
    fun load(listener: DataCallback, params: List<Any?>): Job = startCaptureList(listener, params, true)

    /**
     * code goes first, then the spread args, matching the list[0] rule of startCaptureList. For
     * example, load(cb, 71, "x", 2) sends [71, "x", 2] with the loading indicator on, and a null
     * among args stays in the list.
     */
    fun load(listener: DataCallback, code: Int, vararg args: Any?): Job = startCaptureList(listener, listOf(code, *args), true)

    /**
     * loadWithFlag, execute, queryList(…, dispatch) and loadList(…, dispatch) are the only
     * callback forms that let the caller turn the indicator off; every other callback alias passes
     * true.
     */
    fun loadWithFlag(listener: DataCallback, params: List<Any?>, dispatch: Boolean): Job =
        startCaptureList(listener, params, dispatch)

    fun execute(listener: DataCallback, params: List<Any?>, dispatch: Boolean): Job =
        startCaptureList(listener, params, dispatch)

    /**
     * query, queryList, request, submit, send, loadList, loadPage and the code-plus-args names all
     * reduce to the same startCaptureList call, so the name says nothing about what the server
     * does.
     */
    fun query(listener: DataCallback, params: List<Any?>): Job = startCaptureList(listener, params, true)

    fun query(listener: DataCallback, code: Int, vararg args: Any?): Job = startCaptureList(listener, listOf(code, *args), true)

    fun queryList(listener: DataCallback, params: List<Any?>): Job = startCaptureList(listener, params, true)

    fun queryList(listener: DataCallback, params: List<Any?>, dispatch: Boolean): Job =
        startCaptureList(listener, params, dispatch)

    fun queryList(listener: DataCallback, code: Int, vararg args: Any?): Job = startCaptureList(listener, listOf(code, *args), true)

    fun request(listener: DataCallback, params: List<Any?>): Job = startCaptureList(listener, params, true)

    fun submit(listener: DataCallback, params: List<Any?>): Job = startCaptureList(listener, params, true)

    fun submit(listener: DataCallback, code: Int, vararg args: Any?): Job = startCaptureList(listener, listOf(code, *args), true)

    fun send(listener: DataCallback, params: List<Any?>): Job = startCaptureList(listener, params, true)

    fun loadList(listener: DataCallback, params: List<Any?>): Job = startCaptureList(listener, params, true)

    fun loadPage(listener: DataCallback, params: List<Any?>): Job = startCaptureList(listener, params, true)

    fun loadList(listener: DataCallback, params: List<Any?>, dispatch: Boolean): Job =
        startCaptureList(listener, params, dispatch)

    fun fetchList(listener: DataCallback, code: Int, vararg args: Any?): Job = startCaptureList(listener, listOf(code, *args), true)

    fun queryReport(listener: DataCallback, code: Int, vararg args: Any?): Job = startCaptureList(listener, listOf(code, *args), true)

    fun queryRanking(listener: DataCallback, code: Int, vararg args: Any?): Job = startCaptureList(listener, listOf(code, *args), true)

    fun queryBatches(listener: DataCallback, code: Int, vararg args: Any?): Job = startCaptureList(listener, listOf(code, *args), true)

    fun requestBatches(listener: DataCallback, params: List<Any?>): Job = startCaptureList(listener, params, true)

    /** Flow form: query number code with its parameters in body, for the account uid ("<UID>/<book>"). */
    fun query(uid: String = defaultUid(), id: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> =
        fetchSqlData(uid, id, body)

    /** Posts a whole bill bundle (Bill2.api) and gives the JSON reply. */
    fun postData(uid: String = defaultUid(), body: BundleRequestBody): FlowWarp<JsonObject> = fetchPrintRecords(uid, body)

    /**
     * Up to the flag-taking group below, the flow aliases differ only in name and in whether uid
     * is given; each leaves execute at its default of true.
     */
    fun queryAsync(uid: String, code: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(uid, code, body)

    fun postData(uid: String = defaultUid(), code: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> =
        fetchSqlData(uid, code, body)

    fun request(uid: String, code: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(uid, code, body)

    fun submitForm(uid: String, code: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(uid, code, body)

    fun queryOrderType(uid: String, code: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(uid, code, body)

    /**
     * A null uid falls back to defaultUid() at call time, just as an omitted one does.
     */
    fun postForm(uid: String? = null, sqlId: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> =
        fetchSqlData(uid ?: defaultUid(), sqlId, body)

    /**
     * These single-number aliases always use defaultUid(), so they cannot reach any other uid.
     */
    fun querySql(procId: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), procId, body)

    fun sqlRequest(procId: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), procId, body)

    fun postQuery(code: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), code, body)

    fun fetchData(queryId: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), queryId, body)

    fun queryData(id: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), id, body)

    fun postDataTo(mid: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), mid, body)

    fun postOrders(type: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), type, body)

    fun loadFormData(type: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), type, body)

    fun postSqlQuery(apiType: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), apiType, body)

    fun getBillList(cmd: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), cmd, body)

    fun postBill(type: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), type, body)

    fun requestSqlData(sqlId: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), sqlId, body)

    // Bill presenters' spellings; the flag says whether the loading indicator shows.
    fun query(sqlId: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), sqlId, body)

    fun postData(sqlId: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> = fetchSqlData(defaultUid(), sqlId, body)

    /**
     * Whatever the Boolean is named here (scheduled, refresh, showProgress, dispatch), it is
     * passed as the execute argument of fetchSqlData.
     */
    fun postData(procedure: Int, body: FormRequestBody, scheduled: Boolean): FlowWarp<SqlDataResponse> =
        fetchSqlData(defaultUid(), procedure, body, scheduled)

    fun postForm(command: Int, body: FormRequestBody, refresh: Boolean): FlowWarp<SqlDataResponse> =
        fetchSqlData(defaultUid(), command, body, refresh)

    /**
     * Unlike its siblings, dispatch here has a default of true.
     */
    fun fetchData(command: Int, body: FormRequestBody, dispatch: Boolean = true): FlowWarp<SqlDataResponse> =
        fetchSqlData(defaultUid(), command, body, dispatch)

    fun queryData(sqlId: Int, body: FormRequestBody, showProgress: Boolean): FlowWarp<SqlDataResponse> =
        fetchSqlData(defaultUid(), sqlId, body, showProgress)

    /** Goods screens: query number mkey with params (the loading indicator as params asks). */
    fun query(mkey: Int, params: RequestParams): FlowWarp<SqlDataResponse> =
        fetchSqlData(defaultUid(), mkey, params.toBody(), params.showLoading)

    /** Goods screens: uploads a goods picture (addBSimage2.api), params formatted as the Param text. */
    fun upload(params: RequestParams, files: FileRequestBody): FlowWarp<BaseResponse> =
        uploadDocument(defaultUid(), params.toBody().formatParams(false), files)

    /**
     * Same call as queryList(listener, code, …), with the indicator on.
     */
    fun sendRequest(listener: DataCallback, code: Int, vararg args: Any?): Job =
        startCaptureList(listener, listOf(code, *args), true)

    fun fetchSessionToken(tel: String, key: String): FlowWarp<Token> = fetchToken(tel, key)

    fun getKeyByTel(tel: String, key: String): FlowWarp<Token> = fetchToken(tel, key)

    fun queryAuthorize(uid: String): FlowWarp<Authorize> = fetchAuthorize(uid)

    fun lookupAccount(uid: String, tel: String): FlowWarp<SqlDataResponse> = fetchSqlDataByTel(uid, tel)

    fun queryAccountSets(uid: String, tel: String): FlowWarp<SqlDataResponse> = fetchSqlDataByTel(uid, tel)

    /**
     * Forwards code and path to fetchFile unchanged and returns the raw ResponseBody, which the
     * caller reads.
     */
    fun download(uid: String, code: Int, path: String): FlowWarp<ResponseBody> = fetchFile(uid, code, path)

    fun addBillImage(uid: String, params: BillImage, file: FileRequestBody): FlowWarp<BaseResponse> = uploadBill(uid, params, file)

    fun submitBundle(uid: String, params: BundleRequestBody): FlowWarp<JsonObject> = fetchPrintRecords(uid, params)

    fun submitData(uid: String, params: BundleRequestBody): FlowWarp<JsonObject> = fetchPrintRecords(uid, params)

    /** Cancels the requests started under key, or the latest one when key is null. */
    fun cancel(any: Any?) = dispose(any)
}

/** The account a query runs against: "<UID>/<book name>". */
private fun defaultUid(): String = BaseApplication.getUID() + "/" + BaseApplication.getBookName()
