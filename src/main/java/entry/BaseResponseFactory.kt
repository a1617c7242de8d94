/*
 * Lets Gson send parameterized CloudBaseResponse types to BaseResponseTypeAdapter, passing the
 * first type argument as the type of the data field; any other type goes on to Gson's other
 * adapters.
 */
package entry

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType

/**
 * 解析cloud响应包装类的主要TypeAdapterFactory
 */
class BaseResponseFactory : TypeAdapterFactory {
    /**
     * For CloudBaseResponse<User>, cls is User; a raw CloudBaseResponse is not a
     * ParameterizedType, so it is not handled here.
     */
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val returnType = type.type
        // 判断 Gson 预处理的实际泛型类型是否是 ParameterizedType ( 非自定义 Model )，并且原始类型是自定义的基类 CloudBaseResponse
        if (returnType is ParameterizedType && CloudBaseResponse::class.java.isAssignableFrom(type.rawType)) {
            // 如果是，将实际的泛型捕获
            val cls = returnType.actualTypeArguments[0]
            // 将捕获的泛型继续交给 Gson 预处理
            @Suppress("UNCHECKED_CAST")
            return BaseResponseTypeAdapter<Any?>(gson, cls) as TypeAdapter<T>
        }
        // Returning null tells Gson to try the next factory.
        return null
    }
}
