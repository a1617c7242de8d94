/*
 * Checks and stores the two server addresses. loadServerAddress calls test() on the tel server,
 * then, unless the build is local, asks the platform server for its print check. Only after that
 * does it save the tel address under "neturladd" and make it the base URL. Each stage's error
 * shows its own message and is rethrown, so the caller's flow still fails.
 */
package app.util

import android.content.Context
import androidx.core.content.edit
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.api.ApiClient
import app.api.GsonConverterFactory
import app.util.DialogUtils.showMessage
import app.util.PrefsHelper.getDefaultPreferences
import app.util.PrefsHelper.putDefaultValue
import app.api.NetApis
import app.api.PrintApi
import entry.BaseResponse
import flow.CallAdapterFactory
import flow.FlowWarp
import retrofit2.Retrofit

object ServerApi {

    private fun toHttpUrl(s: String): NetApis {
        return ApiClient.createNetApis("http://$s")
    }

    private fun extractResponse(api: NetApis) = api.test()

    private fun onTelServerError(context: Context, e: Throwable) {
        showMessage(context, "服务器地址错误")
        throw e
    }

    private fun resolvePlatform(context: Context, platformServer: String, resp: BaseResponse): FlowWarp<BaseResponse> {
        // Local builds skip the platform check and pass the tel server's response on.
        if (BuildFlags.isLocal) return FlowWarp.just(resp)
        return requestPlatform(context, platformServer)
    }

    private fun saveTelServer(context: Context, telServer: String, resp: BaseResponse): BaseResponse {
        // requireSuccess runs before anything is stored.
        resp.requireSuccess()
        getDefaultPreferences(context).edit { putString("neturladd", telServer) }
        BaseApplication.setBaseHttp(telServer)
        return resp
    }

    private fun savePlatformServer(context: Context, platformServer: String, response: BaseResponse): BaseResponse {
        response.requireSuccess()
        putDefaultValue(context, "serverAddress", platformServer)
        return response
    }

    private fun onPlatformServerError(context: Context, e: Throwable) {
        showMessage(context, "平台地址错误")
        throw e
    }

    fun loadServerAddress(context: Context, telServer: String, platformServer: String) =
        FlowWarp.just(telServer)
        .map(::toHttpUrl)
        .concatMap(::extractResponse)
        .catchError { onTelServerError(context, it) }
        .concatMap { resolvePlatform(context, platformServer, it) }
        .map { saveTelServer(context, telServer, it) }

    fun requestPlatform(context: Context, platformServer: String): FlowWarp<BaseResponse> {
        val printApi = Retrofit.Builder()
            .client(ApiClient.HTTP_CLIENT)
            .baseUrl("http://$platformServer")
            .addCallAdapterFactory(CallAdapterFactory)
            .addConverterFactory(GsonConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()))
            .build()
            .create(PrintApi::class.java)
        // The platform address is saved here, ahead of the tel address in loadServerAddress.
        return printApi.getPrintCheck()
            .map { savePlatformServer(context, platformServer, it) }
            .catchError { onPlatformServerError(context, it) }
    }
}
