/*
 * Adds a cost form to the bill detail list with a total cost and a total freight tax, each paired
 * with an allocation-method spinner. It also adds per-line checks between freight tax and accrued
 * cost. requireBinding inflates the form lazily and onDestroyView releases it. A stored method m
 * shows as spinner position m + 1. Whenever a total is positive and a method is chosen, the total
 * goes to presenter.refresh.
 */
package app.bill

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.lifecycle.lifecycleScope
import app.adapter.RecyclerListAdapter
import app.util.AppUtils
import app.util.BuildFlags
import app.util.ConfigLoader
import app.util.DialogUtils
import util.Settings
import com.fensatra.pro.R
import entry.BillAmounts
import entry.BillShownItem
import databinding.CostFormBinding

class JHD_DetailList : BillDetailFragment3<BillUpdater>(), BillFormContract {

    /**
     * Stays null until requireBinding first inflates the form, and is cleared in onDestroyView so
     * a recreated view inflates a new one.
     */
    private var costBinding:CostFormBinding? = null
    /**
     * Inflates the cost form into relativeLayout, wires both totals to their allocation spinners
     * and caches the binding in costBinding.
     */
    private fun inflateBinding(): CostFormBinding {
        val viewBinding = CostFormBinding.inflate(layoutInflater, binding.relativeLayout, true)
        val cost_tatalmoney = viewBinding.costTotalEt
        val costspinner = viewBinding.costspinner
        setupSpinnerField(cost_tatalmoney, "cost_tatalmoney", costspinner, "成本费用分摊方式")
        val tax_tatalmoney = viewBinding.taxTotalEt
        val taxspinner = viewBinding.taxspinner
        setupSpinnerField(tax_tatalmoney, "tax_tatalmoney", taxspinner, "运费税金分摊方式")
        costBinding = viewBinding
        return viewBinding
    }
    private fun requireBinding():CostFormBinding{
        return costBinding ?: inflateBinding()
    }
    /**
     * The field is editable only with both cost and amount permission and otherwise shows ***. Its
     * binder refreshes only when the total is above 0 and position > 0. It passes flags for
     * whether this is the cost total and whether position 1 is selected.
     */
    private fun setupSpinnerField(text:EditText, key:String, spinner:AppCompatSpinner, title: String){
        text.isEnabled = costPermitted && amountPermitted
        FormBinder.bindField(orderHelper, key, text) { view, bk, value -> view.text = if (view.isEnabled) AppUtils.formatString(value) else "***" }
        orderHelper.registerBinder(key){ _, bk, _ ->
            val totalAmounts = AppUtils.toBigDecimal(text.text.toString())
            if (totalAmounts.toDouble() > 0.0 && spinner.selectedItemPosition > 0) {
                presenter.refresh(totalAmounts.toDouble(), bk == "cost_tatalmoney", spinner.selectedItemPosition == 1)
            }
        }
        val storedMethod = orderHelper.getInt(title, -1)
        // The stored default -1 gives position 0 and anything lower is clamped to 0, and the
        // listener is attached only afterwards.
        spinner.setSelection(Math.max(0, storedMethod + 1), false)
        spinner.onItemSelectedListener = CostSpinnerListener(text, this@JHD_DetailList, title, key)
    }
    private fun selectBillType(){
        // A nonzero status with rows already in list 0 reimports with that status as the bill type
        // and skips the dialog.
        if (orderHelper.status != 0 && presenter.getItemsAt(0).isNotEmpty()) {
            val billType = orderHelper.status
            importBill(billType)
            return
        }
        val billTypes = arrayOf("进货订单", "仓库入库单")
        DialogUtils.showSingleChoiceDialog(requireContext(), "请选择调单单据类型", billTypes, 0, false) { _, which ->
            if (which < 0) return@showSingleChoiceDialog
            val billType: Int = if (which == 0) { 5 } else { 135 }
            importBill(billType)
        }
    }
    override fun onClick(view: View?) {
        when (view?.id ?: 0) {
            R.id.importDdLayout -> {
                // With this permission the user picks the source type, after a confirmation when
                // any row in list 0 has listRecordId 0. Without it the import always uses type 5.
                if (permission["进货立账方式"] as Boolean) {
                    val items = presenter.getItemsAt(0)
                    val hasItems = items.any { it.listRecordId == 0 }
                    if (hasItems) {
                        DialogUtils.showConfirmDialog(
                            context,
                            "是否确定更改并清除原有来源数据?",
                            { _, _ ->
                                presenter.filterBy(0, Filters.create2())
                                selectBillType()
                            },
                            null,
                            false
                        )
                    } else {
                        selectBillType()
                    }
                } else {
                    importBill(5)
                }
            }
            else -> super.onClick(view)
        }
    }
    override fun onDestroyView() {
        // Detaches the form from relativeLayout before dropping the cached binding, so the next
        // view starts without a stale form.
        binding.relativeLayout.removeView(requireBinding().root)
        costBinding = null
        super.onDestroyView()
    }

    override fun onBindItem(holder: ItemHolder, adapter: RecyclerListAdapter<MapExprNode>, position: Int, item: MapExprNode) {
        super.onBindItem(holder, adapter, position, item)
        item.registerBinder("单价"){ view, bk, value -> basePresenter.updateItem(item, listType) // the totals, as BaseBillFragment3's price binder
            // A positive setting n for this order type marks the row's field 备注n, so a setting of
            // 2 writes to 备注2.
            val number = AppUtils.toBigDecimal(Settings.getOptions()["将进货单、销售单的价格提取来源存入到" + orderHelper.orderTypeId]).toInt()
            if (number > 0) item["备注$number"] = "手工录入"
        }
        // 成本费用
        val listener = ViewBinder<TextView>{ view, bk, value ->
            if ((item as BillItem).freightTax > item.payableCost) {
                // Editing tax resets tax to 0. Editing cost restores it to the tax. The item is
                // updated either way.
                if (bk == "运费税金")  {
                    DialogUtils.showMessage(view.context, "运费税金不能大于应计成本费用")
                    item.setValue(null, "运费税金", 0.0)
                } else {
                    item.setValue(null, "应计成本费用", item.freightTax)
                    DialogUtils.showMessage(view.context, "应计成本费用不能低于运费税金")
                }
            }
            presenter.updateItem(item as BillItem, listType)
        }
        item.registerBinder("运费税金", listener)
        item.registerBinder("应计成本费用", listener)
    }

    override fun isEditable(): Boolean {
        val flag = super.isEditable()
        // Besides returning the flag, this shows the amount layout outside staging builds and
        // always shows the footer.
        if (BuildFlags.isStaging.not()) binding.amountLayout.visibility = View.VISIBLE
        extension.footerView.visibility = View.VISIBLE
        if (!flag) {
            val extras = shownItems
            // A non-editable bill gets four fixed system columns, appended as copies of their
            // SYSTEM_DETAIL_ITEMS entries.
            extras += arrayOf("成本价", "成本金额", "应计成本费用", "运费税金").map { BillShownItem.SYSTEM_DETAIL_ITEMS.first { n -> n.key == it }.copy() }
        }
        return flag
    }


    override fun showAmounts(info: BillAmounts) {
        super.showAmounts(info)
        // The position is the stored method plus one, capped at 2, so stored -1 gives 0 and stored
        // 1 gives 2.
        requireBinding().costspinner.setSelection(Math.min(2, orderHelper.getInt("成本费用分摊方式", -1) + 1), false)
        requireBinding().taxspinner.setSelection(Math.min(2, orderHelper.getInt("运费税金分摊方式", -1) + 1), false)
        orderHelper.setValue(null, "cost_tatalmoney", AppUtils.formatString(info.costAmounts).toDouble())
        orderHelper.setValue(null, "tax_tatalmoney", AppUtils.formatString(info.taxAmounts).toDouble())
    }

    override fun showBillData(permission: ConfigLoader.PermissionMap) {
        super.showBillData(permission)
        // Waits until the lifecycle reaches STARTED, then enables both totals only with cost and
        // amount permission.
        lifecycleScope.launchWhenStarted {
            requireBinding().costTotalEt.isEnabled = costPermitted && amountPermitted
            requireBinding().taxTotalEt.isEnabled = costPermitted && amountPermitted
        }
    }

    override fun hasChanges(): Boolean {
        // The first setting blocks with a message and reports no changes, and the second reports
        // changes outright. Otherwise the base check decides.
        if (permission["必须使用订单进货"] as Boolean) {
            DialogUtils.showMessage(activity, "系统设置为" + "必须使用订单进货")
            return false
        }
        if (permission["进货立账方式"] as Boolean) {
            return true
        }
        return super.hasChanges()
    }

    class CostSpinnerListener(
        private val input: EditText,
        private val fragment: JHD_DetailList,
        private val title:String,
        private val key: String
    ) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val totalAmounts = AppUtils.toBigDecimal(input.text.toString())
            // 记录下分摊方式
            fragment.orderHelper.setValue(null, title, position - 1)
            // Position p was saved as method p - 1, so position 0 becomes -1, which
            // setupSpinnerField maps back to 0. Recalculation refreshes the view first and is
            // skipped for a non-positive total or position 0.
            if (totalAmounts.toDouble() > 0.0 && position > 0) {
                fragment.refreshView()
                fragment.presenter.refresh(totalAmounts.toDouble(), key == "cost_tatalmoney", position == 1)
            }
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
