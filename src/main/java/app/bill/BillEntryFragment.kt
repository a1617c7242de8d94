/*
 * Tailors the shared bill fragment to bill entry. Editing reveals the bottom layout, plus the
 * import layout outside staging builds. hasChanges gates item adding behind permission flags and a
 * header warehouse, and the import control picks a source bill type and then calls importBill.
 */
package app.bill

import android.view.View
import app.adapter.RecyclerListAdapter
import app.util.AppUtils
import app.util.BuildFlags
import app.util.ConfigLoader
import app.util.DialogUtils
import com.fensatra.pro.R

class BillEntryFragment : BaseBillFragment3<BillObserver>(), BillFragmentContract {
    override fun isEditable(): Boolean {
        if(!BuildFlags.isStaging){
            binding.importDdLayout.visibility= View.VISIBLE
        }
        binding.bottomLayout.visibility= View.VISIBLE
        return super.isEditable()
    }

    override fun hasChanges(): Boolean {
        val stockId=orderHelper.getMaskedValue(listType)
        // The first failing check shows its message and returns false. If both checks pass, the
        // 销售立账方式 flag returns true without asking super.
        if(permissions["必须使用订单销售"] as Boolean){
            DialogUtils.showMessage(activity, "系统设置为${"必须使用订单销售"}")
            return false
        }
        if(permissions["进货销售单，商品选择前必须有表头仓库信息"] as Boolean&&stockId<=0){
            DialogUtils.showMessage(activity, "商品选择前必须有表头仓库信息!")
            return false
        }
        return permissions["销售立账方式"] as Boolean||super.hasChanges()
    }

    override fun bindItem(
        holder: ItemViewHolder,
        adapter: RecyclerListAdapter<BillEntry>,
        position: Int,
        item: BillEntry
    ) {
        super.bindItem(holder, adapter, position, item)
        item.registerBinder("单价"){f,x,s->
            presenter.updateItem(item, listType)
            // The config key is the fixed text plus orderTypeId. A result of 3 sets 备注3 to 手工录入,
            // while zero or less writes nothing.
            val priceFrom=AppUtils.toInteger(ConfigLoader.valueCache["将进货单、销售单的价格提取来源存入到"+orderHelper.orderTypeId])
            if(priceFrom>0){
                item.put("备注$priceFrom","手工录入")
            }
        }
    }
    private fun showBillTypeDialog() {
        // The type choice is offered only when status is 0 or list 0 is empty; otherwise status
        // itself is reused as the import type.
        if(orderHelper.status==0||presenter.getItemsAt(0).isEmpty()) {
            DialogUtils.showSingleChoiceDialog(requireContext(), "请选择调单单据类型", arrayOf("仓库出库单",
                "销售订单"),0,false){s,i->
                if (i>=0) {
                    // Index 0 imports type 136, and any other choice imports type 6.
                    importBill(if(i==0) 136 else 6)
                }
            }
        }else{
            importBill(orderHelper.status)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id?:0) {
            R.id.importDdLayout->{
                if(permissions["销售立账方式"] as Boolean){
                    val items=presenter.getItemsAt(0)
                    // Confirmation is needed only when some item has listRecordId 0. Confirming
                    // refilters list 0 before the type choice.
                    if(items.any { it.listRecordId==0 }){
                        DialogUtils.showConfirmDialog(context,"是否确定更改并清除原有来源数据?",
                            { di, i->
                                presenter.filterBy(0,BillPresenter5.FACTORY.createFilter())
                                showBillTypeDialog()
                            },
                            null, false)
                    }else{
                        showBillTypeDialog()
                    }
                }else{
                    importBill(6)
                }
            }
            else->super.onClick(v)
        }
    }
}
