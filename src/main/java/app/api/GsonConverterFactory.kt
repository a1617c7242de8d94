/*
 * Plugs into Retrofit as a converter factory. String and request-body conversion go to the wrapped
 * standard Gson factory. Response conversion is built here from a plain default Gson, with each
 * response type's TypeAdapter wrapped in GsonResponseBodyConverter.
 */
package app.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * 自定义转换器工厂
 *
 * @property delegate 被委托的转换器工厂
 * @constructor Retrofit转换器工厂
 */
class GsonConverterFactory(private val delegate: retrofit2.converter.gson.GsonConverterFactory) : Converter.Factory() {
    /** 自定义Gson **/
    private val gson = Gson()

    override fun stringConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, String>? {
        return delegate.stringConverter(type, annotations, retrofit)
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        // Requests use the delegate's Gson setup, while responses use the default Gson field, so
        // custom settings in the delegate affect only requests.
        return delegate.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)
    }

    // 获取到ResponseBody的类型,用于确定TypeAdapter
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        // 获取自定义TypeAdapter
        val typeAdapter = gson.getAdapter(TypeToken.get(type))
        // Never returns null, so Retrofit will not reach any response converter factory registered
        // after this one.
        return GsonResponseBodyConverter(gson, typeAdapter)
    }
}
