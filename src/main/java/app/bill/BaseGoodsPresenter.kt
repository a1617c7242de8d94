package app.bill

import com.fensatra.t1fxzyb.activity.BillActivity

/**
 * Base presenter of the simpler bill screens: one master form and one or more goods lists, with the
 * goods bills' line handling (goods picks, imported source lines). The views take the presenter
 * through setPresenter, so their presenter type is left open.
 */
abstract class BaseGoodsPresenter<G, MASTER : BaseContract<*, *>, DETAIL : BillController<*>>(
    activity: BillActivity,
    billData: BillOrder,
    masterView: MASTER,
    vararg goodsList: DETAIL
) : BillItemPresenter<Any?, MASTER, DETAIL>(activity, billData, masterView, *goodsList), ListPresenter<BillEntry> {

    /**
     * The bill, as the form binder its fields are bound through.
     */
    val formBinder: FormBinder
        get() = billData

    /**
     * Recomputes the dates that follow the order date (the arrival date from the settle days).
     */
    fun reloadDates() = updateArriveDate()
}
