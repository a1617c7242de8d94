/*
 * Tailors the shared bill fragment to return bills. Editing shows the import layout and sets the
 * title. hasChanges requires the permission flag to be off, a receiving branch and a warehouse.
 * The import control opens the order query screen with this bill's context, and the add buttons
 * proceed only after hasChanges passes.
 */
package app.bill

import android.content.Intent
import android.view.View
import app.report.OrderQueryFragment2
import app.util.DialogUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import unnamed.ClickHandler

class ReturnBillFragment : BaseBillFragment3<ListPresenter<BillEntry>>(), ClickHandler {
    override fun isEditable(): Boolean {
        binding.importDdLayout.visibility= View.VISIBLE
        binding.titleText.setText("调入机构收货退货单")
        return super.isEditable()
    }

    override fun hasChanges(): Boolean {
        if(permissions["机构发货退货单必须使用机构收货退货单"] as Boolean){
            DialogUtils.showMessage(activity, "必须调单关联执行！")
            return false
        }
        // priority serves as the branch id, and zero means none was chosen. The same value is sent
        // as branchid on import.
        if(orderHelper.priority==0){
            DialogUtils.showMessage(activity, "请选择收货机构!")
            return false
        }
        if(orderHelper.getMaskedValue(listType)<=0){
            DialogUtils.showMessage(activity, "请选择仓库!")
            return false
        }
        return true
    }

    override fun onClick(v: View?) {
        when(v?.id?:0){
            R.id.importDdLayout->{
                val intent= Intent(context, BaseFragmentActivity::class.java)
                intent.putExtra("name", "机构订单查询")
                intent.putExtra("id",  orderHelper.orderTypeId)
                intent.putExtra("targetTypeId",  153)
                intent.putExtra("branchid", orderHelper.priority)
                intent.putExtra("branch", orderHelper.sourceName)
                // overLimit is 1 when the 不允许超订单执行 flag is set, and 0 otherwise.
                intent.putExtra("overLimit", if (permissions["不允许超订单执行"] as Boolean) 1 else 0)
                intent.putExtra("className", OrderQueryFragment2::class.java.canonicalName)
                // Only details with a positive listRecordId are sent, as strings. For example,
                // records 0, 5 and 7 give ["5", "7"].
                intent.putExtra("listIDs", orderHelper.details.filter { it.listRecordId>0 }.map{(it.listRecordId.toString())}.toTypedArray())
                intent.putExtra("orderDate", orderHelper.creator)
                startActivityForCode(intent, 0)
            }
            R.id.singleadd,R.id.multadd->{
                if(hasChanges()){
                    super.onClick(v)
                }
            }
            else->super.onClick(v)
        }
    }
}
