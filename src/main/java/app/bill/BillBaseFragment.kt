/*
 * Wraps a Bundle through ParcelableBundle and answers every OrderInfo query, plus further bill
 * queries, by forwarding to OrderInfo.OrderTypeRules with itself as the argument. The class
 * declares no fields, so each result depends only on what the rules read from this instance. Each
 * method means what the rule it calls means, not what its own name says: isEditable returns
 * isPurchaseType, and isBillPaid returns isTransferType.
 */
package app.bill

import android.os.Bundle

/**
 * 基于 Bundle 的抽象基类，[OrderInfo] 的各判断方法均委托给 [OrderInfo.OrderTypeRules]。
 */
abstract class BillBaseFragment(contents: Bundle) : ParcelableBundle(contents), OrderInfo {

    // --- bridge methods (OrderInfo implementation) ---
    override fun isEditable(): Boolean = OrderInfo.OrderTypeRules.isPurchaseType(this)

    /**
     * Returns whatever code classifyOrderType assigns; no range check is done here.
     */
    override fun index(): Int = OrderInfo.OrderTypeRules.classifyOrderType(this)

    override fun isStockOrder(): Boolean = OrderInfo.OrderTypeRules.isCashType(this)

    /**
     * The n argument is passed through unchanged, as in every other indexed method here.
     */
    override fun hasFlag(n: Int): Boolean = OrderInfo.OrderTypeRules.isSubmitType(this, n)

    override fun getTypeLabel(n: Int): String = OrderInfo.OrderTypeRules.getCodeField(this, n)

    override fun getMaskedValue(n: Int): Int = OrderInfo.OrderTypeRules.getStatusField(this, n)

    fun hasPendingOrder(): Boolean = OrderInfo.OrderTypeRules.hasSettlement(this)

    fun getBillTitle(): String = OrderInfo.OrderTypeRules.findOrderTypeName(this)

    fun getItemLabel(n: Int): String = OrderInfo.OrderTypeRules.getAllowedTypes(this, n)

    fun isBillPaid(): Boolean = OrderInfo.OrderTypeRules.isTransferType(this)

    fun isBillOverdue(): Boolean = OrderInfo.OrderTypeRules.isRefundType(this)

    fun isItemSelected(n: Int): Boolean = OrderInfo.OrderTypeRules.hasMissingFlag(this, n)

    fun canPayBill(): Boolean = OrderInfo.OrderTypeRules.isCustomType(this)

    fun isBillEditable(): Boolean = OrderInfo.OrderTypeRules.isInStock(this)

    fun isItemRefundable(n: Int): Boolean = OrderInfo.OrderTypeRules.isSaleType(this, n)

    fun hasDiscount(): Boolean = OrderInfo.OrderTypeRules.isCheckType(this)

    fun isBillShared(): Boolean = OrderInfo.OrderTypeRules.isSplitType(this)

    fun isBillArchived(): Boolean = OrderInfo.OrderTypeRules.isNotPaidType(this)

    fun isBillRecurring(): Boolean = OrderInfo.OrderTypeRules.isTransferOut(this)

    fun isBillSynced(): Boolean = OrderInfo.OrderTypeRules.isReturnType(this)
}
