/*
 * Returns the current user ID from BaseApplication, whatever field it is given; OrderSummary
 * attaches it to its request.
 */
package app.order

import com.fensatra.t1fxzyb.activity.BaseApplication

object UserIdProvider : (IntJsonField) -> Int {
    override fun invoke(field: IntJsonField): Int {
        return BaseApplication.getUserID()
    }
}
