/*
 * Configures the header form of a bill: getShowItems lists the header rows in display order,
 * bindSpinner fills the business-type row from permission flags, and onItemClick opens the
 * customer list for the partner row. A spinner choice flows through BillTypeSelectListener into
 * form.binder as a numeric bussType, the chosen position and the shown text. The spinner's
 * starting position comes from billData.orderKind through the reverse of the listener's mapping,
 * so the two formulas must change together. Keys not handled here fall back to the base fragment.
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
import kotlin.math.abs

class BillFormFragment3 : BillFragment<BillViewSource>(), BillListView2 {
    /**
     * Holds the adapter, the owning form and the spinner's row so each selection can be written
     * back to the form's binder.
     */
    class BillTypeSelectListener(
            private val adapter: ArrayAdapter<String>,
            private val form: BillFormFragment3,
            private val showItem: BillShownItem
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // A position with no adapter item writes nothing.
            val item = adapter.getItem(position) ?: return
            // The offset starts at 2 and drops to 1 only when the first permission is true and the
            // second is false; bussType is then the distance between the position and this offset.
            var i = 2
            // The casts throw if either permission entry is absent or not a Boolean.
            val flag = form.permissions["销售立账类型"] as Boolean
            if (flag && !(form.permissions["进货立账类型"] as Boolean)) i--
            form.binder.writeValue(null, "bussType", abs(position - i))
            form.binder.writeValue(null, showItem.key, position)
            form.binder.writeValue(null, showItem.showKey, item)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        // Set before any branch runs, so the chosen item is recorded for the super call as well as
        // for the partner picker.
        currentItem = showItem
        when (showItem.key) {
            "partnerid" -> {                                                                    //客户选择
                var intent = Intent(getActivity(), CustomerManage::class.java)
                intent.putExtra("choice", true)
                intent.putExtra("title", "往来单位列表")
                // orderKind 3 asks the picker for customer type 4; every other kind asks for type
                // 3.
                intent.putExtra("custtype", if (billData.orderKind == 3) 4 else 3)
                intent.putExtra("includestop", 0)
                // Uses request code 0.
                startActivityForCode(intent, 0)
            }
            else -> {
                super.onItemClick(view, showItem)
            }
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        when (showItem.key) {
            "bussTypePos" -> {
                val adapter = ArrayAdapter<String>(requireContext(), R.layout.spinneritem, R.id.textView)
                // Both flags list two entries, one flag lists only its own entry, and neither
                // leaves the adapter empty.
                if (permissions["销售立账方式"] as Boolean && (permissions["进货立账方式"]) as Boolean) {
                    adapter.addAll(listOf("进货", "销售退货"))
                } else if ((permissions["销售立账方式"]) as Boolean) {
                    adapter.add("销售退货")
                } else if ((permissions["进货立账方式"]) as Boolean) {
                    adapter.add("进货")
                }
                spinner.setAdapter(adapter)
                // An empty adapter or an orderKind of 0 or less keeps the spinner's default
                // position.
                if (!adapter.isEmpty && billData.orderKind > 0) {
                    // Reverses the listener's mapping: with offset 2, orderKind 2 selects position
                    // 0 and orderKind 1 selects position 1; false skips the selection animation.
                    spinner.setSelection(abs(billData.orderKind - if ((permissions["销售立账类型"] as Boolean) && !((permissions["进货立账类型"]) as Boolean)) 1 else 2), false)
                }
                // The listener is attached after the starting selection is set.
                spinner.onItemSelectedListener = BillTypeSelectListener(adapter, this, showItem)
            }
            else -> super.bindSpinner(spinner, showItem)
        }
    }

    /**
     * Each row gives the binder key, the label, the display key and a flag mix of view, show and
     * click types; only the date and number rows carry a bracketed permission name.
     */
    override fun getShowItems(): List<BillShownItem> {

        return listOf(

                BillShownItem("orderdate", "单据日期", "orderdate", ViewType.Text.plus(ShowType.DATA).plus(ClickType.DATE), "", "[允许修改单据日期]"),

                BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText.plus(ShowType.NORMAL_TEXT), "", "[允许修改单据编号]"),

                BillShownItem("bussTypePos", "业务类型", "bussTypeName", ViewType.Spinner.toFlag()),

                BillShownItem("partnerid", "往来单位", "partner", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.PARTNER)),

                BillShownItem("staffid", "经手人", "staff", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)),

                BillShownItem("storeid", "入库仓库", "stock", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STOCK)),

                BillShownItem("departid", "部门", "depart", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.DEPART)),

                BillShownItem("auditid", "审核人", "audit", ViewType.Text.plus(ShowType.NORMAL_TEXT)),

                BillShownItem("notes", "摘要", "notes", ViewType.InputText.plus(ShowType.NORMAL_TEXT)),

                BillShownItem("additional", "附加说明", "additional", ViewType.InputText.plus(ShowType.NORMAL_TEXT)))
    }
}
