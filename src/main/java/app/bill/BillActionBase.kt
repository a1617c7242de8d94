/*
 * Builds a new bill header from the first item of a result list, and asks the server for one
 * item's available quantity. saveBill copies that item's fields into a Bundle as strings. It
 * overrides the handler and department entries according to orderTypeId and turns the Bundle into
 * a BillOrder through BillOrder.factory. It then fills in missing store fields from the current
 * billData, and calls setBillData before priceGoods. buildGoodsRequest posts a fixed-order
 * parameter list under sqlId 164 and writes the returned "可用数量" back onto the item.
 */
package app.bill

import android.os.Bundle
import app.api.FormRequestBody
import app.util.decimalParse
import app.util.intParse
import app.util.truthy
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity
import flow.FlowWarp

internal abstract class BillActionBase<P : BillView2, MASTER : BaseContract<BillItem, P>, DETAIL : BillController<P>>(
    activity: BillActivity, billData: BillOrder, master: MASTER, vararg detailList: DETAIL
) : BillItemPresenter<P, MASTER, DETAIL>(activity, billData, master, *detailList) {

    override fun saveBill(result: List<BillItem>, clearDistrictList: Boolean, loadPrice: Boolean) {
        // Only the first item is read; an empty list makes first() throw NoSuchElementException.
        val billItem = result.first()
        val bills = Bundle()
        // Every entry is stored as a string through toString(), and each key must be a String or
        // the cast throws.
        billItem.forEach { (k, v) -> bills.putString(k as String, v.toString()) }
        // The first "经手人" comes from the item's "经手人名称" (or empty); type 150 keeps it, and the
        // else branch replaces it with the logged-in employee.
        bills.putString("经手人", billItem.getString("经手人名称", ""))
        when (billData.orderTypeId) {
            153 -> {
                bills.putString("库房2", billItem.spec)
                bills.putString("库存2ID", billItem.unitCount.toString())
            }
            150 -> Unit
            else -> {
                bills.putString("经手人", BaseApplication.empName)
                bills.putString("经手人ID", BaseApplication.id.toString())
                bills.putString("部门名称", BaseApplication.currentUser.departName)
                bills.putString("部门ID", BaseApplication.currentUser.departId.toString())
            }
        }
        // Staff is taken from the item's raw "经手人" value, not from the Bundle entry set above.
        billData.staff = billItem.getString("经手人", "")

        val bill = BillOrder.factory.fromBundle(bills)
        // Order id 0 marks the built bill as not yet saved.
        bill.orderid = 0
        // Only one branch runs: with clearDistrictList and no positive fallbackId, the store comes
        // from billData; otherwise a non-positive primaryId takes billData's out-stock.
        if (clearDistrictList && bill.fallbackId <= 0) {
            bill.storeid = billData.fallbackId
            bill.stock = billData.defaultMenu
        } else if (bill.primaryId <= 0) {
            bill.outstockid = billData.primaryId
            bill.outstock = billData.customName
        }
        setBillData(bill)
        // Pricing runs after setBillData, so it sees the new bill.
        priceGoods(result, clearDistrictList, loadPrice)
    }

    override fun buildGoodsRequest(item: BillItem, fallbackStoreId: Int):
            FlowWarp<Boolean> {
        // The parameters are positional; the form body is built from this list in insertion order.
        val params = mutableListOf<Any?>()
        params.add(item["商品ID"].intParse())
        params.add(item["单位ID"].intParse())
        params.add(resolveStoreId(item, billData, fallbackStoreId))
        params.add(item["货位ID"].intParse())
        params.add(item["批次"].intParse())
        // The flag is 1 only for order type 151.
        if (billData.orderTypeId == 151)
            params.add(1)
        else params.add(0)
        params.add(item.brand)
        params.add(item.code)
        params.add(item.shelfLifeEnd)
        params.add(item.unitPrice)
        params.add(item["批次单据ID"].intParse())
        params.add(if (item["批次赠送标识"].truthy()) 1 else 0)
        params.add(BaseApplication.userID)
        val request = FormRequestBody(params)
        val apiBody = capture.postForm(sqlId = 164, body = request)
        // Emits true when the response has at least one row; only that first row's "可用数量" is kept.
        return apiBody.map {
            val data = it.toMapList().firstOrNull()
            item.availableQty = data?.get("可用数量").decimalParse().toDouble()
            data != null
        }
    }
}
