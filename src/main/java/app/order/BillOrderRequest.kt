package app.order

import android.os.Bundle
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.util.StringUtils
import app.util.toInt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Submits a bill order built from the bundle's form fields, and the same bundle is also passed on
 * to InspectionSubmitTask.
 */
class BillOrderRequest(bundle: Bundle) : InspectionSubmitTask(bundle) {

    /**
     * Read once when the request object is created, then reused in both the main data and the
     * repeated rows.
     */
    val autoId = bundle["AutoID"].toInt()

    override fun validate() {
        // Runs before super.validate(), so a missing or empty fl_BillSn fails first with
        // IllegalArgumentException carrying this prompt.
        require(!bundle.getString("fl_BillSn", "").isNullOrEmpty()) {
            "请录入编号"
        }
        super.validate()
    }

    override fun createRequest(): JsonRequest {
        return buildSession(bundle) {
            addCall { "FLYH" }
            addMainData {
                addValue(autoId, quantityMapper)
                string("fl_BillSn")
                string("fl_order_date")
                // The order time is sent as a plain HH:mm:ss string
                addObject("orderdatetime") { value: Any, _: DataSource<*> ->
                    SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(value)
                }
                string("fl_notes")
                value(accountId)
                value(1)
                integer("fl_staffid")
                // Both IDs are read from BaseApplication when createRequest runs.
                value(BaseApplication.getID())
                // Stamped with the device clock when the request is built, not when the form was
                // filled.
                value(StringUtils.DATE_FORMAT.format(Date()))
                integer("confim")
                value(BaseApplication.getUserID())
                value("Android")
            }
            addRepeated(1) {
                addInteger("_List_ID", quantityMapper)
                addValue(autoId, quantityMapper)
                string("GUIdentity")
                // Uses the shared quantity pattern rather than sending the raw value.
                decimal("验货数量", StringUtils.QUANTITY_FORMAT)
                string("已选序列号")
                string("notes")
            }
        }
    }
}
