/*
 * The order type and both pricing flags are fixed at construction. The invoke call supplies only
 * the row that seeds the new order's fields. Pricing then runs on the constructor's list, not on
 * that row.
 */
package app.bill

import android.os.Bundle

/**
 * 用首行字段构建新订单，补全缺省的出库/库存信息后挂载，再交由 presenter 处理 list。
 */
internal class BillCalcSendOrder(
    private val ordertypeid: Int,
    private val presenter: BillItemPresenter<*, *, *>,
    private val list: List<Map<String, String>>,
    private val firstOption: Boolean,
    private val secondOption: Boolean
) : (List<Map<String, String>>, Array<String>) -> Unit {
    override fun invoke(l: List<Map<String, String>>, arr: Array<String>) {
        val bundle = Bundle()
        bundle.putInt("ordertypeid", ordertypeid)
        // Copies every column of the first row as a string extra; an empty l throws here.
        for ((key, value) in l[0].entries) {
            bundle.putString(key, value)
        }
        val newOrder = BillOrder.factory.create(bundle)
        // orderid is reset to 0 whatever the row held.
        newOrder.orderid = 0
        // A non-positive id falls back to the presenter's current order, copying id and name
        // together.
        if (newOrder.outStockId <= 0) {
            newOrder.outStockId = presenter.order.outStockId
            newOrder.outStockName = presenter.order.outStockName
        }
        if (newOrder.stockId <= 0) {
            newOrder.stockId = presenter.order.stockId
            newOrder.stock = presenter.order.stock
        }
        presenter.setBillData(newOrder)
        // Each row is copied into a new HashMap before it becomes a BillItem.
        presenter.priceGoods(list.map { BillItem(HashMap<String, Any>(it)) }, firstOption, secondOption)
    }
}
