/*
 * Predicate over string rows that makes the same test as UnpaidPayTypeFilter.
 */
package app.bill

import app.util.AppUtils

/** 判断字段 "PayType" == 0 */
internal object PayTypeZeroFilter : kotlin.jvm.functions.Function1<Map<String, String>, Boolean> {
    override fun invoke(p1: Map<String, String>): Boolean {
        return AppUtils.toInt(p1["PayType"]) == 0
    }
}
