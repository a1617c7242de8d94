package loader

import app.api.BundleRequestBody
import app.api.FileRequestBody
import app.api.FormRequestBody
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

    fun startCaptureListDefault(listener: DataCallback, list: List<Any?>): Job

    fun fetchAuthorize(uid: String): FlowWarp<Authorize>

    fun fetchFile(uid: String, code: Int, path: String): FlowWarp<ResponseBody>

    fun fetchPrintRecords(uid: String, params: BundleRequestBody): FlowWarp<JsonObject>

    fun fetchBaseResponse(): FlowWarp<BaseResponse>

    fun fetchSqlData(
        uid: String = BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
        code: Int,
        params: FormRequestBody,
        execute: Boolean = true
    ): FlowWarp<SqlDataResponse>

    fun fetchSqlDataAlways(uid: String, code: Int, params: FormRequestBody): FlowWarp<SqlDataResponse>

    fun submitParams(uid: String, code: Int, params: FormRequestBody): FlowWarp<BaseResponse>

    fun fetchSqlDataByTel(uid: String, tel: String): FlowWarp<SqlDataResponse>

    fun verifyLogin(uid: String, pwd: String, pcd: String, id: String): FlowWarp<BaseResponse>

    fun uploadAttachment(uid: String, params: String, file: FileRequestBody): FlowWarp<BaseResponse>

    fun fetchToken(tel: String, key: String): FlowWarp<Token>

    fun uploadBill(uid: String, params: BillImage, file: FileRequestBody): FlowWarp<BaseResponse>

    fun uploadDocument(uid: String, params: String, file: FileRequestBody): FlowWarp<BaseResponse>

    /** Cancels the request started under key, or the latest one when key is null. */
    fun dispose(any: Any?)
}
