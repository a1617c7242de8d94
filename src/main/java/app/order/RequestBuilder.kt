/*
 * Creates a JsonRequest on the bundle and runs init on it to add sections.
 */
package app.order

import android.os.Bundle

/**
 * 生成单据请求
 */
fun buildSession(dataBundle: Bundle, init: JsonRequest.() -> Unit): JsonRequest {
    return JsonRequest(dataBundle).also(init)
}
