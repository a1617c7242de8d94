/*
 * Builds a new SelectDialog on every call, typed by the order's orderTypeId.
 */
package app.bill

import app.util.SelectDialog
import com.fensatra.t1fxzyb.activity.BillActivity

// 对话框创建辅助类
internal class BillDialogProvider(
    private val activity: BillActivity,
    private val order: BillOrder,
    private val presenter: BillItemPresenter<*, *, *>
) : kotlin.jvm.functions.Function0<SelectDialog> {
    override fun invoke(): SelectDialog {
        val dialog = SelectDialog(activity, order.orderTypeId)
        // The total is read when invoke runs, not when the provider is constructed.
        dialog.amount = BillItemPresenter.totalAmount(presenter)
        return dialog
    }
}
