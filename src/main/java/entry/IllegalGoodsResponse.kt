package entry

/**
 * 提交单据时服务器退回的违规商品行（AlertData.COLUMN3 中的 JSON 数组），用于从单据中移除对应明细。
 */
class IllegalGoodsResponse : ArrayList<IllegalGoodsResponse.Item>() {

    /** 属性名即 JSON 键 */
    data class Item(
        val Prod_ID: String = "",
        val PDW_ID: String = "",
        val InorOut: String = "",
        val Prod_Name: String = "",
        val DW_Name: String = ""
    )
}
