package app.bill

import android.view.View
import android.widget.TextView
import app.order.SqlCacheDataBaseHelper

/**
 * A bill detail line backed by the server row: typed accessors over its columns (BillItem binds
 * them to the map) and the change hooks of its bound input fields.
 */
abstract class BillEntry(map: MutableMap<String, Any>) : MapExprNode(map) {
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
    abstract var Units: List<Triple<Int, Double, String>>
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

    val isOutTray: Boolean
        get() = outTray

    val isInTray: Boolean
        get() = inTray

    val goodsId: Int
        get() = 商品ID

    val name: String
        get() = 名称

    var quantity: Double
        get() = 数量
        set(value) {
            数量 = value
        }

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
}
