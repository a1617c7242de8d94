/*
 * Reads and writes the outer envelope of return_code, return_msg and return_data, handing objects
 * and arrays in return_data to Gson as the captured type cls. read accepts the keys in any order,
 * throws IllegalStateException on non-object input or unknown keys, and builds a
 * CloudBaseResponse; write always emits all three keys, writing non-null data through Gson's
 * adapter for cls.
 */
package entry

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Type

/**
 * 专门用于处理外层结构的基础类型解析 TypeAdapter
 */
class BaseResponseTypeAdapter<T>(private val gson: Gson, private val cls: Type) :
    TypeAdapter<CloudBaseResponse<T>>() {
    @Suppress("UNCHECKED_CAST")
    override fun read(`in`: JsonReader): CloudBaseResponse<T> {
        if (`in`.peek() != JsonToken.BEGIN_OBJECT) throw IllegalStateException()
        `in`.beginObject()
        // Keys missing from the JSON keep these defaults: code 0, empty message, null data.
        var returnCode = 0
        var returnMsg = ""
        var returnData: T? = null
        // 遍历 Json 的键值
        while (`in`.hasNext()) {
            // 以键为基准，传入不同的处理逻辑
            when (`in`.nextName()) {
                "return_code" -> returnCode = `in`.nextInt()
                "return_msg" -> when (`in`.peek()) {
                    JsonToken.STRING -> returnMsg = `in`.nextString()
                    JsonToken.NULL -> `in`.skipValue()
                    else -> throw IllegalStateException()
                }
                "return_data" -> when (`in`.peek()) {
                    // Primitive values are cast to T unchecked; the cast is erased, so a mismatch
                    // only shows where the caller uses the data.
                    JsonToken.STRING -> returnData = `in`.nextString() as T
                    JsonToken.NULL -> {
                        `in`.nextNull()
                        returnData = null
                    }
                    // 当判断为 Json 对象时，为下一层的 Model 数据类型，直接交给 Gson 解析
                    JsonToken.BEGIN_OBJECT,JsonToken.BEGIN_ARRAY -> returnData = gson.fromJson(`in`, cls)
                    // Every JSON number comes back as a Double, so 5 becomes 5.0, whatever T is.
                    JsonToken.NUMBER -> returnData = `in`.nextDouble() as T
                    JsonToken.BOOLEAN -> returnData = `in`.nextBoolean() as T
                    else -> throw IllegalStateException()
                }
                else -> throw IllegalStateException()
            }
        }
        // endObject needs every value consumed, which is why each branch above reads or skips its
        // value.
        `in`.endObject()
        return CloudBaseResponse(returnCode, returnData, returnMsg)
    }

    @Suppress("UNCHECKED_CAST")
    override fun write(out: JsonWriter, value: CloudBaseResponse<T>) {
        out.beginObject()
        out.name("return_code").value(value.returnCode.toLong())
            .name("return_msg").value(value.returnMsg)
            .name("return_data")
            // 检查当前寄存值是否为null，如果是则注册null并跳过
            if (value.returnData == null) out.nullValue() else {
                gson.getAdapter(TypeToken.get(cls) as TypeToken<T>).write(out, value.returnData)
            }
        out.endObject()
    }
}
