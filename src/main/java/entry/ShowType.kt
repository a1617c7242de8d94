/*
 * Constants use bits 8 to 16 of a Long; plus joins one with a ClickType bit into a Flag, and
 * toFlag wraps one alone.
 */
package entry

/**
 * 单据字段值的显示格式：普通文本、金额、日期、整数、折扣、单价、税率、成本价、数量。
 * 每个常量占 typeFlag 中的一位（与 ViewType、ClickType 的位互不重叠）。
 */
enum class ShowType(val flag: Long) {
    NORMAL_TEXT(1L shl 8),
    MONEY(1L shl 9),
    DATA(1L shl 10),
    INT(1L shl 11),
    DISCOUNT(1L shl 12),
    PRICE(1L shl 13),
    TAX(1L shl 14),
    COST_PRICE(1L shl 15),
    NUMBER(1L shl 16);

    fun toFlag(): Flag = Flag(flag)

    infix operator fun plus(other: ClickType): Flag = Flag(flag or other.flag)
}
