/*
 * Declares the calls of a cloud printing service and builds a Retrofit client for them. The
 * binding calls are form-encoded POSTs, and the status and info queries are GETs with query
 * parameters. Every call sends app_id, access_token and one device field; the first two have
 * defaults, so callers normally pass only the device value. Kotlin evaluates those defaults at
 * each call, so the accessToken held by the factory is read when a request is made, not when the
 * service is built. The factory chooses the base URL and assembles an OkHttp client with logging,
 * a Gson converter with BaseResponseFactory, and CallAdapterFactory for the FlowWarp return types.
 */
package app.api

import com.google.gson.GsonBuilder
import entry.BaseResponseFactory
import entry.CloudBaseResponse
import entry.PrinterInfo
import entry.PrinterStatus
import flow.CallAdapterFactory
import flow.FlowWarp
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

/**
 * 云打印API接口
 * Base URL: https://mcp.jolimark.com/mcp/v3/sys/
 */
interface PrinterCloudApi {

    /**
     * 检查设备是否可以绑定
     * @param appId 应用ID
     * @param accessToken 访问令牌
     * @param deviceId 设备ID
     */
    @FormUrlEncoded
    @POST("CheckPrinterEnableBind")
    fun isPrinterBound(
        @Field("app_id") appId: String = "YOUR_APP_ID",
        @Field("access_token") accessToken: String = PrinterCloudApiFactory.accessToken,
        @Field("device_id") deviceId: String
    ): FlowWarp<CloudBaseResponse<String>>

    /**
     * 解绑设备
     * @param appId 应用ID
     * @param accessToken 访问令牌
     * @param deviceId 设备ID
     */
    @FormUrlEncoded
    @POST("UnBindPrinter")
    fun unbindPrinter(
        @Field("app_id") appId: String = "YOUR_APP_ID",
        @Field("access_token") accessToken: String = PrinterCloudApiFactory.accessToken,
        @Field("device_id") deviceId: String
    ): FlowWarp<CloudBaseResponse<String>>

    /**
     * 绑定设备
     * @param appId 应用ID
     * @param accessToken 访问令牌
     * @param deviceCodes 设备编码
     */
    @FormUrlEncoded
    @POST("BindPrinter")
    fun bindPrinter(
        @Field("app_id") appId: String = "YOUR_APP_ID",
        @Field("access_token") accessToken: String = PrinterCloudApiFactory.accessToken,
        @Field("device_codes") deviceCodes: String
    ): FlowWarp<CloudBaseResponse<PrinterInfo>>

    /**
     * 查询设备运行状态
     * @param appId 应用ID
     * @param accessToken 访问令牌
     * @param deviceId 设备ID
     */
    @GET("QueryPrinterStatus")
    fun queryPrinterStatus(
        @Query("app_id") appId: String = "YOUR_APP_ID",
        @Query("access_token") accessToken: String = PrinterCloudApiFactory.accessToken,
        @Query("device_id") deviceId: String
    ): FlowWarp<CloudBaseResponse<PrinterStatus>>

    /**
     * 查询设备基本信息
     * @param appId 应用ID
     * @param accessToken 访问令牌
     * @param deviceId 设备ID
     */
    @GET("QueryPrinterInfo")
    fun queryPrinterInfo(
        @Query("app_id") appId: String = "YOUR_APP_ID",
        @Query("access_token") accessToken: String = PrinterCloudApiFactory.accessToken,
        @Query("device_id") deviceId: String
    ): FlowWarp<CloudBaseResponse<PrinterInfo>>

    /**
     * 云打印API工厂
     */
    object PrinterCloudApiFactory {
        // baseUrl falls back to this when there is no application instance, or when the
        // cloudprintserver preference is missing or empty. A stored host:port keeps this path but
        // switches to plain http.
        const val BASE_URL = "https://mcp.jolimark.com/mcp/v3/sys/"

        /** BASE_URL, or http://<host:port>/mcp/v3/sys/ when the default preference cloudprintserver holds one. */
        @JvmStatic
        fun baseUrl(): String = com.fensatra.t1fxzyb.activity.BaseApplication.getApp()
            ?.let { app.util.PrefsHelper.getDefaultPreferences(it).getString("cloudprintserver", "") }
            ?.takeIf { it.isNotEmpty() }?.let { "http://$it/mcp/v3/sys/" } ?: BASE_URL

        /**
         * 访问令牌
         */
        var accessToken = ""

        /**
         * 创建PrinterCloudApi服务实例
         */
        fun createService(): PrinterCloudApi {
            // 创建日志拦截器
            val loggingInterceptor = HttpLoggingInterceptor()
            // BODY logs the request and response lines, the headers and the full bodies of every
            // call, form fields included. The callTimeout below caps a whole call at 90 seconds
            // even when connect, write and read each stay within their own limits.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

            // 创建OkHttpClient
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .callTimeout(90, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build()

            // 创建Retrofit实例
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl())
                .addConverterFactory(
                    GsonConverterFactory.create(
                        GsonBuilder()
                            .registerTypeAdapterFactory(BaseResponseFactory())
                            .create()
                    )
                )
                .addCallAdapterFactory(CallAdapterFactory)
                .client(okHttpClient)
                .build()

            // The base URL is read once per service, so a later preference change only reaches
            // services created afterwards. Both URL forms end in the slash that Retrofit requires
            // of a base URL.
            return retrofit.create(PrinterCloudApi::class.java)
        }
    }
}
