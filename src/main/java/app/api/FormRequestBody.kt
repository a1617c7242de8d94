/*
 * Wraps a list of parameters as an OkHttp form-encoded request body. The bytes are built once at
 * construction from toString, which hands the parameters to StringUtils.buildArgs, so
 * contentLength and writeTo report and send the same fixed bytes. formatParams gives a second
 * rendering as a comma-separated SQL-style literal list.
 */
package app.api

import app.util.StringUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * 表单请求参数
 */
class FormRequestBody(val params: List<Any?>) : RequestBody() {
    /** 请求参数字节 */
    private val contentBytes = toString().toByteArray()

    /** 内容长度 */
    private val contentLength = contentBytes.size

    /** 构造表单请求参数 **/
    constructor(vararg params: Any?) : this(params.asList())

    /**
     * @return 请求参数字符串
     */
    override fun toString(): String {
        // An empty list skips buildArgs and yields a single space, so the body is one byte rather
        // than empty.
        var formParams = " "
        params.takeIf(List<Any?>::isNotEmpty)?.apply {
            formParams = StringUtils.buildArgs(0, this.toTypedArray())
        }
        return formParams
    }

    /**
     * Counts UTF-8 bytes, not characters, so non-ASCII text makes this larger than the string
     * length.
     */
    override fun contentLength() = contentLength.toLong()

    /** 表单内容类型 **/
    override fun contentType() = "application/x-www-form-urlencoded".toMediaType()

    /**
     * 写入请求参数
     *
     * @param sink BufferedSink
     */
    override fun writeTo(sink: BufferedSink) {
        sink.write(contentBytes)
    }

    /**
     * 格式化查询参数
     *
     * @return 以逗号分隔的参数字符串
     */
    fun formatParams(formatJdbc: Boolean): String {
        return if (formatJdbc) toString()
        else {
            // Numbers stay bare, dates go through StringUtils.dateFormat, and anything else is
            // single-quoted with quotes doubled, so (1, "O'Neil", null) gives 1,'O''Neil','null'.
            params.joinToString(",") {
                if (it is Number) "$it"
                else if (it is java.util.Date) StringUtils.dateFormat.format(it)
                else "'${it.toString().replace("'", "''")}'"
            }
        }
    }

    /** 获取索引处请求参数 **/
    fun paramAt(at: Int) = params[at]
}
