package app.bill

import android.view.View
import android.widget.TextView
import app.order.SqlCacheDataBaseHelper

/**
 * A bill detail line backed by the server row: typed accessors over its columns (BillItem binds
 * them to the map) and the change hooks of its bound input fields.
 */
abstract class BillEntry(map: MutableMap<String, Any>) : MapExprNode(map), BillInfo {
    abstract var 可用数量: Double
    abstract val 商品ID: Int
    abstract val 名称: String
    abstract val 商品编码: String
    abstract val 成本算法: String
    abstract var 成本价: Double
    abstract var 特价: String
    abstract val 批次: String
    abstract var 赠品: Boolean
    abstract var 仓库ID: Int
    abstract var 仓库名称: String
    abstract var ListID: Int
    abstract var 单位ID: Int
    abstract var 换算率: Double
    abstract var 批号: String
    abstract var 出厂日期: String
    abstract var 数量: Double
    abstract var 金额: Double
    abstract var 成本金额: Double
    abstract var 序列号: String
    abstract var 货位ID: Int
    abstract var 序列号管理ID: Int
    abstract var inTray: Boolean
    abstract var outTray: Boolean
    abstract val 批号及保质期管理: Boolean
    abstract var 应计成本费用: Double
    abstract var 运费税金: Double

    /**
     * The row map itself; writes to it skip the hooks.
     */
    val rawMap: MutableMap<String, Any>
        get() = data

    /**
     * The bill's cache database, shared by all items of the bill.
     */
    var sql: SqlCacheDataBaseHelper?
        get() = helper
        set(value) {
            helper = value
        }

    val itemStore: SqlCacheDataBaseHelper?
        get() = helper

    /**
     * Rewrites a value before it is stored (old, new -> stored).
     */
    fun setInterceptor(key: String, intercept: (Any?, Any?) -> Any?) {
        addIntercept(key, intercept)
    }

    /**
     * Runs after a value is stored (old, new).
     */
    fun <V> addChangeListener(key: String, listener: (V, V) -> Unit) {
        addAfter(key, listener)
    }

    /**
     * Decides whether a value may be stored (old, new -> allowed).
     */
    fun setValidator(key: String, validator: (Any?, Any?) -> Boolean) {
        regBeforeJudge(key, validator)
    }

    /**
     * Runs when the user has typed a value into the view bound to key (view, key, value).
     */
    fun addInputListener(key: String, listener: (TextView?, String?, Any?) -> Unit) {
        registerTextFormatter(key, ViewBinder { view, k, value -> listener(view, k, value) })
    }

    fun <V : Any> setField(view: View?, key: String, value: V) {
        writeValue(view, key, value)
    }

    fun clearListeners() {
        clearAll()
    }

    /**
     * Drops every hook and bound view, when the screen goes away.
     */
    fun release() = clearAll()

    // The line's columns under the names the bill screens use.
    var stockId: Int
        get() = 仓库ID
        set(value) {
            仓库ID = value
        }

    var stockName: String
        get() = 仓库名称
        set(value) {
            仓库名称 = value
        }

    var isOutTray: Boolean
        get() = outTray
        @JvmName("setIsOutTray") set(value) {
            outTray = value
        }

    var isInTray: Boolean
        get() = inTray
        @JvmName("setIsInTray") set(value) {
            inTray = value
        }

    var batchNo: String
        get() = 批号
        set(value) {
            批号 = value
        }

    var produceDate: String
        get() = 出厂日期
        set(value) {
            出厂日期 = value
        }
    var batchId: Int
        get() = column(Int::class.java, "批次")
        set(value) = writeValue(null, "批次", value)
    var expireDate: String
        get() = column(String::class.java, "保质期截止日期")
        set(value) = writeValue(null, "保质期截止日期", value)
    var stockQuantity: Double
        get() = column(Double::class.java, "库存数量")
        set(value) = writeValue(null, "库存数量", value)
    /** Discounted unit price / amount (折后单价 / 折后金额) and taxed unit price (含税单价). */
    var discountedPrice: Double
        get() = column(Double::class.java, "折后单价")
        set(value) = writeValue(null, "折后单价", value)
    var discountedAmount: Double
        get() = column(Double::class.java, "折后金额")
        set(value) = writeValue(null, "折后金额", value)
    var taxUnitPrice: Double
        get() = column(Double::class.java, "含税单价")
        set(value) = writeValue(null, "含税单价", value)
    /** The source bill of the line (Bill_ID). */
    var billId: Int
        get() = column(Int::class.java, "Bill_ID")
        set(value) = writeValue(null, "Bill_ID", value)
    var unitName: String
        get() = column(String::class.java, "单位名称")
        set(value) = writeValue(null, "单位名称", value)
    var barcode: String
        get() = column(String::class.java, "条码")
        set(value) = writeValue(null, "条码", value)
    var serialNumber: String
        get() = column(String::class.java, "序列号")
        set(value) = writeValue(null, "序列号", value)
    /** The quantity in the second unit (第二计量数量). */
    var quantity2: Double
        get() = column(Double::class.java, "第二计量数量")
        set(value) = writeValue(null, "第二计量数量", value)
    /** The line's in tray (货位ID / 货位名称) and out tray (货位ID1 / 货位名称1). */
    var inPositionId: Int
        get() = column(Int::class.java, "货位ID")
        set(value) = writeValue(null, "货位ID", value)
    var inPositionName: String
        get() = column(String::class.java, "货位名称")
        set(value) = writeValue(null, "货位名称", value)
    var outPositionName: String
        get() = column(String::class.java, "货位名称1")
        set(value) = writeValue(null, "货位名称1", value)
    var outPositionId: Int
        get() = column(Int::class.java, "货位ID1")
        set(value) = writeValue(null, "货位ID1", value)

    val goodsId: Int
        get() = 商品ID

    override val name: String
        get() = 名称

    /** 数量; written as a typed value is (its hooks, formulas and bound views run). */
    override var quantity: Double
        get() = 数量
        set(value) = writeValue(null, "数量", value)

    private fun <T> column(cls: Class<T>, key: String): T = readValue(cls, null, key)

    // BillInfo: the line's columns under the names the rules and requests use.
    /** 商品属性: 0 stocked goods; 1 goods without stock or cost (the cost formulas give 0). */
    override val billType: Int get() = column(Int::class.java, "商品属性")
    /** The line's out-stock uses trays (outTray): BillRules.shouldCharge, OrderRequest's tray check. */
    override val isSpecial: Boolean get() = outTray
    override val totalAmount: Double get() = 金额
    /** The cost price (成本价): unitPrice × quantity is the cost amount (成本金额). */
    override var unitPrice: Double get() = 成本价; set(value) { 成本价 = value }
    /** The unit's rate (换算率): quantities and prices are converted by it, spreads weigh 数量 × 换算率. */
    override val discount: Double get() = 换算率
    /** The production date (出厂日期, sent as "outtime"). */
    override val code: String get() = 出厂日期
    /** The line's quantity (数量), as Call 94, the merge of a repeated scan and the spreads read it. */
    override val tax: Double get() = 数量
    /** The goods code (商品编码). */
    override val remark: String get() = 商品编码
    /** The goods id (the server's Prod_ID). */
    override val level: Int get() = 商品ID
    /** The unit id (the server's PDW_ID). */
    override val index: Int get() = 单位ID
    /** The line's saved id (ListID): positive once saved, negated when a saved line is removed. */
    override val groupId: Int get() = ListID
    /** The line's own tray (货位); 0 when it has none. */
    override val subCount: Int get() = 货位ID
    /** The line's warehouse name (仓库名称). */
    override val spec: String get() = 仓库名称
    /** The special-price mark (特价): a line with one skips the discount limits and earns no points. */
    override val unit: String get() = 特价
    /** The batch number (批号, sent as "batchno"). */
    override val brand: String get() = 批号
    /** 成本算法: 手工指定, 先进先出 or a weighted (加权) one. */
    override val mode: String get() = 成本算法
    override val isWeighted: Boolean get() = 批号及保质期管理
    /** The batch (批次, sent as "Prod_Order"). */
    override val note: String get() = 批次
    /** The serial numbers of the line. */
    override val label: String get() = 序列号
    /** The line's warehouse (仓库ID); 0 when it takes the bill's. */
    override val unitCount: Int get() = 仓库ID
    /** The units of the goods (id, rate, name), kept under "Units" as BillItem.Units. */
    @Suppress("UNCHECKED_CAST")
    override var units: List<Triple<Int, Double, String>>
        get() = column(List::class.java, "Units") as List<Triple<Int, Double, String>>
        set(value) = writeValue(null, "Units", value)
    /** A gift line (赠品). */
    override val isAutoAssigned: Boolean get() = 赠品
    /** The line's in-stock uses trays (inTray). */
    override val isEnabled: Boolean get() = inTray
    /** The source bill line (List_ID) of a line taken from another bill; 0 for lines entered here. */
    override val volume: Double get() = column(Double::class.java, "List_ID")

    /**
     * Whether the line's serial numbers take part in bills of this type.
     */
    override fun isSupported(param: Int): Boolean = usesSerialNumbers(param)

    var isGift: Boolean
        get() = 赠品
        set(value) {
            赠品 = value
        }

    /**
     * Units per base unit of the line's unit (换算率).
     */
    override val rate: Double
        get() = 换算率


    /**
     * The value of column name, read as the bound views read it.
     */
    fun <T> getMapValue(view: View?, name: String): T = readValue(Any::class.java, view, name) as T

    var locationName: String
        get() = column(String::class.java, "货位名称")
        set(value) = writeValue(null, "货位名称", value)

    /**
     * The out-stock a line with a tray came from, kept when the bill's out-stock changes.
     */
    var prevStockName: String
        get() = column(String::class.java, "prevStockName")
        set(value) = writeValue(null, "prevStockName", value)

    var prevStockId: Int
        get() = column(Int::class.java, "prevStockId")
        set(value) = writeValue(null, "prevStockId", value)

    var warehouseId: Int
        get() = 仓库ID
        set(value) {
            仓库ID = value
        }
    var depotId: Int
        get() = 仓库ID
        set(value) {
            仓库ID = value
        }
    var warehouseName: String
        get() = 仓库名称
        set(value) {
            仓库名称 = value
        }
    var locationId: Int
        get() = 货位ID
        set(value) {
            货位ID = value
        }
    var listId: Int
        get() = ListID
        set(value) {
            ListID = value
        }
    var unitId: Int
        get() = 单位ID
        set(value) {
            单位ID = value
        }
    var conversionRate: Double
        get() = 换算率
        set(value) {
            换算率 = value
        }
    var availableQty: Double
        get() = 可用数量
        set(value) {
            可用数量 = value
        }
    var gift: Boolean
        get() = 赠品
        @JvmName("setGiftFlag") set(value) {
            赠品 = value
        }
    /** 应计成本费用 / 运费税金 (the spreads' shares); written as a typed value is, so the cost formulas run. */
    var payableCost: Double
        get() = 应计成本费用
        set(value) = writeValue(null, "应计成本费用", value)
    var freightTax: Double
        get() = 运费税金
        set(value) = writeValue(null, "运费税金", value)
    var costPrice: Double
        get() = 成本价
        set(value) {
            成本价 = value
        }
    var stockQty: Double
        get() = column(Double::class.java, "库存数量")
        set(value) = writeValue(null, "库存数量", value)
    var batchGift: Boolean
        get() = column(Boolean::class.java, "批次赠送标识")
        set(value) = writeValue(null, "批次赠送标识", value)
    var batchDocId: Int
        get() = column(Int::class.java, "批次单据编号_ID")
        set(value) = writeValue(null, "批次单据编号_ID", value)
    var shelfLifeEnd: String
        get() = column(String::class.java, "保质期截止日期")
        set(value) = writeValue(null, "保质期截止日期", value)
    /**
     * The source document line the line was imported from (List_ID); 0 for lines entered here.
     */
    var listRecordId: Int
        get() = column(Int::class.java, "List_ID")
        set(value) = writeValue(null, "List_ID", value)

    /**
     * The line's ListID: saved lines keep theirs, a submitted bill resets it to 0.
     */
    var syncState: Int
        get() = ListID
        set(value) {
            ListID = value
        }

    /**
     * 序列号管理ID: 0 no serial numbers, 1 serial numbers kept, 2 strict (quantity = serial count).
     */
    fun usesSerialNumbers(type: Int): Boolean = 序列号管理ID > 0

    fun serialLimitsQuantity(type: Int): Boolean = 序列号管理ID == 2

    fun hasSerial(orderTypeId: Int): Boolean = usesSerialNumbers(orderTypeId)

    /** A line that holds goods (the lists keep only these when the department changes). */
    val isValid: Boolean get() = goodsId > 0

    /** The line's row key in the bill's cache (indexID; negative marks a removed line). */
    var orderKey: Int
        get() = app.util.AppUtils.toInt(get("indexID"))
        set(value) = writeValue(null, "indexID", value)

    /** A line whose quantity follows its serial numbers: it is not typed in. */
    fun isReadOnly(orderTypeId: Int): Boolean = usesSerialNumbers(orderTypeId)

    /** The line's location (货位) can be picked: the tray flag of its side of the bill. */
    fun canSelectTray(billData: OrderInfo, listType: Int): Boolean =
        if (billData.hasFlag(listType)) isOutTray else isInTray

    /** The goods kind (商品属性) sent with the unit query. */
    val goodsType: Int get() = billType

    @JvmName("applyUnits")
    fun setUnits(newUnits: List<Triple<Int, Double, String>>) {
        units = newUnits
    }

    /** A line whose serial numbers the server checks on submit. */
    fun matchesOrderType(orderTypeId: Int): Boolean = usesSerialNumbers(orderTypeId)
}
