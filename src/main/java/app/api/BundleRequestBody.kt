/*
 * Sends an order summary built from a Bundle as a multipart form whose Param part holds
 * gb2312-encoded JSON, building the form once on first use.
 */
package app.api

import android.os.Bundle
import app.order.OrderSummary
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/**
 * 把 Bundle 生成的 JSON 以 gb2312 编码放入 multipart 表单提交
 */
class BundleRequestBody(val bundle: Bundle) : RequestBody() {
    /**
     * The form is built at most once, so contentLength, contentType and writeTo all report on the
     * same body.
     */
    private val bodyLazy = lazy {
        val summary = OrderSummary.create(bundle)
        MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("Submit", "提交")
            // Single quotes in the JSON are doubled (it's becomes it''s) before gb2312 encoding.
            // The Param part carries no content type of its own.
            addPart(MultipartBody.Part.createFormData("Param", null,
                summary
                    .toJson()
                    .toString()
                    .replace("'", "''")
                    .toByteArray(charset("gb2312")).toRequestBody()
            ))
        }.build()
    }

    private val body by bodyLazy
    override fun contentLength(): Long {
        return body.contentLength()
    }

    override fun contentType(): MediaType? {
        return body.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        body.writeTo(sink)
    }
}
