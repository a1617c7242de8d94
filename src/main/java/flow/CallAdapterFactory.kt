package flow

import kotlinx.coroutines.flow.flow
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Lets Retrofit interface methods return FlowWarp<T>: each collection runs the call once
 * (blocking, on the collector's dispatcher) and emits the body, or fails with HttpException.
 */
object CallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != FlowWarp::class.java) return null
        check(returnType is ParameterizedType) { "FlowWarp must be parameterized" }
        val responseType = getParameterUpperBound(0, returnType)
        return object : CallAdapter<Any, FlowWarp<Any>> {
            override fun responseType(): Type = responseType

            override fun adapt(call: Call<Any>): FlowWarp<Any> {
                return FlowWarp(flow {
                    val response = call.clone().execute()
                    val body = response.body()
                    if (!response.isSuccessful || body == null) throw HttpException(response)
                    emit(body)
                })
            }
        }
    }
}
