/*
 * Drives a warehouse transfer bill form by listing its fields, opening a warehouse picker for the
 * in and out warehouses, and binding a two-choice business type spinner. A click first calls
 * refresh() and records the item in currentItem before a picker is launched. Changing the business
 * type while detail rows with a non-negative groupId exist asks for confirmation. On confirmation,
 * those rows are removed with GroupIdNonNegative and presenter reloads before bussType is written.
 * Outside local builds the list drops price tracking, and staging builds also drop the business
 * type spinner.
 */
package app.bill

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.EDchoiceActivility
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import app.util.BuildFlags
import app.util.DialogUtils
import kotlin.math.abs

class TransferBillForm : BillFragment<ExprResult>(), ExpressionVisitor {
    /**
     * Reset to false each time the business type changes, just before presenter.load().
     */
    private var sourceDirty: Boolean = false

    /**
     * Only the two warehouse keys are handled here, and every other key goes to BillFragment's
     * handler. refresh() and the currentItem assignment run first for all keys, including those
     * passed to super.
     */
    override fun onItemClick(view: View, showItem: BillShownItem) {
        refresh()
        currentItem = showItem
        when (showItem.key) {
            "outstockid" -> {
                val intent = Intent(activity, EDchoiceActivility::class.java)
                intent.putExtra("callno", 62)
                intent.putExtra("title", "仓库选择列表")
                intent.putExtra("includestop", 0)
                intent.putExtra("inorout", 1)
                // The permission entry is cast with as Boolean, so it must hold a Boolean or the
                // cast throws.
                intent.putExtra(
                    "userAuth",
                    if (permission["调拨单出库仓库受仓库授权限制"] as Boolean) 1 else 0
                )
                intent.putExtra("ordertypeid", billData.orderTypeId)
                // Request code 1 marks the out-warehouse pick and 0 the in-warehouse pick, with
                // inorout 1 and 2 respectively.
                startActivityForCode(intent, 1)
            }
            "storeid" -> {
                val intent = Intent(activity, EDchoiceActivility::class.java)
                intent.putExtra("callno", 62)
                intent.putExtra("title", "仓库选择列表")
                intent.putExtra("includestop", 0)
                intent.putExtra("inorout", 2)
                intent.putExtra(
                    "userAuth",
                    if (permission["调拨单入库仓库受仓库授权限制"] as Boolean) 1 else 0
                )
                intent.putExtra("ordertypeid", billData.orderTypeId)
                startActivityForCode(intent, 0)
            }
            else -> super.onItemClick(view, showItem)
        }
    }

    /**
     * The spinner starts at delegateItem.orderKind with no animation, and its two positions are
     * the only values this handler writes as bussType.
     */
    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        if (showItem.key == "bussTypePos") {
            val typeAdapter =
                ArrayAdapter<String>(requireContext(), R.layout.spinneritem, R.id.textView)
            typeAdapter.addAll("仓库要货单(要货)", "仓库要货单(退货)")
            spinner.adapter = typeAdapter
            spinner.setSelection(delegateItem.orderKind, false)
            // The listener is attached after setSelection. If Android still reports the initial
            // selection, position equals orderKind and neither branch acts.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {

                }

                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // This is the same groupId >= 0 test that GroupIdNonNegative applies, so the
                    // prompt only appears when rows match the predicate later passed to
                    // removeDetails. The return right after showing the dialog keeps the plain
                    // branch below from running before the user answers.
                    if (delegateItem.orderKind != position && billData.details.any { it.groupId >= 0 }) {
                        DialogUtils.showConfirm(
                            context,
                            "来源数据将发生更改,是否确定更改并清除原有来源数据？",
                            { di, _ ->
                                presenter.removeDetails(0, GroupIdNonNegative)
                                sourceDirty = false
                                presenter.load()
                                delegateItem.writeValue(null, "bussType", position)
                            }, { di, _ ->
                                // revert to the previous business type
                                delegateItem.writeValue(null, "bussType", abs(position - 1))
                                // abs(position - 1) maps 1 to 0 and 0 to 1, so with two entries it
                                // is the position held before the pick. For example, picking 1
                                // from 0 and cancelling writes and selects 0. This setSelection
                                // can trigger onItemSelected again with that position.
                                spinner.setSelection(abs(position - 1))
                            }, false)
                        return
                    }
                    // These are the same steps as the confirmed path, without row removal, because
                    // no detail row has a non-negative groupId.
                    if (delegateItem.orderKind != position) {
                        sourceDirty = false
                        presenter.load()
                        delegateItem.writeValue(null, "bussType", position)
                    }
                }
            }
        } else {
            super.bindSpinner(spinner, showItem)
        }
    }

    /**
     * The 11 items sit at indexes 0 to 10, with bussTypePos at 6 and pricetracked at 9.
     */
    override fun getShowItems(): MutableList<BillShownItem>
        = mutableListOf(
            BillShownItem(
                "orderdate", "单据日期", "orderdate",
                ViewType.Text + ShowType.DATA + ClickType.DATE,
                authKey = "[允许修改单据日期]"
            ),
            BillShownItem(
                "orderno", "单据编号", "orderno",
                ViewType.InputText + ShowType.NORMAL_TEXT,
                authKey = "[允许修改单据编号]"
            ),
            BillShownItem(
                "staffid",
                "经手人",
                "staff",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
            ),
            BillShownItem(
                "storeid",
                "入库仓库",
                "stock",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
            ),
            BillShownItem(
                "outstockid",
                "出库仓库",
                "outstock",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
            ),
            BillShownItem(
                "departid",
                "部门",
                "depart",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART
            ),
            BillShownItem(
                "bussTypePos",
                "业务类型",
                "bussTypeName",
                ViewType.Spinner.toFlag()
            ),
            BillShownItem(
                "auditid", "审核人", "audit", ViewType.Text + ShowType.NORMAL_TEXT
            ),
            BillShownItem(
                "notes", "摘要", "notes", ViewType.InputText + ShowType.NORMAL_TEXT
            ),
            BillShownItem(
                "pricetracked", "价格跟踪", "pricetracked", ViewType.CheckedBox.toFlag()
            ),
            BillShownItem(
                "additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT
            )
        ).apply {
            // Index 9 is removed before index 6 so that 6 still points at bussTypePos. In the
            // reverse order, index 9 would hit additional after the shift. Adding or moving items
            // before index 10 changes which items these calls drop.
            if (!BuildFlags.isLocal) {
                // drop "pricetracked", and on staging also "bussTypePos"
                removeAt(9)
                if (BuildFlags.isStaging) {
                    removeAt(6)
                }
            }
        }
}
