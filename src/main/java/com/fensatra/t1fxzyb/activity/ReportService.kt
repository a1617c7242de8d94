package com.fensatra.t1fxzyb.activity

import android.content.res.Resources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import flow.ApiProvider
import app.api.FileRequestBody
import app.api.FormRequestBody
import app.api.HttpConnectCapture
import app.api.LoaderFactory
import entry.Authorize
import entry.BaseResponse
import entry.SqlDataResponse
import entry.Token
import flow.FlowWarp
import kotlinx.coroutines.Job
import loader.DataCallback

/**
 * The report API the screens call without a loader of their own: numbered queries whose rows go
 * to a screen's DataCallback (through the loader LoaderFactory makes for that screen, offline or
 * online), and the server calls that return a stream (authorisation, photo uploads).
 */
object ReportService {
    /** The stream calls need no screen: they only go to the ERP server. */
    private val server = HttpConnectCapture().apply { provider = NoScreen }

    /** The provider of the stream calls: no screen, so no loading dialog of their own (the caller shows its own). */
    private object NoScreen : ApiProvider, LifecycleOwner {
        private val registry = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
        override fun lifecycle(): Lifecycle = registry
        override fun resources(): Resources = Resources.getSystem()
        override fun showLoading() {}
        override fun hideLoading() {}
    }

    /** The authorisation (Info.api) of the UID. */
    @JvmStatic
    fun getInfo(uid: String): FlowWarp<Authorize> = server.fetchAuthorize(uid)

    /** Fetches the session key for an authorisation code / phone number (GETKEYBYTEL.API). */
    @JvmStatic
    fun authorize(tel: String, key: String): FlowWarp<Token> = server.fetchToken(tel, key)

    /** Runs numbered query code with params on the server. */
    @JvmStatic
    fun postData(uid: String, code: Int, params: FormRequestBody): FlowWarp<SqlDataResponse> =
        server.fetchSqlDataAlways(uid, code, params)

    /** Submits a record through numbered call code (rows: 单据ID, Re, 结果). */
    @JvmStatic
    fun submitOrder(uid: String, code: Int, params: FormRequestBody): FlowWarp<SqlDataResponse> =
        server.fetchSqlDataAlways(uid, code, params)

    /** Uploads one visit photo (AddMobPhotos.api); params = "0,orderId,photoTypeId,index". */
    @JvmStatic
    fun uploadFile(uid: String, params: String, file: FileRequestBody): FlowWarp<BaseResponse> =
        server.uploadAttachment(uid, params, file)

    /** Runs the query args (call code first, then its parameters); the rows go to owner. */
    @JvmStatic
    fun fetch(owner: DataCallback, args: List<Any?>): Job = LoaderFactory.create(owner, 0).startCaptureListDefault(owner, args)

    @JvmStatic
    fun load(owner: DataCallback, args: List<Any?>): Job = fetch(owner, args)

    @JvmStatic
    fun loadList(owner: DataCallback, args: List<Any?>): Job = fetch(owner, args)

    /** Runs query code with the parameters args; the rows go to owner. */
    @JvmStatic
    fun query(owner: DataCallback, code: Int, vararg args: Any?): Job = fetch(owner, listOf<Any?>(code) + args)

    /** The photo types of field visits (call 167: 1000, 1, user id; rows 照片类型ID, 照片类型), for the screen owner. */
    @JvmStatic
    fun queryPhotoTypes(owner: Any, callback: DataCallback, vararg args: Any?): Job =
        LoaderFactory.create(owner, 0).startCaptureListDefault(callback,
            if (args.isEmpty()) listOf(167, 1000, 1, BaseApplication.getUserID()) else args.toList())
}
