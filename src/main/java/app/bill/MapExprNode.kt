package app.bill

/**
 * A goods line of a bill shown in the item lists: a map of the server row's columns whose values
 * can be bound to views and checked or rewritten on change.
 */
abstract class MapExprNode(map: MutableMap<String, Any>) : BaseMapDelegate(map) {
    /**
     * Units per base unit of the line's unit (换算率).
     */
    open val rate: Double
        get() = readValue(Double::class.java, null, "换算率")

    open var price: Double
        get() = readValue(Double::class.java, null, "单价")
        set(value) = writeValue(null, "单价", value)

    /**
     * The line's serial numbers (序列号).
     */
    /** A column of the line (OrderCartPresenter reads the cart lines so; getValue/getField elsewhere). */
    fun getItem(key: String): Any? = get(key)
    fun getValue(key: String): Any? = get(key)
    fun getField(key: String): Any? = get(key)

    /** Drops a column of the line. */
    fun removeItem(key: String): Any? = remove(key)

    /** Whether the line's costing mode lets this order type pick its batch by hand (BillRules.isAllowed). */
    open fun matchesRange(orderTypeId: Int, listType: Int, flag: Boolean?, orderKind: Int): Boolean =
        (this as? BillInfo)?.let { BillInfo.BillRules.isAllowed(it, orderTypeId, listType, flag == true, orderKind) } ?: false

    /** A line charged to the stock of the bill's list [listType] (BillInfo.BillRules.shouldCharge). */
    open fun matchesItem(billData: OrderInfo, listType: Int): Boolean =
        (this as? BillInfo)?.let { BillInfo.BillRules.shouldCharge(it, billData, listType) } ?: false

    /** A line managed by batch and shelf life (批号及保质期管理): its batch is picked. */
    open fun matchesCode(orderTypeId: Int): Boolean = readValue(Boolean::class.java, null, "批号及保质期管理")

    /** A line counted by its serial numbers (序列号管理): its quantity is not typed in. */
    open fun isZero(orderTypeId: Int): Boolean = readValue(Int::class.java, null, "序列号管理ID") > 0

    open var serialNo: String
        get() = readValue(String::class.java, null, "序列号")
        set(value) = writeValue(null, "序列号", value)
}
