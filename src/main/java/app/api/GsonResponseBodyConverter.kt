/*
 * Turns a Retrofit response body into T with a Gson TypeAdapter. After reading one value, the
 * reader must be at end of document, so trailing content counts as a failure. Small bodies are
 * read fully into a string so error messages can carry the raw text, while larger ones are
 * streamed. The body is closed by use in every case.
 */
package app.api

import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonToken
import okhttp3.ResponseBody
import retrofit2.Converter
import java.io.StringReader

/**
 * 自定义响应转换器
 *
 * @param T 响应类型
 * @property gson Gson
 * @property typeAdapter TypeAdapter<T> 适配器
 * @constructor Retrofit数据转换器
 */
class GsonResponseBodyConverter<T>(
    private val gson: Gson,
    private val typeAdapter: TypeAdapter<T>
) : Converter<ResponseBody, T?> {

    override fun convert(value: ResponseBody): T? {
        // The 500 threshold also covers an unknown length, reported as -1, so bodies of unknown
        // size are read fully into memory.
        return value.use {
            /** 内容脱离Body */
            val reader = if (value.contentLength() <= 500) StringReader(value.string()) else value.charStream()
            return runCatching {
                val jsonReader = gson.newJsonReader(reader)
                typeAdapter.read(jsonReader).apply {
                    // 验证是否完整的Json
                    if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                        // For input such as {}{}, the first object parses but a further token
                        // remains, so the whole conversion fails.
                        throw JsonIOException("非法Json")
                    }
                }
            }.getOrElse {
                // 如果解析失败 重置Reader 获取内容
                if (reader !is StringReader) throw JsonParseException("解析Json失败", it)
                // A StringReader with no mark resets to the start, so the message contains the
                // full body text, while a streamed reader cannot be reread.
                reader.reset()
                throw JsonParseException("解析Json失败${reader.readText()}")
            }
        }
    }
}
