package app.api

import entry.SqlDataResponse
import flow.FlowWarp
import loader.DataLoader

/** Positional parameters of a report query (a FormRequestBody under the name report screens use). */
typealias ReportQuery = FormRequestBody

/** Positional parameters of a SQL procedure call (a FormRequestBody under another name). */
typealias SqlParams = FormRequestBody

/**
 * Runs query number procId with params through loader, for the account uid ("<UID>/<book>"; the
 * current one when null).
 */
fun postData(loader: DataLoader, uid: String?, procId: Int, vararg params: Any?): FlowWarp<SqlDataResponse> {
    // Callers also hand over a ready body (GoodsReceiptStatFragment); it is sent as it is.
    val body = params.singleOrNull() as? FormRequestBody ?: FormRequestBody(*params)
    return if (uid == null) loader.postData(code = procId, body = body)
    else loader.postData(uid, procId, body)
}
