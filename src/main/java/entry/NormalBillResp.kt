package entry

/**
 * Bill2.api 的简单成功响应：{"BillID": 新单据ID, "Result": "提示信息"}。
 */
class NormalBillResp(
    val BillID: Int = 0,
    val Result: String = ""
)
