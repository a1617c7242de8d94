package app.bill

import app.order.SqlCacheDataBaseHelper
import entry.BillAmounts
import flow.FlowWarp

// The header values the master forms read on any bill (BillBaseFragment); a BillOrder has them as
// members (BillSource), which win over these.

/** The auditor id: 0 means multi-level audit. */
val BillBaseFragment.auditLevel: Int get() = getValue2("auditid", 0)
val BillBaseFragment.orderDate: String get() = getValue2("orderdate", "")
val BillBaseFragment.departId: Int get() = getValue2("departid", 0)
val BillBaseFragment.partnerId: Int get() = getValue2("partnerid", 0)

/** The paying unit (结算单位) of the bill. */
fun BillBaseFragment.getPayerId(): Int = getValue2("settleid", 0)

/** The member-card fields of the bill (卡ID …). */
fun BillBaseFragment.getFieldMap(): Map<String?, String?> = orderTypeMap

/** The bill's cache database, where its amounts are computed. */
fun BillBaseFragment.getSession(): SqlCacheDataBaseHelper? = renderer

/** The amounts of list [index] of the cached bill. */
fun SqlCacheDataBaseHelper.queryFlow(index: Int): FlowWarp<BillAmounts>? = calculateInfo(index)

/** The member card swiped into the bill. */
class MemberCard(val info: Map<String, String>)

val BillPresenter5<*>.memberCard: MemberCard
    get() = MemberCard((this as? BasePresenter<*>)?.getSource()?.vipCard ?: emptyMap())

/** The points of the bill's goods for its member card: callback(points, computed). */
fun BillPresenter5<*>.calculatePoints(callback: (Double, Boolean) -> Unit) {
    val view = this as? BillView2
    if (view != null) view.setPriceCallback(callback) else callback(0.0, false)
}

/** A scanned code for list [index]; [onDone] runs once its goods are in the list. */
fun BillPresenter5<*>.handleScan(code: String, index: Int, onDone: () -> Unit) {
    val view = this as? BillView2
    if (view != null) view.searchQRCode(code, index, Runnable(onDone)) else onDone()
}
