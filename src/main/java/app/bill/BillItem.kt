package app.bill

import android.content.Context
import app.util.AppGlobals
import app.util.AppUtils
import app.util.MessageUtils
import app.util.StringUtils
import java.math.BigDecimal
import java.util.Objects
import kotlin.math.min
import toFixed

/**
 * 单据明细。
 */
class BillItem(map: MutableMap<String, Any>) : BillEntry(map), model.GoodsItem {
    /**
     * Copies the top-level map, so changing one item's keys does not change the source item.
     */
    constructor(item: BillItem) : this(HashMap<String, Any>(item))

    override fun equals(other: Any?): Boolean {
        val item = when (other) {
            is BillItem -> other
            is Map<*, *> -> BillItem(other as MutableMap<String, Any>)

            else -> null
        }
        item ?: return false
        // Items are equal when product, list, warehouse and unit IDs match; quantities and prices
        // are ignored. A map is wrapped first so that it compares the same way.
        return 商品ID == item.商品ID && ListID == item.ListID && 仓库ID == item.仓库ID && 单位ID == item.单位ID
    }

    override fun hashCode() = Objects.hash(商品ID, ListID, 仓库ID, 单位ID)

    override fun describeContents() = 0

    // 以下属性按属性名读写 map 中的同名键
    override var 可用数量: Double by this
    var 库存数量: Double by this
    override val 商品ID: Int by this
    override val 名称: String by this
    override val 商品编码: String by this
    val 规格: String by this
    val 型号: String by this
    var 条码: String by this
    override val 成本算法: String by this
    val 保质期: String by this
    val 产地: String by this
    var 税率: Double by this
    override var 成本价: Double by this
    override var 特价: String by this
    override val 批次: String by this
    var 备注1: String by this
    override var 赠品: Boolean by this
    override var 仓库ID: Int by this
    override var 仓库名称: String by this
    override var ListID: Int by this
    override var 单位ID: Int by this
    var 单位名称: String by this
    override var 换算率: Double by this
    override var 批号: String by this
    override var 出厂日期: String by this
    var 保质期截止日期: String by this
    var 单价: Double by this
    override var 数量: Double by this
    override var 金额: Double by this
    var 折扣: Double by this
    var 折后单价: Double by this
    var 折后金额: Double by this
    override var 成本金额: Double by this
    var 第二计量单位ID: Int by this
    var 第二计量单位: String by this
    var 第二换算率: Double by this
    var 第二计量数量: Double by this
    @get:JvmName("getUnitList") @set:JvmName("setUnitList")
    var Units: List<Triple<Int, Double, String>> by this
    var notes: String by this
    var pos: Int by this
    override var 序列号: String by this
    var List_ID: Int by this
    var Bill_ID: Int by this
    var 货位名称: String by this
    override var 货位ID: Int by this
    var 货位名称1: String by this
    var 货位ID1: Int by this
    var 保质期单位: String by this
    var 批次单据编号_ID: Int by this
    var 批次单据编号_Code: String by this
    var 源单据编号: String by this
    var 含税单价: Double by this
    var 含税金额: Double by this
    var 备注2: String by this
    var 备注3: String by this
    override var 序列号管理ID: Int by this
    var 验货数量: Double by this
    override var inTray: Boolean by this
    override var outTray: Boolean by this
    override val 批号及保质期管理: Boolean by this
    override var 应计成本费用: Double by this
    override var 运费税金: Double by this
    val 商品属性: Int by this
    var 批次赠送标识: Boolean by this

    /**
     * 按价格映射表修改相关属性。
     * @param context  上下文
     * @param price    价格映射表
     * @param billType 单据类型
     */
    fun applyPriceMap(context: Context?, price: Map<String, String>, billType: Int) {
        特价 = StringUtils.nullToEmpty(price["特价"])
        税率 = AppUtils.parse(price["税率"], StringUtils.TAX_RATE_SCALE).toDouble()
        折扣 = AppUtils.parse(price["折扣"], StringUtils.DISCOUNT_SCALE).toDouble()
        // Written as a typed 单价 is, after its 税率 and 折扣, so the line's formulas (金额, 折后金额 …) follow it.
        setField(null, "单价", AppUtils.parse(price["单价"], StringUtils.PRICE_SCALE).toDouble())
        // Types 0 and 3 derive cost price from amounts, and 151 from its 折后单价, in bindCostFormulas.
        // A batch gift costs 0. Written as a typed value is, so 成本金额 follows it.
        if (billType !in intArrayOf(0, 3, 151)) {
            setField(null, "成本价", if (批次赠送标识) 0.0 else AppUtils.parse(price["成本价"], 8).toDouble())
        }
        // 价格来源写入到配置指定的备注栏
        val source = AppUtils.toInt(AppGlobals.map()["将进货单、销售单的价格提取来源存入到$billType"]).toInt()
        if (source > 0 && (billType == 1 || billType == 0)) {
            rawMap["备注$source"] = price["取价类型"] ?: ""
        }
    }

    /**
     * 绑定数量、单价、折扣、金额等字段之间的联动计算与校验。
     * @param context     上下文
     * @param maxDiscount 折扣上限
     * @param billData    单据数据
     * @param permission  单据权限
     */
    fun recalculate(context: Context, maxDiscount: Double, billData: BillOrder, permission: Map<String, Boolean>) {
        // Clear the old listeners first, so calling this again does not stack a second set.
        clearListeners()
        val type = billData.ordertypeid
        // The lower discount limit applies only with the permission; otherwise it is 0.
        val minDiscount = if (permission["允许最低折扣"] == true) AppGlobals.map()["允许修改折扣$type"] as Double? ?: 0.0 else 0.0
        if (usesSerialNumbers(type)) {
            addChangeListener("序列号") { _: String?, n: String ->
                val count = StringUtils.countSerials(n).toDouble()
                // More serials than the quantity raises it. When serials limit the quantity, the
                // quantity follows the serial count in both directions. It is written as a typed
                // 数量 is, so the line's formulas (金额 …) and bound views follow.
                if (count > 数量 || serialLimitsQuantity(type)) {
                    quantity = count
                }
            }
        }
        // A quantity below the serial count is refused, and the serial count is used instead,
        // except for type 1002. Otherwise the quantity is capped at the serial count when serials
        // limit it.
        setInterceptor("数量") { _, n ->
            var count = StringUtils.countSerials(序列号).toDouble()
            if (count > AppUtils.parse(n, StringUtils.QUANTITY_SCALE).toDouble() && type != 1002) {
                MessageUtils.showToast(context, "输入数量低于序列号数量")
            } else {
                billData.setStatus(2048)
                val quantity = AppUtils.parse(n, StringUtils.QUANTITY_SCALE).toDouble()
                count = if (serialLimitsQuantity(billData.ordertypeid)) min(quantity, count) else quantity
            }
            count
        }
        setInterceptor("单价") { _, n ->
            billData.setStatus(2048)
            AppUtils.parse(n, StringUtils.PRICE_SCALE).toDouble()
        }
        setInterceptor("税率") { _, n ->
            billData.setStatus(2048)
            AppUtils.parse(n, StringUtils.TAX_RATE_SCALE).toDouble()
        }
        setInterceptor("折扣") { old, n ->
            val discount = AppUtils.parse(n, StringUtils.DISCOUNT_SCALE).toDouble()
            // A special price skips the discount limits. A discount outside the limits keeps the
            // old value.
            if (特价.isEmpty() && (discount > maxDiscount || discount < minDiscount)) {
                showDiscountLimit(context, minDiscount to maxDiscount, discount > maxDiscount)
                old ?: 0.0
            } else {
                billData.setStatus(2048)
                discount
            }
        }
        setInterceptor("金额") { _, n ->
            billData.setStatus(2048)
            AppUtils.parse(n, StringUtils.AMOUNT_SCALE).toDouble()
        }
        val amountListener = { _: Any?, _: Any? -> }
        addChangeListener("金额", amountListener)
        addChangeListener("折后金额", amountListener)
        // Formula variables are read from this item as BigDecimal.
        val resolver = object : BillValueLookup {
            override fun <T> lookup(key: String, orderId: Int): T =
                readValue(BigDecimal::class.java, null, key) as T
        }
        addInputListener("单价") { _, _, _ ->
            val source = AppUtils.toInt(AppGlobals.map()["将进货单、销售单的价格提取来源存入到$type"]).toInt()
            if (source > 0 && (type == 1 || type == 0)) {
                setField(null, "备注$source", "手工录入")
            }
        }
        val reverseDiscount = permission["录入单据时，折后金额改变后自动反算折扣（不勾选此项，则自动反算单价）"] == true
        val zero = BigDecimal.ZERO
        // 金额 has no 折扣 term, so editing it always solves back to 单价. For example 单价 50, 折扣 80, 数量
        // 2, 税率 13 give 折后单价 40, 折后金额 80, 含税单价 45.2 and 含税金额 90.4.
        bindAmountField(context, maxDiscount, minDiscount, "金额", StringUtils.AMOUNT_SCALE, false,
            FormulaDelegate("[单价]*[数量]", "金额", this, resolver, zero).subscribe())
        val discountedPrice = FormulaDelegate("[单价]*[折扣]/100", "折后单价", this, resolver, zero).subscribe()
        bindAmountField(context, maxDiscount, minDiscount, "折后单价", StringUtils.PRICE_SCALE, reverseDiscount, discountedPrice)
        bindAmountField(context, maxDiscount, minDiscount, "折后金额", StringUtils.AMOUNT_SCALE, reverseDiscount, discountedPrice,
            FormulaDelegate("[折后单价]*[数量]", "折后金额", this, resolver, zero).subscribe())
        val taxedPrice = FormulaDelegate("[折后单价]*(100+[税率])/100", "含税单价", this, resolver, zero).subscribe()
        bindAmountField(context, maxDiscount, minDiscount, "含税单价", StringUtils.PRICE_SCALE, reverseDiscount, discountedPrice, taxedPrice)
        bindAmountField(context, maxDiscount, minDiscount, "含税金额", StringUtils.AMOUNT_SCALE, reverseDiscount, discountedPrice, taxedPrice,
            FormulaDelegate("[含税单价]*[数量]", "含税金额", this, resolver, zero).subscribe())
        setInterceptor("成本金额") { _, n -> AppUtils.parse(n, StringUtils.AMOUNT_SCALE).toDouble() }
        bindCostFormulas(context, billData, resolver)
    }

    /**
     * The bill screen's name for [recalculate].
     */
    fun init(context: Context, maxDiscount: Double, billData: BillOrder, permission: Map<String, Boolean>) =
        recalculate(context, maxDiscount, billData, permission)

    fun observeStore(lifecycle: androidx.lifecycle.Lifecycle) {
        itemStore?.updateGoodsItem(this, pos.toString())?.subscribe(lifecycle)
    }

    /**
     * 为金额类字段绑定校验、取整和手工录入后的反算（反算折扣或单价）。
     */
    private fun bindAmountField(
        context: Context,
        maxDiscount: Double,
        minDiscount: Double,
        key: String,
        scale: Int,
        reverseDiscount: Boolean,
        vararg formulas: FormulaDelegate<BigDecimal>
    ) {
        if (reverseDiscount) {
            setValidator(key) { _, n ->
                val discount = solveBackward(AppUtils.parse(n, scale), "折扣", *formulas).toDouble()
                if (特价.isEmpty() && AppUtils.parse(n, scale).toDouble() > 0.0 && (discount > maxDiscount || discount < minDiscount)) {
                    showDiscountLimit(context, minDiscount to maxDiscount, discount > maxDiscount)
                }
                (n.toString().isEmpty() || AppUtils.isNumber(n)) && (特价.isNotEmpty() || !discount.isFinite() || discount in minDiscount..maxDiscount)
            }
        }
        setInterceptor(key) { _, n -> AppUtils.parse(n, scale).toDouble() }
        addInputListener(key) { _, _, n ->
            if (reverseDiscount) {
                val discount = solveBackward(AppUtils.parse(n, scale), "折扣", *formulas)
                    .toFixed(StringUtils.DISCOUNT_SCALE).toDouble()
                // A zero or negative result leaves 折扣 unchanged, so clearing the amount does not
                // wipe the discount.
                if (discount > 0.0) {
                    折扣 = discount
                }
            } else {
                val oldPrice = 单价
                val price = solveBackward(AppUtils.parse(n, scale), "单价", *formulas)
                    .toFixed(StringUtils.PRICE_SCALE).toDouble()
                // 单价 is assigned only when it differs from the current value.
                if (oldPrice != price) {
                    单价 = price
                }
            }
        }
    }

    /**
     * 按单据类型绑定成本价、成本金额的计算公式。
     */
    private fun bindCostFormulas(context: Context, billData: BillOrder, resolver: BillValueLookup) {
        val zero = BigDecimal.ZERO
        // By default cost amount is cost price times quantity times conversion rate.
        val costAmount = FormulaDelegate("[成本价]*[数量]*[换算率]", "成本金额", this, resolver, zero)
        when (billData.ordertypeid) {
            5 -> {
                // Cost is the discounted price per base unit, for example 100*90/100/10 = 9. A
                // 商品属性 of 1 gives zero cost.
                FormulaDelegate("[单价]*[折扣]/100/[换算率]*(1-[商品属性])", "成本价", this, resolver, zero).subscribe()
                costAmount.subscribe()
            }

            151 -> {
                val cost = FormulaDelegate("[折后单价]*(1-[商品属性])", "成本价", this, resolver, zero).subscribe()
                costAmount.subscribe()
                // A line taken from a shipment comes with its values set, so no change runs the
                // formula: its cost is worked out now.
                cost.writeValue(null, "成本价", cost.calculate())
            }

            in intArrayOf(0, 3) -> {
                setInterceptor("成本价") { _, n -> AppUtils.parse(n, 8).toDouble() }
                val invoiceResolver = object : BillValueLookup {
                    override fun <T> lookup(key: String, orderId: Int): T =
                        (if (key == "invoice") billData.readValue(BigDecimal::class.java, null, key)
                        else readValue(BigDecimal::class.java, null, key)) as T
                }
                // The bill's invoice flag picks 折后金额 or 含税金额, then 应计成本费用 is added and 运费税金 taken
                // off. For example 113+10-3 = 120; with 数量 2 and 换算率 6 the cost price is 10.
                FormulaDelegate("((if([invoice]==1) {[折后金额]} else {[含税金额]}) + [应计成本费用]-[运费税金])*(1-[商品属性])",
                    "成本金额", this, invoiceResolver, zero).subscribe()
                FormulaDelegate("[成本金额]/[数量]/[换算率]*(1-[商品属性])", "成本价", this, resolver, zero).subscribe()
                // Keeps 应计成本费用 at or above 运费税金; a rejected input keeps the old value.
                setInterceptor("应计成本费用") { old, n ->
                    val amount = AppUtils.parse(n, StringUtils.AMOUNT_SCALE).toDouble()
                    if (amount >= 运费税金) {
                        amount
                    } else {
                        MessageUtils.showToast(context, "应计成本费用不能低于运费税金")
                        old ?: 0.0
                    }
                }
                setInterceptor("运费税金") { old, n ->
                    val amount = AppUtils.parse(n, StringUtils.AMOUNT_SCALE).toDouble()
                    if (amount <= 应计成本费用) {
                        amount
                    } else {
                        MessageUtils.showToast(context, "运费税金不能大于应计成本费用")
                        old ?: 0.0
                    }
                }
            }

            else -> costAmount.subscribe()
        }
    }

    /**
     * 沿公式链从后向前倒推，直到求出 [key] 的值。
     */
    private fun solveBackward(value: BigDecimal, key: String, vararg formulas: FormulaDelegate<BigDecimal>): BigDecimal {
        var current = value
        for ((index, formula) in formulas.withIndex().reversed()) {
            // A formula that contains the key exactly once can be solved for it directly.
            if (formula.getKeyIndex(key) == 1) {
                return formula.evaluate(current, key) as BigDecimal
            }
            // Step back one formula by solving it for the previous formula's target, rounded to
            // PRICE_SCALE. For 含税金额 113 with 数量 1 and 税率 13: 含税单价 is 113, then 折后单价 is 100, then
            // the first formula gives 折扣 = 100*100/单价.
            current = BigDecimal((formula.evaluate(current, formulas[index - 1].key) as BigDecimal).toFixed(StringUtils.PRICE_SCALE))
        }
        throw IllegalArgumentException("$key not founded")
    }

    /**
     * Shows the upper limit when the discount is too high, otherwise the lower one.
     */
    private fun showDiscountLimit(context: Context, range: Pair<Double, Double>, tooHigh: Boolean) {
        MessageUtils.showMessage(
            context,
            if (tooHigh) StringUtils.concat("折扣不得大于", range.second)
            else StringUtils.concat("折扣不得低于", range.first),
            null
        )
    }

    // Line checks and fields under the names the presenters use (BillItemPresenter and its
    // subclasses). The costing-mode check is BillInfo.BillRules.isAllowed: whether the line's
    // costing mode (手工指定 / 先进先出 / 加权) lets this order type pick the batch by hand.
    fun checkPermission(orderTypeId: Int, listType: Int, flag: Boolean?, orderKind: Int): Boolean =
        BillInfo.BillRules.isAllowed(this, orderTypeId, listType, flag == true, orderKind)

    fun canAccess(orderTypeId: Int, listType: Int, flag: Boolean?, orderKind: Int): Boolean =
        checkPermission(orderTypeId, listType, flag, orderKind)

    /**
     * A line whose batch is picked by hand: a new warehouse has it chosen again (filterEditableItems),
     * so prepareGoods, which moves the other lines to the new warehouse, leaves it out.
     */
    fun isExcluded(orderTypeId: Int, listType: Int, flag: Boolean?, orderKind: Int): Boolean =
        checkPermission(orderTypeId, listType, flag, orderKind)

    /** Whether the line is charged to stock for this bill and list (BillRules.shouldCharge). */
    fun isEnabledFor(billData: OrderInfo, listType: Int): Boolean = BillInfo.BillRules.shouldCharge(this, billData, listType)

    /** A line of a goods kind that the bill's first list takes (no goods yet, a stock bill). */
    fun matchesBill(billData: OrderInfo, listType: Int): Boolean = BillInfo.BillRules.shouldCharge(this, billData, listType)

    /** Lines with serial numbers: their serials are dropped and refetched, their warehouse must match to merge. */
    fun hasDiscount(orderTypeId: Int): Boolean = hasSerial(orderTypeId)
    fun isDiscountableFor(orderTypeId: Int): Boolean = hasSerial(orderTypeId)

    /** Serial-counted lines: their quantity is the count of serials (label). */
    fun isBillArchived(orderTypeId: Int): Boolean = serialLimitsQuantity(orderTypeId)

    /** Lines from a source bill with serial numbers get them fetched again (command 181). */
    fun isApplicableTo(orderTypeId: Int): Boolean = billId > 0 && usesSerialNumbers(orderTypeId)

    fun isBatchManaged(): Boolean = 批号及保质期管理
    fun hasCostPrice(): Boolean = containsKey("成本价")
    fun isPriceLocked(): Boolean = 赠品
    val priceType: Int get() = AppUtils.toInt(get("价格类型"))
    val cost: Double get() = costPrice

    var batchNumber: String get() = 批号; set(value) { 批号 = value }
    var availableQuantity: Double get() = 可用数量; set(value) { 可用数量 = value }
    var priceMarkup: Double get() = 换算率; set(value) { 换算率 = value }
    var discountRate: Double get() = 折扣; set(value) { 折扣 = value }
    var calculationRound: Double get() = 数量; set(value) { 数量 = value }
    val costUnitPrice: Double get() = 成本价
    /** The batch fields two lines must share to be merged: 批号, 出厂日期, 成本价, 保质期截止日期. */
    val attributeValue: String get() = 批号
    val commission: String get() = 出厂日期
    val formula3: String get() = 保质期截止日期
    /** The source bill line (List_ID) a line was taken from. */
    val offsetRoll: Int get() = List_ID
    var inStockFixed: Boolean get() = inTray; set(value) { inTray = value }
    var outStockFixed: Boolean get() = outTray; set(value) { outTray = value }
    val unitPrice2: Double get() = 单价

    fun bindService(service: app.order.SqlCacheDataBaseHelper?) { sql = service }
    fun bindLifecycle(lifecycle: androidx.lifecycle.Lifecycle) = observeStore(lifecycle)


    // Members the goods picker, the cache writer and the row filters read.
    fun applyPrice(context: Context, maxDiscount: Double, billData: BillOrder, permission: Map<String, Boolean>) =
        recalculate(context, maxDiscount, billData, permission)

    /** Whether the picked goods needs its batch chosen by hand (the costing-mode check). */
    fun checkNeedsPick(orderTypeId: Int, listType: Int, flag: Boolean?, kind: Int): Boolean =
        checkPermission(orderTypeId, listType, flag, kind)

    fun getUnitType(): Int = 单位ID

    /** The list a (deleted) line came from: 0 details, 1 items. */
    val pos2: Int get() = pos

    /** The source bill number of a line taken from another bill (源单据编号). */
    val sourceNo: String get() = 源单据编号

    /** Gift lines and lines of a source bill keep their price: no price query for them. */
    val isFlagged: Boolean get() = 赠品
    val refCount: Int get() = Bill_ID

    companion object {
        /** The out-of-range discount warning of [item] (above the maximum or below the minimum). */
        fun showDiscountWarning(item: BillItem, context: Context, range: Pair<Double, Double>, aboveMax: Boolean) =
            item.showDiscountLimit(context, range, aboveMax)
    }

    // Columns the Java screens read by getter (getSpec2, getModel, getCheckQty, getNotes2).
    val spec2: String get() = 规格
    val model: String get() = 型号
    /** The checked (验货) quantity. */
    val checkQty: Double get() = 验货数量
    val notes2: String get() = 备注2
}
