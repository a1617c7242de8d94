package support

import app.util.StringUtils

/**
 * The bill-type tables of the menu entries (StringUtils' tables) and the bill families that
 * choose each entry's query screen.
 */
object OrderTypes {

    /** Module key -> title (res/values/arrays.xml lists the keys). */
    @JvmStatic fun getTitles(): Map<String, String> = StringUtils.getOrderNames()

    /** Title -> bill type id. */
    @JvmStatic fun getOrderTypeIds(): Map<String, Int> = StringUtils.getOrderTypeIds()

    /** Goods bills with a partner and a warehouse (sales, purchases, returns, exchanges). */
    @JvmStatic fun isEntryOrderType(orderTypeId: Int): Boolean = intArrayOf(0, 1, 3, 4, 14).contains(orderTypeId)

    /** Orders (进货订单, 销售订单): gated by the "dd" permission. */
    @JvmStatic fun isDdOrderType(orderTypeId: Int): Boolean = StringUtils.isValidOrderType(orderTypeId)

    /** Stock sheets without a partner (transfers, requisitions, warehouse in/out, stocktaking). */
    @JvmStatic fun isSheetOrderType(orderTypeId: Int): Boolean = intArrayOf(7, 119, 135, 136, 1002).contains(orderTypeId)

    /** Expense and transfer tickets (no partner, no warehouse). */
    @JvmStatic fun isTicketOrderType(orderTypeId: Int): Boolean = intArrayOf(102, 103, 105).contains(orderTypeId)

    /** No permissions loaded. */
    @JvmStatic fun isInvalid(permissions: Map<String, *>?): Boolean = permissions == null || permissions.isEmpty()

    @JvmStatic fun join(values: Array<out Any?>): String = StringUtils.concat(*values)

    @JvmStatic fun asString(value: Any?): String = StringUtils.nullToEmpty(value)
}
