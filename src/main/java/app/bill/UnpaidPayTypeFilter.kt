/*
 * Makes the same test as PayTypeZeroFilter, under a different object name.
 */
package app.bill

import app.util.AppUtils

/** 判断字段 "PayType" == 0 */
internal object UnpaidPayTypeFilter : kotlin.jvm.functions.Function1<Map<String, String>, Boolean> {
    override fun invoke(p1: Map<String, String>): Boolean =
        AppUtils.toInt(p1["PayType"]) == 0
}
