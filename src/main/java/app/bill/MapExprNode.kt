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
    open var serialNo: String
        get() = readValue(String::class.java, null, "序列号")
        set(value) = writeValue(null, "序列号", value)
}
