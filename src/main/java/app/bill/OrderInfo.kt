/*
 * Declares the properties and queries a bill object exposes, including setStatus and getValue2
 * lookups of extended fields with a caller-supplied default. The nested OrderTypeRules object
 * turns the numeric orderTypeId, sometimes together with orderKind, mask, payCount or a manualMode
 * argument, into classifications: a category code, allowed-type strings, a type name and many
 * yes/no type tests. Every rule reads only what OrderInfo exposes, so its answers follow whatever
 * the implementing class returns.
 */
package app.bill

import android.os.Bundle
import app.order.SqlCacheDataBaseHelper
import app.util.StringUtils.getOrdersList
import app.util.StringUtils.isValidOrderType
import java.math.BigDecimal

/**
 * 单据相关接口
 */
interface OrderInfo {
    /**
     * Most OrderTypeRules checks key on this id.
     */
    val orderTypeId: Int

    val typeCode: Int

    val isLocked: Boolean

    val sourceName: String?

    val renderer: SqlCacheDataBaseHelper?

    val accountType: Int

    val orderTypeName: String

    val title: String?

    fun getHint(): String?

    val balance: BigDecimal?

    val style: Int

    val displayName: String?

    val orderTypeId2: Int

    val amount: Double

    val remark: String

    val name: String?

    val discount: BigDecimal?

    val rate: Double

    val fee: BigDecimal?

    val date: String?

    val total: BigDecimal?

    val cost: BigDecimal?

    val tax: BigDecimal?

    val paid: BigDecimal?

    val totalPaid: BigDecimal?

    val payCount: Int

    val getNote2: String?

    val primaryId: Int

    val secondaryId: Int

    val accountId1: Int

    val accountId2: Int

    fun setStatus(status: Int)

    /**
     * 获取扩展数据
     * @param key          键
     * @param defaultValue 默认值
     */
    fun <V : Any> getValue2(key: String, defaultValue: V): V

    val customName: String

    val defaultMenu: String

    val fallbackId: Int

    val typeName: String?

    val note: String?

    val subject: String?

    val operator: String?

    val count: Int

    val weight: Double

    val unit: Int

    val readOnly: Boolean

    fun isEditable(): Boolean

    val extraData: String?

    val items: List<BillItem>

    val tag: String?

    val attr: Int

    val details: List<BillItem>
    val status: Int

    val retries: Int

    val isPosted: Boolean

    fun isStockOrder(): Boolean

    val ownerName: String?

    val partnerName: String?

    val widthLabel: Int

    val maskLabel: Int

    fun getTypeLabel(resId: Int): String

    fun hasFlag(n: Int): Boolean

    fun getMaskedValue(resId: Int): Int

    fun hasField(key: String): Boolean

    val string2: Bundle?

    val level: Int

    val group: Int

    fun index(): Int

    val suffix: String?

    val prefix: String?

    val creator: String?

    val orderKind: Int

    val orderTypeMap: MutableMap<String?, String?>
    /**
     * This is the bit set that hasMissingFlag tests.
     */
    val mask: Int

    /**
     * getCodeField and getStatusField pass their manualMode here to choose between two fields.
     */
    fun isOutStock(manualMode: Int = 0): Boolean

    val isVisible: Boolean

    val isFlagged: Boolean

    /** The bill's 机构 (branch) id: 0 means none chosen. */
    val priority: Int get() = getValue2("branchid", 0)
    val rows: List<MutableMap<String?, String?>>

    // 按单据类型编号判断的规则
    object OrderTypeRules {
        // Returns 2 for the eight listed type ids and 1 for every other id, unknown ones included.
        fun classifyOrderType(data: OrderInfo): Int {
            val type: Int = data.orderTypeId
            if (intArrayOf(5, 0, 119, 3, 135, 158, 151, 152).contains(type)) {
                return 2
            }
            return 1
        }

        fun getCodeField(data: OrderInfo, manualMode: Int): String {
            return if (data.isOutStock(manualMode)) data.customName else data.defaultMenu
        }

        fun getStatusField(data: OrderInfo, manualMode: Int): Int {
            return if (data.isOutStock(manualMode)) data.primaryId else data.fallbackId
        }

        fun getAllowedTypes(data: OrderInfo, manualMode: Int): String {
            // The checks run top to bottom and the first match wins. Ids 3 and 119 give "0,2,3"
            // here. Id 14 does so only with manualMode 1, 136 needs orderKind 1, and 135 needs
            // orderKind 2. Id 1002 gets "0,1,2,3". Any remaining stock order gets "0,3", and
            // everything else gets "0,2".
            if (intArrayOf(4, 3, 152, 153, 7, 119).contains(data.orderTypeId)) {
                return "0,2,3"
            }
            if ((data.orderTypeId == 14
                        && manualMode == 1)
                || (data.orderTypeId == 136 && data.orderKind == 1)
                || (data.orderTypeId == 135 && data.orderKind == 2)
            ) {
                return "0,2,3"
            }
            if (data.orderTypeId == 1002) {
                return "0,1,2,3"
            }
            if (data.isStockOrder()) {
                return "0,3"
            }
            return "0,2"
        }

        fun findOrderTypeName(data: OrderInfo): String = getOrderTypeName(data)

        fun getOrderTypeName(data: OrderInfo): String {
            // This is a reverse lookup by value. If several names map to the same id, the first
            // entry in iteration order wins. If none matches, first throws NoSuchElementException.
            return getOrdersList().entries.first { it.value == data.orderTypeId }.key
        }

        fun hasMissingFlag(data: OrderInfo, flag: Int): Boolean {
            // True when any bit of flag is absent from mask. For example, mask 0b0101 with flag
            // 0b0110 gives 0b0100, which is not equal to the flag, so the result is true. A flag
            // of 0 is never missing.
            return (data.mask and flag) != flag
        }

        fun hasSettlement(data: OrderInfo): Boolean {
            // Recorded payments count, and so does a positive "s_ID" extended value, read with 0
            // passed as its default.
            return data.payCount > 0 || data.getValue2("s_ID", 0)!!.toInt() > 0
        }

        fun isCustomType(data: OrderInfo): Boolean {
            // The branch bills (150–155) too: their WL request carries the branch in the partner slot.
            return isValidOrderType(data.orderTypeId) || data.orderTypeId in 150..155
        }
        fun isPurchaseType(data: OrderInfo): Boolean {
            return intArrayOf(1, 4).contains(data.orderTypeId)
        }
        fun isSaleType(data: OrderInfo, manualMode: Int): Boolean {
            // Differs from isSubmitType only by including 6. Both answer false whenever manualMode
            // is not 0.
            return intArrayOf(6, 1, 7, 136, 150, 153, 3, 14, 1002).contains(data.orderTypeId) && manualMode == 0
        }
        fun isSubmitType(data: OrderInfo, manualMode: Int): Boolean {
            return intArrayOf(1, 7, 136, 150, 153, 3, 14, 1002).contains(data.orderTypeId) && manualMode == 0
        }
        fun isRefundType(data: OrderInfo): Boolean {
            return intArrayOf(7).contains(data.orderTypeId)
        }
        fun isNotPaidType(data: OrderInfo): Boolean {
            // The membership test is inverted: every id outside 6, 5 and 119, unknown ones
            // included, counts as not paid.
            return !intArrayOf(6, 5, 119).contains(data.orderTypeId)
        }
        fun isInStock(data: OrderInfo): Boolean {
            return intArrayOf(1, 6, 7, 14, 1002, 4).contains(data.orderTypeId)
        }
        fun isTransferType(data: OrderInfo): Boolean {
            return intArrayOf(103, 102).contains(data.orderTypeId)
        }
        fun isReturnType(data: OrderInfo): Boolean {
            return intArrayOf(1, 4, 14, 0, 3).contains(data.orderTypeId)
        }
        fun isTransferOut(data: OrderInfo): Boolean {
            return intArrayOf(6, 5).contains(data.orderTypeId)
        }
        fun isSplitType(data: OrderInfo): Boolean {
            return intArrayOf(0, 5, 103, 102, 3, 105).contains(data.orderTypeId)
        }
        fun isCashType(data: OrderInfo): Boolean {
            return intArrayOf(0, 3, 5, 135, 158, 151, 153, 119).contains(data.orderTypeId)
        }

        fun isCheckType(data: OrderInfo): Boolean {
            return intArrayOf(101, 100, 103, 102, 105).contains(data.orderTypeId)
        }


    }

}
