/*
 * Runs server queries for a DataCallback and exposes the network calls of ApiClient.netApis as
 * flows with loading hooks attached. The startCapture entry points treat the first element as the
 * request code and wrap the rest in a FormRequestBody. launchFetch then collects fetchSqlData in
 * the lifecycle's coroutine scope and records the job through putJob. Running jobs are kept in
 * disposables, keyed by formatted parameters plus code, with lastRequestKey naming the newest.
 * Both are touched only under a lock on this instance, and dispose and setCallback cancel jobs
 * from that map.
 */
package app.api

import android.content.res.Resources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import app.util.TokenCodec
import app.util.toInt
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import com.google.gson.JsonObject
import entry.Authorize
import entry.BaseResponse
import entry.BillImage
import entry.SqlDataResponse
import entry.Token
import flow.ApiProvider
import flow.FlowWarp
import flow.SchedulerType
import okhttp3.ResponseBody
import loader.DataCallback
import loader.DataLoader
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class HttpConnectCapture : DataLoader {

    /**
     * Must be assigned before the first request: lifecycle, resources and the loading hooks all
     * read it, and reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var provider :  ApiProvider

    protected val lifecycle: Lifecycle get() = provider.lifecycle()

    val resources: Resources get() = provider.resources()

    /**
     * dispose falls back to this key, and it keeps its value after that job finishes or is
     * cancelled.
     */
    protected  var  lastRequestKey = ""

    protected val disposables = HashMap<Any, Job>(32)


    override fun startCaptureVarargs(listener: DataCallback, vararg objects: Any): Job {
        // With a single element the slice 1..0 is empty, and an empty argument array throws
        // ArrayIndexOutOfBoundsException at objects[0].
        return launchFetch(listener, true, objects[0].toInt(), FormRequestBody(*objects.sliceArray(1..objects.lastIndex)))
    }

    override fun startCaptureList(listener: DataCallback, list: List<Any?>, dispatch: Boolean): Job {
        // Unlike the other two entry points, the caller decides whether loading is shown; an empty
        // list throws IndexOutOfBoundsException from list[0].
        return launchFetch(listener, dispatch, list[0].toInt(), FormRequestBody(list.subList(1, list.size)))
    }

    override fun startCaptureListDefault(listener: DataCallback, list: List<Any?>): Job {
        return launchFetch(listener, true, list[0].toInt(), FormRequestBody(list.subList(1, list.size)))
    }


    override fun fetchAuthorize(uid: String): FlowWarp<Authorize> {

        return ApiClient.netApis.getInfo(uid).applySchedulers()
    }

    override fun fetchFile(uid: String, code: Int, path: String): FlowWarp<ResponseBody> {

        return ApiClient.netApis.getFileData(uid, code, path).applySchedulers()
    }

    override fun fetchPrintRecords(uid: String, params: BundleRequestBody): FlowWarp<JsonObject> {
        return ApiClient.netApis.postBillData(uid, params).applySchedulers()
    }

    override fun fetchBaseResponse(): FlowWarp<BaseResponse> {
        return ApiClient.netApis.test().applySchedulers()
    }

    override fun fetchSqlData(
        uid: String,
        code: Int,
        params: FormRequestBody,
        execute: Boolean
    ): FlowWarp<SqlDataResponse> {

        // execute only switches the showLoading and hideLoading calls on or off; the request is
        // sent either way.
        return ApiClient.netApis.postData(uid, code, params).applySchedulers(dispatch = execute)
    }

    override fun fetchSqlDataAlways(uid: String, code: Int, params: FormRequestBody): FlowWarp<SqlDataResponse> {
        return fetchSqlData(uid, code, params, true)
    }

    override fun submitParams(uid: String, code: Int, params: FormRequestBody): FlowWarp<BaseResponse> {
        return ApiClient.netApis.dataOffLine(uid, code, params)
    }

    override fun fetchSqlDataByTel(uid: String, tel: String): FlowWarp<SqlDataResponse> {
        return ApiClient.netApis.getZtList(uid, tel).applySchedulers()
    }

    override fun verifyLogin(uid: String, pwd: String, pcd: String, id: String): FlowWarp<BaseResponse> {
        // No network call is made: pwd is emitted once and checked locally against pcd.
        return FlowWarp.just(pwd).map {
            verifyPassword(pcd, it)
        }
    }



    override fun uploadAttachment(uid: String, params: String, file: FileRequestBody): FlowWarp<BaseResponse> {
        return ApiClient.netApis.addMobPhotos(uid, params, file).applySchedulers(SchedulerType.IO)
    }

    /**
     * Decodes keywords with TokenCodec and compares the result to password; on a match success
     * becomes 1, otherwise success keeps its default and Result carries a fixed message.
     */
    private fun verifyPassword(password: String, keywords: String): BaseResponse {

        val response = BaseResponse()
        if (TokenCodec.decode(keywords) == password) {
            response.success = 1
        } else {
            response.Result = "密码错误"
        }
        return response
    }

    override fun fetchToken(tel: String, key: String):FlowWarp<Token>{
        return ApiClient.netApis.getKeyByTel(tel,key).applySchedulers()

    }

    override fun uploadBill(uid: String, params: BillImage, file: FileRequestBody): FlowWarp<BaseResponse> {
        return ApiClient.netApis.addBillImage(uid, params, file).applySchedulers(SchedulerType.IO)
    }

    override fun uploadDocument(
        uid: String,
        params: String,
        file: FileRequestBody
    ): FlowWarp<BaseResponse> {
        return ApiClient.netApis.addGoodsImage(uid, params, file).applySchedulers(SchedulerType.IO)
    }

    override fun dispose(any: Any?) {
        synchronized(this){
            // Without an explicit key the most recent request is cancelled
            val key = any ?: lastRequestKey
            disposables.remove(key)?.cancel("cancel")
        }
    }

    override fun setCallback(listener: DataCallback?) {
        // A non-null listener changes nothing; null cancels and forgets every registered job.
        if (listener != null) return
        synchronized(this) {
            disposables.values.forEach { it.cancel("cancel") }
            disposables.clear()
        }
    }

    protected fun <T> FlowWarp<T>.applySchedulers(
        subscribe: CoroutineDispatcher = Dispatchers.Default,
        dispatch: Boolean = true
    ): FlowWarp<T> {
        // buffer(3) lets upstream run up to three values ahead of a slow collector; when dispatch
        // is true, showLoading runs on Main before collection starts.
        val upstream = buffer(3).onStart {
            if (dispatch)
                withContext(Dispatchers.Main) {
                    provider.showLoading()
                }
        }.onCompletion {

            if (dispatch) {
                // NonCancellable lets hideLoading still run when collection was cancelled by
                // dispose or a repeated request, so the indicator is not left showing.
                withContext(NonCancellable + Dispatchers.Main) {
                    provider.hideLoading()
                }

            }
        }

        return FlowWarp(upstream).flowOn(subscribe)
    }

    protected open  fun launchFetch(listener: DataCallback, dispatch: Boolean, code: Int, params: FormRequestBody): Job {
        // Plain string concatenation: if the formatted parameters are "a=1" and code is 12, the
        // key is "a=112".
        val key = params.formatParams(false) + code
        // The lifecycle scope cancels this job when the lifecycle is destroyed; uid comes from the
        // default declared on DataLoader.
        val job = lifecycle.coroutineScope.launch {
            // catch sends upstream failures to onError and passes null as the exception for a
            // Throwable that is not an Exception.
            fetchSqlData(code = code, params = params, execute = dispatch).unwrap()
                .catch { throwable ->
                    listener.onError(throwable.message, throwable as? Exception)

                }.collect { response ->
                    try {

                        // A failure in toMapList or in the listener goes to onError as well, so
                        // the job is not cancelled by it.
                        listener.onDataLoaded(response.toMapList(), response.keywords, response.isEmpty())

                    } catch (throwable: Throwable) {

                        listener.onError(throwable.message, throwable as? Exception)

                    }
                }
        }
        // A repeated request with the same key replaces the running one
        putJob(key, job)?.cancel("repeat")
        return job

    }

    /**
     * Stores the job under its key, as the last request, and returns the job it replaces. A
     * finished job leaves the map.
     */
    protected fun putJob(key: String, job: Job): Job? {
        val oldJob = synchronized(this) {
            lastRequestKey = key
            disposables.put(key, job)
        }
        // If the job has already finished, this handler runs at once and removes the entry just
        // added.
        job.invokeOnCompletion {
            synchronized(this@HttpConnectCapture) {
                // The identity check stops an older job, cancelled by a repeat with the same key,
                // from removing the job that replaced it.
                if (disposables[key] === job) disposables.remove(key)
            }
        }
        return oldJob
    }
}
