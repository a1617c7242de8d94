package app.util

import android.os.Bundle
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Decimal places and small text helpers shared by the goods and bill screens, and the bundles
 * they hand to each other.
 */
object CommonData {

    /** Decimal places of quantities, prices, amounts, tax rates and discounts (see StringUtils). */
    @JvmStatic val NUMBERDECIMAL: Int get() = StringUtils.qtyDecimals
    @JvmStatic val PRICEDECIMAL: Int get() = StringUtils.priceDecimals
    @JvmStatic val MONEYDECIMAL: Int get() = StringUtils.amountDecimals
    @JvmStatic val TAXRATEDECIMAL: Int get() = StringUtils.taxDecimals
    @JvmStatic val DISCOUNT_DECIMAL: Int get() = StringUtils.DISCOUNT_DECIMAL

    @JvmStatic val dateFormat: SimpleDateFormat get() = StringUtils.dateFormat

    /** Selection extras handed from the bill screen to the goods picker. */
    @JvmStatic var extras: Bundle? get() = bundle; set(v) { bundle = v }
    /** A bundle handed back to the bill in place of the result intent's. */
    @JvmStatic var sharedBundle: Bundle? get() = bundle; set(v) { bundle = v }
    /** The goods picker's result, read by the bill before the intent. */
    @JvmStatic var bundle: Bundle? = null
    /** Goods kept for choosing again. */
    @JvmStatic var reChooseCache: Any? = null

    @JvmStatic fun stringAppend(vararg values: Any?): String = StringUtils.concat(*values)
    @JvmStatic fun join(vararg values: Any?): String = StringUtils.concat(*values)
    /** label + value, e.g. getString("批号:", "A1") = "批号:A1". */
    @JvmStatic fun getString(vararg values: Any?): String = StringUtils.concat(*values)

    @JvmStatic fun isEmpty(value: Any?): Boolean = StringUtils.isEmpty(value)
    @JvmStatic fun isNullOrEmpty(value: Any?): Boolean = StringUtils.isEmpty(value)
    @JvmStatic fun nullToEmpty(value: Any?): String = StringUtils.nullToEmpty(value)

    @JvmStatic fun formatPrice(value: Any?): String = AppUtils.formatWithScale(value, PRICEDECIMAL)

    /** Now as yyyy-MM-dd HH:mm:ss. */
    @JvmStatic fun getNow(): String = StringUtils.nowText()

    @JvmStatic fun getDeviceId(): String = StringUtils.deviceId

    /** Address of an image endpoint (Imge.api) with its parameter. */
    @JvmStatic fun buildUrl(api: String, params: Any?): String = StringUtils.buildUrl(api, params)
    @JvmStatic fun getApiUrl(api: String, params: Any?): String = StringUtils.buildUrl(api, params)

    /** Bills that can be imported into a bill: title -> import type. */
    @JvmStatic
    fun getImportMap(): Map<String, Int> = linkedMapOf(
        "销售订单" to 6, "进货订单" to 5, "仓库出库单" to 136, "仓库入库单" to 135, "销售单" to 1, "仓库要货单" to 119
    )

    /** Bills whose goods come into stock (unit tag 2). */
    @JvmStatic
    fun isStockOrder(orderTypeId: Int): Boolean = intArrayOf(0, 3, 5, 135, 158, 151, 153, 119).contains(orderTypeId)

    /** Bills that take goods in by default (out/in flag 2). */
    @JvmStatic
    fun isSpecialMode(orderTypeId: Int): Boolean = StringUtils.isSpecialType(orderTypeId)
}
