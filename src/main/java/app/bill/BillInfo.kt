/*
 * Describes one bill entry's fields and, in BillRules, the static checks that use them. Each check
 * combines the entry's fields with a numeric order type code and, for charging, the order's own
 * data. The checks decide whether an entry matches a type, whether it is charged, whether it is
 * exempt or eligible for a discount, and whether its costing mode allows the order type. Several
 * checks read the same mode text: "手工指定", "先进先出", or any mode containing "加权", which also needs
 * isWeighted.
 */
package app.bill

interface BillInfo {
    val billType: Int
    val isSpecial: Boolean
    val totalAmount: Double
    val unitPrice: Double
    val discount: Double
    val code: String
    val isAutoAssigned: Boolean
    val quantity: Double
    val isEnabled: Boolean
    val price: Double
    val tax: Double
    val remark: String
    val level: Int
    val groupId: Int
    val subCount: Int
    val index: Int
    val isWeighted: Boolean
    val name: String
    val note: String
    val rate: Double
    val brand: String
    val spec: String
    val unit: String
    val volume: Double
    val label: String

    /**
     * BillRules passes the order type code here, and the result gates isPositiveMatch and
     * isTypeTwoMatch.
     */
    fun isSupported(param: Int): Boolean

    val mode: String
    val unitCount: Int

    var units: List<Triple<Int, Double, String>>

    object BillRules {
        @JvmStatic
        fun isPositiveMatch(billEntry: BillInfo, posOrderType: Int): Boolean {
            return billEntry.billType > 0 && billEntry.isSupported(posOrderType)
        }

        @JvmStatic
        fun isTypeTwoMatch(billEntry: BillInfo, posOrderType: Int): Boolean {
            return billEntry.billType == 2 && billEntry.isSupported(posOrderType)
        }

        @JvmStatic
        fun isNotSpecialCode(billEntry: BillInfo, posOrderType: Int): Boolean {
            // The entry is ignored. The result depends only on the order type: false for 6, 5 and
            // 119, and true for any other code.
            return !intArrayOf(6, 5, 119).contains(posOrderType)
        }

        @JvmStatic
        fun shouldCharge(billEntry: BillInfo, billData: OrderInfo, posOrderType: Int): Boolean {
            // Order type id 7 decides by posted or locked alone. Otherwise, an entry with units is
            // charged if it has sub-entries, or if the flag picks isSpecial or isEnabled and that
            // field is true. With no units, a nonpositive primaryId or fallbackId is charged. For
            // example, with no units, flag set, primaryId 0 and isPosted false, the result is
            // true.
            return if (billData.orderTypeId == 7) {
                (billData.isPosted || billData.isLocked)
            } else if (billEntry.unitCount > 0) {
                (if (billData.hasFlag(posOrderType)) {
                    billEntry.isSpecial
                } else {
                    billEntry.isEnabled
                }) || (billEntry.subCount > 0)
            } else if (billData.hasFlag(posOrderType)) {
                billData.primaryId <= 0 || billData.isPosted
            } else {
                billData.fallbackId <= 0 || billData.isLocked
            }
        }

        @JvmStatic
        fun isExempt(billEntry: BillInfo, posOrderType: Int, isEnabled: Int): Boolean {
            // True for bill type 1, for order type 14 with isEnabled 1, and for order types 0, 4
            // and 1002.
            return billEntry.billType == 1 || (posOrderType == 14 && isEnabled == 1) || intArrayOf(0, 4, 1002).contains(
                posOrderType
            )
        }

        @JvmStatic
        fun isEligibleForDiscount(billEntry: BillInfo, posOrderType: Int, isEnabled: Int): Boolean {
            // This mirrors isExempt's order-type tests but ignores billType. Type 1002 passes only
            // with a "加权" mode or a non-empty note. For example, 1002 with mode "先进先出" and an
            // empty note gives false.
            return !intArrayOf(0, 4).contains(posOrderType) && ((posOrderType != 14 || isEnabled != 1) && (posOrderType != 1002 || billEntry.mode.contains(
                "加权"
            ) || billEntry.note.isNotEmpty()))
        }

        // Whether the entry's costing mode ("手工指定", "先进先出" or a weighted one) permits the given order type
        @JvmStatic
        fun isAllowed(
            billEntry: BillInfo,
            posOrderType: Int,
            isEnabled: Int,
            isEnabled2: Boolean,
            orderTypeId: Int
        ): Boolean {
            // Any order type code not listed below gives false.
            return when (posOrderType) {
                // Types 1 and 14 reject "先进先出", and they also need isEnabled2 false and isEnabled
                // equal to 0.
                1, 14 -> !isEnabled2 && ("手工指定" == billEntry.mode || billEntry.mode.contains("加权") && billEntry.isWeighted) && isEnabled == 0
                3 -> !isEnabled2 && ("手工指定" == billEntry.mode || "先进先出" == billEntry.mode || billEntry.mode.contains("加权") && billEntry.isWeighted)
                7, 150, 153 -> "手工指定" == billEntry.mode || billEntry.mode.contains("加权") && billEntry.isWeighted
                // For 136, orderTypeId 1 or 2 admits manual or weighted modes, and "先进先出" passes
                // only when orderTypeId is 2.
                136 -> ("手工指定" == billEntry.mode || billEntry.mode.contains("加权") && billEntry.isWeighted) && (orderTypeId == 2 || orderTypeId == 1) ||
                        orderTypeId == 2 && "先进先出" == billEntry.mode
                // For 1002, any mode without "加权" passes, and a weighted mode passes only when
                // isWeighted is set.
                1002 -> !billEntry.mode.contains("加权") || billEntry.isWeighted
                else -> false
            }
        }
    }
}
