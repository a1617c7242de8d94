/*
 * Each constant sets one bit of a Long, from 24 to 38. ViewType uses bits 0 to 4 and ShowType bits
 * 8 to 16, so ORing any of them into a Flag never collides.
 */
package entry

/**
 * 点击单据字段时打开的选择：日期、往来单位、职员、部门、仓库、账户、机构、地址、会员卡、货位、
 * 商品、自定义、单位、序列号、价格。
 * 每个常量占 typeFlag 中的一位（与 ViewType、ShowType 的位互不重叠）。
 */
enum class ClickType(val flag: Long) {
    DATE(1L shl 24),
    PARTNER(1L shl 25),
    STAFF(1L shl 26),
    DEPART(1L shl 27),
    STOCK(1L shl 28),
    ACCOUNT(1L shl 29),
    ORGANIZED(1L shl 30),
    ADDRESS(1L shl 31),
    VIP(1L shl 32),
    TRAY(1L shl 33),
    GOODS(1L shl 34),
    CUSTOM(1L shl 35),
    UNIT(1L shl 36),
    SERIAL(1L shl 37),
    PRICE(1L shl 38);

    fun toFlag(): Flag = Flag(flag)
}
