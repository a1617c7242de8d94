package entry

/**
 * Bill2.api 详细成功响应中的 Result 块：服务器单据ID、单据编号、提示信息、审核完成标志。
 * 属性名即 JSON 键。
 */
data class Result(
    val GUID: String = "",
    val Mess: String = "",
    val Result: Int = 0,
    val O_BillID: Int = 0,
    val O_BillType: Int = 0,
    val O_BillSN: String = "",
    val 审核完成: Int = 0
)
