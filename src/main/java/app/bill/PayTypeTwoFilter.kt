/*
 * Predicate over string rows that converts the PayType entry with AppUtils.toInt before comparing.
 */
package app.bill

import app.util.AppUtils

/** 判断字段 "PayType" == 2 */
internal object PayTypeTwoFilter : kotlin.jvm.functions.Function1<Map<String, String>, Boolean> {
    override fun invoke(p1: Map<String, String>): Boolean {
        return AppUtils.toInt(p1["PayType"]) == 2
    }
}
