package app.report

import android.view.View
import app.bill.FormBinder
import app.bill.ParcelableBundle
import com.fensatra.pro.R
import entry.BillShownItem

/**
 * Base of the report filter forms: the rows of [getShowItems], the date range, the pickers and the
 * saved filter of [BillFilterFragment4], without its own search action. Each form handles
 * R.id.search in its onClick and passes every other click on to super.
 */
abstract class BaseBillFragment : BillFilterFragment4() {

    /** The form's filter values (the same holder as delegateItem). */
    val parcelableBundle: ParcelableBundle get() = delegateItem

    /** The form's filter values (the same holder as delegateItem). */
    val formBinder: ParcelableBundle get() = delegateItem

    fun getParamBundle(): ParcelableBundle = delegateItem

    fun billModel(): ParcelableBundle = delegateItem

    /** Saves the current filter, so the form opens with it next time. */
    fun recordHistory() = saveDefaults()

    override fun onClick(v: View?) {
        // The search button belongs to the form; the base only handles dates and reset.
        if (v?.id != R.id.search) super.onClick(v)
    }

    abstract override fun getShowItems(): List<BillShownItem>
}

/** The bill type the form filters on (argument "ordertypeid"). */
val FormBinder.typeId: Int get() = getInt("ordertypeid")
