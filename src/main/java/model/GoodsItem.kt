package model

import app.util.AppUtils

/**
 * A goods row of the goods picker (call 60): read by column name. app.bill.BillItem is one.
 */
interface GoodsItem {
    operator fun get(key: String): Any?

    fun put(key: String, value: Any): Any?

    fun getString(key: String, default: String): String

    /** The column's text, "" when absent. */
    fun getStringOrDefault(key: String): String = getString(key, "")

    fun goodsName(): String = getString("名称", "")

    /** Same as goodsName(). */
    val goodsName: String get() = goodsName()

    fun spec(): String = getString("规格", "")

    fun model(): String = getString("型号", "")

    fun unit(): String = getString("单位名称", "")

    fun goodsId(): Int = AppUtils.toInt(get("商品ID"))
}
