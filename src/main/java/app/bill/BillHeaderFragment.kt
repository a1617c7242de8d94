/*
 * Header part of a bill form. It declares the header rows, opens a customer picker for the partner
 * row and fills the business-type spinner according to permissions. Selecting a spinner entry
 * writes three values through the presenter: bussType, the position under the row's key and the
 * label under its showKey. bindSpinner and SpinnerSelectListener compute the same start kind, so
 * that bussType = position + startKind and the initial position = orderKind - startKind map onto
 * each other.
 */
package app.bill

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.CustomerManage
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import kotlin.math.max
import unnamed.BillHeaderView
import unnamed.BillListPresenter

class BillHeaderFragment : BillFragment<BillListPresenter>(), BillHeaderView {

    override fun onItemClick(view: View, showItem: BillShownItem) {
        currentItem = showItem
        // Only the partner row is handled here; every other row goes to the base handler.
        if (showItem.key == "partnerid") {
            val intent = Intent(activity, CustomerManage::class.java)
            intent.putExtra("choice", true)
            intent.putExtra("title", "往来单位列表")
            // Customer type 4 is requested when orderKind is 1, and 3 otherwise.
            val custType = if (billData.orderKind == 1) 4 else 3
            intent.putExtra("custtype", custType)
            intent.putExtra("includestop", 0)
            launchForResult(intent, 0)
        } else super.onItemClick(view, showItem)
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        if (showItem.key == "bussTypePos") {
            val converter = ArrayAdapter<String>(requireContext(),
                R.layout.spinneritem, R.id.textView)
            // Each permission is cast with `as Boolean`, so a missing or non-Boolean entry throws.
            val permSaleType = permissions["销售立账方式"] as Boolean
            // Both permissions give two entries, one permission gives one entry, and none leaves
            // the adapter empty with no selection set.
            if (permSaleType && (permissions["进货立账方式"] as Boolean))
                converter.addAll(listOf("销售", "进货退货"))
            else if (permSaleType)
                converter.add("销售")
            else if (permissions["进货立账方式"] as Boolean)
                converter.add("进货退货")

            spinner.adapter = converter
            spinner.onItemSelectedListener = SpinnerSelectListener(converter, this, showItem)
            if (!converter.isEmpty) {
                val accountKind = billData.orderKind
                // startKind is 1 if "销售立账类型" is granted, 2 if only "进货立账类型" is granted, and
                // otherwise 1.
                val startKind = if (permissions["销售立账类型"] as Boolean) 1
                else if (permissions["进货立账类型"] as Boolean) 2 else 1
                // For example, orderKind 2 with startKind 1 selects position 1, "进货退货" when both
                // options are listed; max keeps a smaller orderKind at position 0.
                spinner.setSelection(max(0, accountKind - startKind), false)
            }
        } else super.bindSpinner(spinner, showItem)
    }

    /**
     * Each row gives key, label, showKey and the combined view, show and click flags; authKey
     * names the permission needed to edit the date and number rows.
     */
    override fun getShowItems(): List<BillShownItem> = listOf(
        BillShownItem("orderdate", "单据日期", "orderdate", ViewType.Text + ShowType.DATA + ClickType.DATE, authKey = "[允许修改单据日期]"),
        BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT, authKey = "[允许修改单据编号]"),
        BillShownItem("bussTypePos", "业务类型", "bussTypeName", ViewType.Spinner.toFlag()),
        BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
        BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
        BillShownItem("outstockid", "出库仓库", "outstock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
        BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART),
        BillShownItem("auditid", "审核人", "audit", ViewType.Text + ShowType.NORMAL_TEXT),
        BillShownItem("notes", "摘要", "notes", ViewType.InputText + ShowType.NORMAL_TEXT),
        BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT)
    )

    /**
     * Keeps the adapter, owning fragment and row so that a selection can be written back through
     * the owner's presenter.
     */
    class SpinnerSelectListener(
        private val adapter: ArrayAdapter<String>,
        private val owner: BillHeaderFragment,
        private val item: BillShownItem
    ) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // A position with no adapter item writes nothing.
            val label = adapter.getItem(position) ?: return
            val startKind = if (owner.permissions["销售立账类型"] as Boolean) 1
            else if (owner.permissions["进货立账类型"] as Boolean) 2 else 1
            // For example, with startKind 1, position 1 stores bussType 2, which bindSpinner turns
            // back into position 1.
            owner.presenter.writeValue(null, "bussType", position + startKind)
            owner.presenter.writeValue(null, item.key, position)
            owner.presenter.writeValue(null, item.showKey, label)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

}
