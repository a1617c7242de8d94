/*
 * Declares the contract a bill screen's presenter offers over list items of type G: loading,
 * filtering, selection, totals, result handling and lifecycle calls. The companion object works as
 * the factory. It builds a Bill from the launch bundle and picks a concrete presenter by the
 * bill's orderTypeId. Each chosen presenter is paired with its own form part and list part. The
 * filter helpers all hand out one shared accept-all predicate, so filterBy keeps every entry when
 * given it.
 */
package app.bill

import android.os.Bundle
import com.fensatra.t1fxzyb.activity.BillActivity
import flow.FlowWarp
import java.math.BigDecimal

interface BillPresenter5<G> {

    fun setMessage(message: String)
    fun onDestroy()
    fun queryItems(items: List<BillItem>): FlowWarp<List<BillItem>>
    fun isItemSelected(item: G, index: Int): Boolean
    fun refresh()
    fun setAmount(amount: BigDecimal)
    val billView: ActivityBinding
    fun updateItem(billEntry: MapExprNode?, index: Int)
    fun setLoading(loading: Boolean)
    fun show()
    fun hide()
    fun handleResult(requestCode: Int, resultCode: Int, flags: Int, data: Bundle): Boolean
    fun buildTask(type: Int): BaseView<*, BillPresenter5<G>>
    fun load()
    fun reset()
    fun filterBy(type: Int, group: Function1<BillEntry, Boolean>)
    fun bindData(billData: OrderInfo)
    fun release()
    fun getItemsAt(index: Int): List<G>
    fun getTotal(): FlowWarp<BigDecimal>


    companion object BillPresenterFactory {
        // This is one lambda instance that returns true for every entry.
        val acceptAllFilter: Function1<BillEntry, Boolean> = { true }

        /**
         * The factory under the name the goods lists use for it.
         */
        val FACTORY: BillPresenterFactory
            get() = this

        // defaultFilter, createFilter and matchAll all return this same acceptAllFilter instance.
        fun defaultFilter(): (BillEntry) -> Boolean = acceptAllFilter

        fun createFilter(): (BillEntry) -> Boolean = acceptAllFilter

        fun matchAll(): (BillEntry) -> Boolean = acceptAllFilter
        // The item type of the chosen presenter differs by branch, so callers receive
        // BillPresenter5 with a star projection.
        fun create(activity: BillActivity, bundle: Bundle): BillPresenter5<*> {
            val order = Bill(bundle)
            // Codes 154 and 155 build the same presenter with the same form and list parts.
            return when (order.orderTypeId) {
                1 -> BillEditPresenter(activity, order, BillFormFragment(), BillEntryFragment())
                0 -> BillPresenter6(activity, order, SaleBillFields(), JHD_DetailList())
                3 -> FreightDistributionPresenter(activity, order, CostBillForm(), BillDetailFragment2())
                1002 -> BillDetailPresenter(activity, order, BillFormFragment2(), BillGoodsFragment2())
                4 -> MemberCardBillPresenter(activity, order, BillFieldBinder(), SalesListFragment())
                // Type 14 gets two BillItemPanel list parts instead of one, indexed 0 and 1.
                14 -> BillPresenter8(
                    activity,
                    order,
                    BillShownItemProvider(),
                    arrayOf(BillItemPanel().apply { index = 0 }, BillItemPanel().apply { index = 1 })
                )

                119 -> BillPresenter3(activity, order, BillDetailFragment(), BillGoodsFragment())
                136 -> BillFormPresenter(activity, order, BillHeaderFragment(), BillTypeSelectFragment())
                135 -> BillEditPresenter2(activity, order, BillFormFragment3(), DocTypePickerFragment())
                158 -> BillPresenter7(activity, order, BillFieldList(), ShipmentListAdapter())
                150 -> OrderDatePresenter(activity, order, ReceiptBillForm(), OrderQueryFragment())
                151 -> BillMasterPresenter(activity, order, PurchaseBillItems(), PurchaseImportFragment())
                152 -> SimpleBillPresenter(activity, order, ReturnBillFieldList(), ReturnBillFragment())
                153 -> BillPresenter4(activity, order, BillShownItemsProvider(), BillFooterFragment())
                154 -> BillListAdapter(
                    activity, order,
                    PurchaseBillFields(), DocAddFragment()
                )

                155 -> BillListAdapter(
                    activity, order,
                    PurchaseBillFields(), DocAddFragment()
                )
                159 -> BillMasterGoodsController(activity, order, OrderHeaderItems(), BillScreen())
                else -> when {
                    order.isBillOverdue() -> BillGoodsPresenter(activity, order, TransferBillForm(), BillItemsFragment())
                    order.hasDiscount() -> BillPresenter2(activity, order, BillShownItemsProvider2(), BillGoodsFragment3())
                    order.orderTypeId in intArrayOf(5, 6) -> BillPresenter(activity, order, BillShownItemProvider2(), BillTotalFragment())
                    else -> throw NotImplementedError()
                }
            }
        }
    }
}
