package app.util

import android.media.ExifInterface
import android.os.Bundle
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * String helpers, the date formats and the decimal places of the account set.
 */
object StringUtils {

    /** Date of a bill: yyyy-MM-dd. */
    @JvmField
    val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    /** A day, yyyy-MM-dd (query date ranges, filters, the server date). */
    @JvmField
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    /** Date and time: yyyy-MM-dd HH:mm:ss. */
    @JvmField
    val DATE_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    /** Decimal places of quantities, prices, amounts, costs, tax rates and totals (ConfigLoader reads them from the server). */
    @JvmField var qtyDecimals = 2
    @JvmField var priceDecimals = 2
    @JvmField var amountDecimals = 2
    @JvmField var costDecimals = 2
    @JvmField var taxDecimals = 2
    @JvmField var totalDecimals = 2

    /** "" for null, else the value's text. */
    @JvmStatic
    fun nullToEmpty(value: Any?): String = value?.toString() ?: ""

    /** The texts of all values one after another (null gives nothing; arrays and lists are spread). */
    @JvmStatic
    fun concat(vararg values: Any?): String {
        val builder = StringBuilder()
        values.forEach { appendFlat(builder, it) }
        return builder.toString()
    }

    /** Same as concat. */
    @JvmStatic
    fun join(vararg values: Any?): String = concat(*values)

    private fun appendFlat(builder: StringBuilder, value: Any?) {
        when (value) {
            null -> {}
            is Array<*> -> value.forEach { appendFlat(builder, it) }
            is Iterable<*> -> value.forEach { appendFlat(builder, it) }
            else -> builder.append(value)
        }
    }

    /** prefix + text + suffix, e.g. likeWrap('%', "abc", '%') = "%abc%" for SQL LIKE. */
    @JvmStatic
    fun likeWrap(prefix: Char, text: String?, suffix: Char): String = "$prefix${text.orEmpty()}$suffix"

    /** True for null, empty text, an empty collection, map or array, a file that does not exist. */
    @JvmStatic
    fun isEmpty(value: Any?): Boolean = when (value) {
        null -> true
        is CharSequence -> value.isEmpty()
        is Collection<*> -> value.isEmpty()
        is Map<*, *> -> value.isEmpty()
        is Array<*> -> value.isEmpty()
        is java.io.File -> !value.exists()
        else -> false
    }

    @JvmStatic
    fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()

    /**
     * The body of a numbered query (PostData.api): the values from index start on, joined by ','.
     * Arrays (and lists) are spread into their elements; numbers stay bare; null is null; a
     * Boolean is 1 or 0; a Date is quoted as 'yyyy-MM-dd HH:mm:ss'; anything else is quoted with
     * single quotes, a quote inside doubled. buildArgs(0, [1, "a'b", null, true]) = 1,'a''b',null,1
     */
    @JvmStatic
    fun buildArgs(start: Int, args: Array<Any?>): String {
        val values = ArrayList<Any?>()
        for (index in start until args.size) flatten(values, args[index])
        return values.joinToString(",") { formatArg(it) }
    }

    private fun flatten(out: MutableList<Any?>, value: Any?) {
        when (value) {
            is Array<*> -> value.forEach { flatten(out, it) }
            is Iterable<*> -> value.forEach { flatten(out, it) }
            is IntArray -> value.forEach { out.add(it) }
            is LongArray -> value.forEach { out.add(it) }
            is DoubleArray -> value.forEach { out.add(it) }
            else -> out.add(value)
        }
    }

    private fun formatArg(value: Any?): String = when (value) {
        null -> "null"
        is Number -> value.toString()
        is Boolean -> if (value) "1" else "0"
        is Date -> "'" + synchronized(DATE_TIME_FORMAT) { DATE_TIME_FORMAT.format(value) } + "'"
        else -> "'" + value.toString().replace("'", "''") + "'"
    }

    // ---- scales: views of the decimal places above, refreshed by applyDecimals() ----

    /** Quantities. */
    @JvmField var QUANTITY_SCALE = 2
    @JvmField var QTY_SCALE = 2
    @JvmField var quantityScale = 2
    @JvmField var QUANTITY_DIGITS = 2
    @JvmField var NUMBERDECIMAL = 2
    @JvmField var NUMBER_SCALE = 2
    @JvmField var STOCK_SCALE = 2
    @JvmField var COUNT_SCALE = 2
    @JvmField var QUANTITY = 2
    @JvmField var DECIMAL_PLACES = 2
    @JvmField var scale = 2
    @JvmField var decimalScale = 2
    @JvmField var SCALE_A = 2
    @JvmField var NUMBER_FORMAT = 2
    @JvmField var QUANTITY_FORMAT = 2
    @JvmField var DEFAULT_VALUE = 2

    /** Prices. */
    @JvmField var PRICE_SCALE = 2
    @JvmField var SCALE_PRICE = 2
    @JvmField var priceScale = 2
    @JvmField var PRICE_DIGITS = 2
    @JvmField var PRICE_DECIMAL = 2
    @JvmField var SCALE_C = 2
    @JvmField var PRICE_FORMAT = 2

    /** Amounts. */
    @JvmField var AMOUNT_SCALE = 2
    @JvmField var SCALE_AMOUNT = 2
    @JvmField var MONEY_SCALE = 2
    @JvmField var moneyScale = 2
    @JvmField var AMOUNT_DECIMAL = 2
    @JvmField var MONEY_DECIMAL = 2
    @JvmField var DEFAULT_SCALE = 2
    @JvmField var DECIMAL_SCALE = 2
    @JvmField var defaultScale = 2
    @JvmField var SCALE_B = 2

    /** Costs. */
    @JvmField var COST_SCALE = 2
    @JvmField var SCALE_D = 2

    /** Tax rates. */
    @JvmField var TAX_RATE_SCALE = 2
    @JvmField var RATE_DECIMAL = 2

    /** Discounts (percent). */
    @JvmField var DISCOUNT_SCALE = 2
    @JvmField var DISCOUNT_DECIMAL = 2

    /** Places kept in intermediate arithmetic (rates, unit conversions). */
    @JvmField val SCALE = 8

    @JvmField val HUNDRED: BigDecimal = BigDecimal(100)

    /** Percent divisor of tax rates. */
    @JvmField val DIVISOR: BigDecimal = HUNDRED

    /** Copies the decimal places read from the server into the scale names above. */
    @JvmStatic
    fun applyDecimals() {
        QUANTITY_SCALE = qtyDecimals; QTY_SCALE = qtyDecimals; quantityScale = qtyDecimals
        QUANTITY_DIGITS = qtyDecimals; NUMBERDECIMAL = qtyDecimals; NUMBER_SCALE = qtyDecimals
        STOCK_SCALE = qtyDecimals; COUNT_SCALE = qtyDecimals; QUANTITY = qtyDecimals
        DECIMAL_PLACES = qtyDecimals; scale = qtyDecimals; decimalScale = qtyDecimals; SCALE_A = qtyDecimals
        NUMBER_FORMAT = qtyDecimals; QUANTITY_FORMAT = qtyDecimals; DEFAULT_VALUE = qtyDecimals
        PRICE_SCALE = priceDecimals; SCALE_PRICE = priceDecimals; priceScale = priceDecimals
        PRICE_DIGITS = priceDecimals; PRICE_DECIMAL = priceDecimals; SCALE_C = priceDecimals; PRICE_FORMAT = priceDecimals
        AMOUNT_SCALE = amountDecimals; SCALE_AMOUNT = amountDecimals; MONEY_SCALE = amountDecimals
        moneyScale = amountDecimals; AMOUNT_DECIMAL = amountDecimals; MONEY_DECIMAL = amountDecimals
        DEFAULT_SCALE = amountDecimals; DECIMAL_SCALE = amountDecimals; defaultScale = amountDecimals; SCALE_B = amountDecimals
        COST_SCALE = costDecimals; SCALE_D = costDecimals
        TAX_RATE_SCALE = taxDecimals; RATE_DECIMAL = taxDecimals
    }

    @JvmField
    val dateTimeFormat = DATE_TIME_FORMAT

    @JvmField
    val shortDateFormat = DATE_FORMAT

    // ---- bundles handed from one screen to the next ----
    @JvmField var tempBundle: Bundle? = null
    @JvmField var pendingBundle: Bundle? = null
    @JvmField var bundle: Bundle? = null
    @JvmField var savedExtras: Bundle? = null
    @JvmField var lastExtras: Bundle? = null
    @JvmField var selectedBundle: Bundle? = null

    /** Id of this device sent with price queries. */
    @JvmField var deviceId: String = ""

    // ---- text ----
    @JvmStatic fun concatLabel(vararg values: Any?): String = concat(*values)
    @JvmStatic fun joinArray(vararg values: Any?): String = concat(*values)
    @JvmStatic fun joinLabel(vararg values: Any?): String = concat(*values)
    @JvmStatic fun joinPair(vararg values: Any?): String = concat(*values)
    @JvmStatic fun joinStrings(vararg values: Any?): String = concat(*values)
    @JvmStatic fun joinAll(vararg values: Any?): String = concat(*values)
    @JvmStatic fun stringAppend(vararg values: Any?): String = concat(*values)
    @JvmStatic fun format(vararg values: Any?): String = concat(*values)

    @JvmStatic fun toStr(value: Any?): String = nullToEmpty(value)
    @JvmStatic fun normalize(value: Any?): String = nullToEmpty(value)
    @JvmStatic fun toSafeString(value: Any?): String = nullToEmpty(value)
    @JvmStatic fun toStringOrEmpty(value: Any?): String = nullToEmpty(value)
    @JvmStatic fun asString(value: Any?): String = nullToEmpty(value)
    @JvmStatic fun toText(value: Any?): String = nullToEmpty(value)
    @JvmStatic fun asText(value: Any?): String = nullToEmpty(value)
    @JvmStatic fun formatValue(value: Any?): String = nullToEmpty(value)
    @JvmStatic fun safeString(value: Any?): String = nullToEmpty(value)
    @JvmStatic fun trim(value: Any?): String = nullToEmpty(value).trim()
    @JvmStatic fun cleanText(value: Any?): String = nullToEmpty(value).trim()

    @JvmStatic fun isNullOrEmpty(value: Any?): Boolean = isEmpty(value)
    @JvmStatic fun isNull(value: Any?): Boolean = isEmpty(value)
    @JvmStatic fun isNotEmpty(value: Any?): Boolean = !isEmpty(value)

    // ---- numbers ----
    @JvmStatic fun toInt(value: Any?): Int = AppUtils.toInt(value)
    @JvmStatic fun parseInt(value: Any?): Int = AppUtils.toInt(value)
    @JvmStatic fun toBoolean(value: Any?): Boolean = AppUtils.toBoolean(value)
    @JvmStatic fun isTrue(value: Any?): Boolean = AppUtils.toBoolean(value)
    @JvmStatic fun toDecimal(value: Any?): BigDecimal = AppUtils.toBigDecimal(value)
    @JvmStatic fun toBigDecimal(value: Any?): BigDecimal = AppUtils.toBigDecimal(value)
    @JvmStatic fun formatMoney(value: Any?): String = AppUtils.formatMoney(value)
    @JvmStatic fun formatWithScale(value: Any?, scale: Int): String = AppUtils.formatWithScale(value, scale)
    @JvmStatic fun formatNumber(value: Any?, scale: Int): String = AppUtils.formatWithScale(value, scale)
    @JvmStatic fun formatNumber(value: Any?, type: utils.FormatType): String = when (type) {
        utils.FormatType.QUANTITY -> AppUtils.formatWithScale(value, qtyDecimals)
        utils.FormatType.PRICE -> AppUtils.formatWithScale(value, priceDecimals)
        utils.FormatType.AMOUNT -> AppUtils.formatMoney(value)
    }

    /** The value with the amount places, trailing zeros dropped. */
    @JvmStatic fun formatDecimal(value: Any?): String = AppUtils.formatAmount(value, DEFAULT_SCALE, true)

    @JvmStatic fun toDoubleOrZero(text: String?): Double = text?.trim()?.toDoubleOrNull() ?: 0.0

    /** Now as yyyy-MM-dd HH:mm:ss. */
    @JvmStatic fun nowText(): String = synchronized(DATE_TIME_FORMAT) { DATE_TIME_FORMAT.format(Date()) }

    // ---- serial numbers (a comma list) ----

    /** The serial list with Chinese commas, semicolons and line breaks turned into commas. */
    @JvmStatic
    fun normalizeSerials(value: Any?): String =
        nullToEmpty(value).replace('，', ',').replace(';', ',').replace('；', ',').replace('\n', ',').trim()

    /** How many serials the list holds (empty entries not counted). */
    @JvmStatic
    fun countSerials(value: Any?): Int = normalizeSerials(value).split(',').count { it.isNotBlank() }

    /** Whether [serial] is one of the serials in [value] (a whole entry, not a part of one). */
    @JvmStatic fun hasSerial(value: Any?, serial: String): Boolean = normalizeSerials(value).split(',').contains(serial)

    @JvmStatic fun serialToNumber(value: Any?): Int = countSerials(value)

    @JvmStatic fun parseQuantity(value: Any?): Int = countSerials(value)

    private fun serialMode(item: Any?): Int = if (item is Map<*, *>) AppUtils.toInt(item["序列号管理ID"]) else 0

    /** The goods is managed by serial numbers (序列号管理ID 1 or 2). */
    @JvmStatic fun isSerialEnabled(item: Any?, mode: Int): Boolean = serialMode(item) > 0

    /** Serials are tracked: picked serials must come from the original bill's list. */
    @JvmStatic fun isSerialTracked(item: Any?, mode: Int): Boolean = serialMode(item) > 0

    /** The quantity follows the serials and is not typed in. */
    @JvmStatic fun isQuantityLocked(item: Any?, mode: Int): Boolean = serialMode(item) > 0

    /** The count of picked serials must equal the quantity (序列号管理ID 2). */
    @JvmStatic fun isCountChecked(item: Any?, orderTypeId: Int): Boolean = serialMode(item) == 2

    // ---- bill checks before a submit (throw IllegalArgumentException with the message shown) ----

    /** A bill must hold goods lines. */
    @JvmStatic
    fun checkNotEmpty(bill: app.bill.Bill) {
        if (bill.details.isNullOrEmpty()) throw IllegalArgumentException("商品信息不能为空")
    }

    @JvmStatic fun validateOrder(bill: app.bill.Bill) = checkNotEmpty(bill)

    @JvmStatic fun validateOrderData(bill: app.bill.Bill) = checkNotEmpty(bill)

    // ---- server addresses ----

    /** http://server/api?Param=params&UID=uid for the image endpoints (Imge.api, BSImageBill.api). */
    @JvmStatic
    fun buildUrl(api: String, params: Any?): String =
        BaseApplication.getBaseHttp() + "/" + api + "?Param=" + URLEncoder.encode(nullToEmpty(params), "UTF-8") +
            "&UID=" + URLEncoder.encode(BaseApplication.getUID(), "UTF-8")

    @JvmStatic fun buildApiUrl(api: String, params: Any?): String = buildUrl(api, params)

    /** Degrees a photo must be turned by, from its EXIF orientation. */
    @JvmStatic
    fun getRotation(path: String): Int = try {
        when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: Exception) {
        0
    }

    // ---- bill types (res/values/arrays.xml lists the keys with their titles) ----

    private val orderNames: Map<String, String> = linkedMapOf(
        "xsd" to "销售单", "xsthd" to "销售退货单", "xshhd" to "销售换货单", "xsdd" to "销售订单", "lsd" to "零售单",
        "jhd" to "进货单", "jhthd" to "进货退货单", "jhhhd" to "进货换货单", "jhdd" to "进货订单", "wtjsd" to "委托结算单",
        "stjsd" to "受托结算单", "skd" to "收款单", "fkd" to "付款单", "xjfyd" to "现金费用单", "ybfyd" to "一般费用单",
        "zkd" to "转款单", "tjddd" to "调价调拨单", "pdcjd" to "盘点采集单", "ckyhd" to "仓库要货单", "ckrkd" to "仓库入库单",
        "ckckd" to "仓库出库单", "xsdfl" to "分量销售单", "ddjh" to "订单进货", "ddxs" to "订单销售", "ywxshh" to "业务销售换货",
        "xsddzxqk" to "销售订单执行情况", "xsddqcgzb" to "销售订单全程跟踪表", "xsdyh" to "销售验货单", "flyhd" to "分量验货单",
        "lx" to "离线单据", "jgyhd" to "机构要货单", "jgfhd" to "机构发货单", "jgshd" to "机构收货单", "jgfhthd" to "机构发货退货单",
        "jgshthd" to "机构收货退货单", "jgyhqrd" to "机构要货确认单", "ph" to "排行榜", "bb" to "报表", "kh" to "往来单位",
        "sp" to "商品信息", "rb" to "日报", "kc" to "库存查询", "vip" to "会员卡查询", "wldwfytj" to "往来单位费用统计",
        "ddqd" to "签到", "pzgl" to "拍照管理", "dwysyf" to "单位应收应付", "xlhztb" to "序列号状态表", "xsdzcx" to "销售对账查询",
        "xsskhz" to "销售收款汇总", "zycgjh" to "职员进货统计", "xs" to "销售明细", "spjgyhtj" to "商品机构要货统计",
        "jgfhphb" to "机构发货排行榜", "jgyhdcx" to "机构要货单查询", "jgkcfb" to "机构库存分布", "jgwldz" to "机构往来对账",
        "jgxsfb" to "机构销售分布", "jgyhqrdcl" to "机构要货确认单处理", "jgyhqrdcx" to "机构要货确认单查询",
        "jgfhmxtj" to "机构发货明细统计", "jgshmxtj" to "机构收货明细统计", "jgzdxshzb" to "机构终端销售汇总表",
        "jgyhzxqk" to "机构要货执行情况", "jgysyfcx" to "机构应收应付查询", "jgyhqrdzxqk" to "机构要货确认单执行情况"
    )

    /** Bill title -> bill type id (the ids the server's 单据类型ID uses). */
    private val orderTypeIds: Map<String, Int> = linkedMapOf(
        "进货单" to 0, "销售单" to 1, "进货退货单" to 3, "销售退货单" to 4, "进货订单" to 5, "销售订单" to 6,
        "调价调拨单" to 7, "销售换货单" to 14, "付款单" to 100, "收款单" to 101, "现金费用单" to 102, "一般费用单" to 103,
        "转款单" to 105, "仓库要货单" to 119, "仓库入库单" to 135, "仓库出库单" to 136, "机构发货单" to 150,
        "机构收货单" to 151, "机构发货退货单" to 152, "机构收货退货单" to 153, "机构要货单" to 158, "机构要货确认单" to 159,
        "盘点采集单" to 1002, "分量销售单" to 1003, "分量验货单" to 1003
    )

    /** Module key -> title. */
    @JvmStatic fun getOrderNames(): Map<String, String> = orderNames
    @JvmStatic fun getTitles(): Map<String, String> = orderNames

    /** Title -> module key. */
    @JvmStatic fun getPermissionKeys(): Map<String, String> = orderNames.entries.associate { it.value to it.key }
    @JvmStatic fun permissionKeys(): Map<String, String> = getPermissionKeys()
    @JvmStatic fun getOrderTypeMap(): Map<String, String> = getPermissionKeys()

    /** Title -> bill type id. */
    @JvmStatic fun getOrderTypeIds(): Map<String, Int> = orderTypeIds
    @JvmStatic fun getOrdersList(): Map<String, Int> = orderTypeIds
    @JvmStatic fun getTypeMap(): Map<String, Int> = orderTypeIds
    @JvmStatic fun getBillTypeMap(): Map<String, Int> = orderTypeIds
    @JvmStatic fun orderTypes(): Map<String, Int> = orderTypeIds
    @JvmStatic fun billTypeCodes(): Map<String, Int> = orderTypeIds
    @JvmStatic fun getTypeCodes(): Map<String, Int> = orderTypeIds
    @JvmStatic fun typeCodes(): Map<String, Int> = orderTypeIds
    @JvmStatic fun getConfigMap(): Map<String, Int> = orderTypeIds

    /** Orders (进货订单 5, 销售订单 6): gated by the "dd" permission instead of "yw". */
    @JvmStatic fun isValidOrderType(orderTypeId: Int): Boolean = orderTypeId == 5 || orderTypeId == 6
    @JvmStatic fun isTypeAllowed(orderTypeId: Int): Boolean = isValidOrderType(orderTypeId)
    @JvmStatic fun isDdType(orderTypeId: Int): Boolean = isValidOrderType(orderTypeId)

    /** Bills posted on submit (the OrderInfo submit list). */
    @JvmStatic
    fun isSubmitType(orderTypeId: Int): Boolean = intArrayOf(1, 7, 136, 150, 153, 3, 14, 1002).contains(orderTypeId)
    @JvmStatic fun isSubmitBillType(orderTypeId: Int): Boolean = isSubmitType(orderTypeId)

    /** Account bills (payments, receipts, expenses, transfers): lines are accounts, not goods. */
    @JvmStatic
    fun isAccountBill(orderTypeId: Int): Boolean = intArrayOf(101, 100, 103, 102, 105).contains(orderTypeId)

    /** Bills that take goods in (the OrderInfo classify list): 2, else 1. */
    @JvmStatic
    fun isSpecialType(orderTypeId: Int): Boolean = intArrayOf(5, 0, 119, 3, 135, 158, 151, 152).contains(orderTypeId)

    /** Branch shipping/receipt bills, checked against their source bill. */
    @JvmStatic fun isCheckOrderType(orderTypeId: Int): Boolean = orderTypeId in 150..153

    /** Branch account-line bills (OrderSubmitVariant's 154/155); 135/136 are WL bills. */
    @JvmStatic fun isVariantOrderType(orderTypeId: Int): Boolean = orderTypeId == 154 || orderTypeId == 155
}
