package app.bill

/**
 * The warehouse of a bill line: its own when it has one, else the bill's in/out warehouse of list
 * index (resolveStoreId / resolveStockName).
 */
object StockUtils {
    fun getStockId(item: BillEntry, order: OrderInfo, index: Int): Int = resolveStoreId(item, order, index)

    fun resolveWarehouseId(item: BillEntry, model: OrderInfo, billType: Int): Int = resolveStoreId(item, model, billType)

    fun resolveWarehouseName(item: BillEntry, model: OrderInfo, billType: Int): String =
        resolveStockName(item, model, billType) ?: ""
}
