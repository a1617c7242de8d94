package entry

/**
 * Bill2.api 的详细成功响应：{"BillID": id, "Result": {…}}（见 entry.Result）。
 */
class BillResponse(
    val BillID: Int = 0,
    val Result: entry.Result = entry.Result(),
    val success: Int = 0
)
