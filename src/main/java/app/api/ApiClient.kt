/*
 * Holds one shared OkHttpClient and the NetApis proxy that Retrofit builds on it. Setting baseUrl
 * is what creates netApis, so baseUrl must be assigned before netApis is read, or the lateinit
 * access throws.
 */
package app.api

import android.util.Log
import flow.CallAdapterFactory
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

object ApiClient {
    private const val debug: Boolean = false   // 是否开启调试
    private fun logError(message: String) {
        Log.e("http", message)
    }

    /**
     * Reads and writes may take up to two minutes and connects up to 15 seconds. The single-thread
     * executor runs asynchronous calls one after another.
     */
    val client = OkHttpClient.Builder()
        .readTimeout(120, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .dispatcher(Dispatcher(Executors.newSingleThreadExecutor()))
        .addNetworkInterceptor(HttpLoggingInterceptor(::logError).apply {
            // debug is a constant false, so the level is NONE and nothing is logged.
            level = if (debug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        })
        .build()

    /** The shared OkHttpClient, for other Retrofit clients of the app (cloud-print token). */
    @JvmField
    val HTTP_CLIENT: OkHttpClient = client

    /** 网络请求接口对象  */
    lateinit var netApis: NetApis
        private set

    /**
     * Every assignment, even of the same value, builds a new NetApis. A URL with no ':' throws
     * IllegalStateException.
     */
    var baseUrl: String by Delegates.observable(""){ property, old, new ->
        netApis = createNetApis(new)
        if (new.split(":").size <= 1) throw IllegalStateException("不支持的网址")
    }

    fun createNetApis(serviceBaseUrl: String) =
        Retrofit.Builder()
            .client(client)
            .baseUrl(serviceBaseUrl)
            .addCallAdapterFactory(CallAdapterFactory)
            .addConverterFactory(app.api.GsonConverterFactory(GsonConverterFactory.create()))
            .build()
            .create(NetApis::class.java)
}
