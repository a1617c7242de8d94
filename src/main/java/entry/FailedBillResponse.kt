package entry

/**
 * Bill2.api 的失败响应：{"BillID": 0, "Result": "提示", "D1_Data": [...], "D2_Data": [...]}，
 * D1/D2 为出错的明细提示行（AlertData）。
 */
class FailedBillResponse(
    val BillID: Int = 0,
    val Result: String = "",
    val D1_Data: List<AlertData> = emptyList(),
    val D2_Data: List<AlertData> = emptyList()
)
