package parse

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import entry.BaseResponseFactory

/**
 * Makes the Gson the app's Retrofit services read their answers with: the server's response
 * envelopes go through BaseResponseFactory, as in PrinterCloudApi's factory.
 */
object GsonProvider {
    @JvmStatic
    fun create(): Gson = GsonBuilder().registerTypeAdapterFactory(BaseResponseFactory()).create()
}
