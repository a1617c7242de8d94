/*
 * Adds a cost and tax totals panel to the bill detail list, where each total has its own
 * allocation spinner, and checks two per-row amounts against each other. The panel binding is
 * inflated into binding.relativeLayout on first use and is dropped in onDestroyView. Totals and
 * spinner choices are stored in formBundle. When an amount is positive and a spinner position
 * other than 0 is chosen, presenter.setAmounts is called. Row edits to 运费税金 or 应计成本费用 are checked
 * for order and then passed to presenter.updateItem.
 */
package app.bill

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.adapter.RecyclerListAdapter
import app.util.AppUtils
import app.util.DialogUtils
import app.util.ConfigLoader.PermissionMap
import databinding.CostTaxTotalsBinding
import entry.BillAmounts
import entry.BillShownItem

class BillDetailFragment2 : BaseBillFragment3<AmountCallback>(), BillDetailContract {

    /**
     * Backing field for the panel; null until first access and again after onDestroyView.
     */
    private var _totalsBinding: CostTaxTotalsBinding? = null

    /**
     * The getter inflates on first access, and after onDestroyView clears _totalsBinding it inflates
     * again. inflateBinding always assigns _totalsBinding, so the !! cannot fail.
     */
    private val totalsBinding: CostTaxTotalsBinding
        get() = _totalsBinding ?: inflateBinding().let { _totalsBinding!! }

    /**
     * Inflation attaches the panel to binding.relativeLayout, so each call adds a child view, and
     * onDestroyView must remove it.
     */
    private fun inflateBinding() {
        _totalsBinding = CostTaxTotalsBinding.inflate(layoutInflater, binding.relativeLayout, true).apply {
            costTotalEt.configureEditor(
                "cost_tatalmoney", costspinner,
                "成本费用分摊方式"
            )

            taxTotalEt.configureEditor(
                "tax_tatalmoney", taxspinner,
                "运费税金分摊方式"
            )

        }
    }

    /**
     * 通用的费用输入框配置方法。
     * 根据权限状态决定是否允许编辑，并建立数据绑定，处理金额上报及分摊方式监听。
     *
     * @param key     金额字段对应的数据游标名 (如 "cost_tatalmoney")
     * @param spinner 关联的分摊方式下拉框组件
     * @param typeKey 分摊方式字段对应的数据游标名 (如 "成本费用分摊方式")
     */
    private fun EditText.configureEditor(key: String, spinner: Spinner, typeKey: String) {
        // 1. 根据当前权限配置决定控件是否可用此字段
        isEnabled = costPermitted && amountPermitted

        // 2. 初始化字段显示格式：可编辑时显示格式化金额，否则显示 ***
        formBundle.bindTextView(
            key, this@configureEditor,
            ViewBinder<TextView> { view, field, value ->
                view.text = if (view.isEnabled) AppUtils.formatMoney(value) else "***"
            }
        )

        // 3. 注册数值变化监听：当金额变更时，若已选择了有效分摊方式，则将新金额上报至 Presenter 进行分摊计算
        formBundle.registerTextFormatter(key, ViewBinder<TextView> { view, field, value ->
            val amount = AppUtils.toBigDecimal(value)
            // Spinner position 0 means no allocation mode, so nothing is apportioned. Position 1
            // sends true as the third argument and position 2 sends false.
            if (amount.toDouble() > 0 && spinner.selectedItemPosition > 0) {
                presenter.setAmounts(
                    amount.toDouble(),
                    field == "cost_tatalmoney",  // 判断是否为成本费用字段
                    spinner.selectedItemPosition == 1
                )
            }
        })

        // 4. 按保存的分摊方式恢复下拉框选中项（存储值 + 1）
        spinner.setSelection(maxOf(0, formBundle.getInt(typeKey, -1) + 1))

        // 5. 监听用户对分摊方式的手动选择变更
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The stored mode is position minus 1, so clearing to position 0 stores -1, the same
            // default that getInt falls back to. Example: position 2 stores 1, and it is restored
            // later as 1 + 1 = 2.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Reads the amount from the editor's current text rather than from formBundle.
                val amount = AppUtils.toBigDecimal(this@configureEditor.text.toString())
                // 将选中的下拉框位置回溯为底层存储值，随后刷新并触发上报
                formBundle.writeValue(null, typeKey, pos - 1)
                // A zero amount or position 0 still saves the mode, but the view is not refreshed
                // and nothing is apportioned.
                if (amount.toDouble() > 0 && pos > 0) {
                    refreshView()
                    presenter.setAmounts(
                        amount.toDouble(),
                        key == "cost_tatalmoney",
                        pos == 1
                    )
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
    /**
     * Detaches the panel and clears the field, so the next view inflates a new panel against its
     * own binding.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding.relativeLayout.removeView(totalsBinding.root)
        _totalsBinding = null
    }

    override fun onBindItem(
        holder: ItemHolder,
        adapter: RecyclerListAdapter<MapExprNode>,
        pos: Int,
        item: MapExprNode
    ) {
        super.onBindItem(holder, adapter, pos, item)
        item.apply {
            // One binder is shared by both fields of the row, so editing either one reruns the
            // same check.
            val netCost = ViewBinder<TextView> { view, field, value ->
                // 防呆：运费税金不能大于应计成本费用
                if (this@apply.readValue(Double::class.java, null, "运费税金") > this@apply.readValue(Double::class.java, null, "应计成本费用")) {
                    // Whichever field was just edited is reset to 0.0. Example: 运费税金 5 with 应计成本费用
                    // 3 sets 运费税金 to 0 when it was edited, and sets 应计成本费用 to 0 when that field
                    // was edited.
                    if (field == "运费税金") {
                        DialogUtils.showMessage(view.context, "运费税金不能大于应计成本费用")
                        this[null, "运费税金"] = 0.0
                    } else {
                        this[null, "应计成本费用"] = 0.0
                        DialogUtils.showMessage(view.context, "应计成本费用不能低于运费税金")
                    }
                }
                // Runs on every change, including after a reset, so the presenter always gets the
                // row's final values.
                presenter.updateItem(this, listType)
            }

            registerTextFormatter("运费税金", netCost)
            registerTextFormatter("应计成本费用", netCost)
        }
    }

    /**
     * Shows the progress bar and hides the list before asking the base class. When the bill is not
     * editable, copies of four system detail columns are appended. first throws if any of those
     * keys is missing from SYSTEM_DETAIL_ITEMS.
     */
    override fun isEditable(): Boolean {
        binding.listView.visibility = View.GONE
        binding.emptyView.visibility = View.GONE
        loadingBinding.progressBar.visibility = View.VISIBLE
        return super.isEditable().also { flag ->
            if (!flag) {
                shownItems.addAll(arrayOf("成本价", "成本金额", "应计成本费用", "运费税金").map { key ->
                    BillShownItem.SYSTEM_DETAIL_ITEMS.first { it.key == key }.copy()
                })
            }
        }
    }

    override fun showAmounts(info: BillAmounts) {
        // Named explicitly to pick the BaseBillFragment3 implementation, since the class also
        // implements BillDetailContract.
        super<BaseBillFragment3>.showAmounts(info)
        // Stored mode plus 1, capped at 2: -1 gives 0, 0 gives 1, and any value of 1 or more gives
        // 2. Passing false turns off the selection animation.
        totalsBinding.costspinner.setSelection(
            minOf(
                2,
                formBundle.getInt("成本费用分摊方式", -1) + 1
            ), false
        )
        totalsBinding.taxspinner.setSelection(
            minOf(
                2,
                formBundle.getInt("运费税金分摊方式", -1) + 1
            ), false
        )
        // Totals pass through formatMoney and back to Double, so the stored values carry only the
        // formatted precision.
        formBundle.writeValue(null, "cost_tatalmoney", AppUtils.formatMoney(info.costAmounts).toDouble())
        formBundle.writeValue(null, "tax_tatalmoney", AppUtils.formatMoney(info.taxAmounts).toDouble())
    }

    override fun showBillData(permission: PermissionMap) {
        super.showBillData(permission)
        // Delayed until the fragment is resumed, then applies the same permission rule that
        // configureEditor uses.
        lifecycleScope.launchWhenResumed {
            totalsBinding.costTotalEt.isEnabled = costPermitted && amountPermitted
            totalsBinding.taxTotalEt.isEnabled = costPermitted && amountPermitted
        }
    }

    override fun hasChanges(): Boolean {
        // The cast throws if 进货立账方式 is absent. When the permission is false and the masked
        // list-type value is 0 or less, the user sees a message and false is returned.
        if (!(permissions["进货立账方式"] as Boolean) && formBundle.getMaskedValue(listType) <= 0) {
            DialogUtils.showMessage(activity, "商品选择前必须有表头仓库信息!")
            return false
        }
        return true
    }

}
