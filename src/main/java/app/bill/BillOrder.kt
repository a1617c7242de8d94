package app.bill

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.lifecycle.Lifecycle
import app.order.SqlCacheDataBaseHelper
import app.order.toBigDecimal
import app.util.AppUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal
import java.util.Date

open class BillOrder(bundle: Bundle) : BillBaseFragment(bundle), BillSource {

    val bundle = bundle

    // Every property is stored in the bundle under its own property name.
    override val ordertypeid: Int by bundle

    override var orderid: Int by bundle

    override var orderno: String by bundle

    override var orderdate: String by bundle

    override var partner: String by bundle

    override var partnerid: Int by bundle

    override var depart: String by bundle

    override var departid: Int by bundle

    override var staff: String by bundle

    override var staffid: Int by bundle

    override var settle: String by bundle

    override var settleid: Int by bundle

    override var account: String by bundle

    override var accountid: Int by bundle

    override var audit: String by bundle

    override var auditid: Int by bundle

    override var stock: String by bundle

    override var storeid: Int by bundle

    override var outstock: String by bundle

    override var outstockid: Int by bundle

    override var inTray: Boolean by bundle

    override var inTrayId: Int by bundle

    override var outTray: Boolean by bundle

    override var outTrayId: Int by bundle

    override var notes: String by bundle

    override var additional: String by bundle

    override var paymoney: BigDecimal by bundle

    override var arrivedate: String by bundle

    override var alreadypay: BigDecimal by bundle

    override var alreadyprepay: BigDecimal by bundle

    override var memcardno: String by bundle

    override var pointmoney: BigDecimal by bundle

    override var pointvalue: BigDecimal by bundle

    override var cardpayvalue: BigDecimal by bundle

    override var preferential: BigDecimal by bundle

    override var orderdatetime: Date by bundle

    override var pricetracked: Boolean by bundle

    var userid: Int by bundle

    override var deliveryman: String by bundle

    override var deliveryadd: String by bundle

    var reGetNo: Boolean by bundle

    override var deliveryMobile: String by bundle

    var deliveryPhone: String by bundle

    var staffMobile: String by bundle

    var staffPhone: String by bundle

    override var list1: List<BillItem> by bundle

    override var list2: List<BillItem> by bundle

    var deleteList: List<BillItem> by bundle

    /**
     * The removed saved rows, as the list they are added to.
     */
    val deleteList2: MutableList<BillItem>
        get() = deleteList as MutableList<BillItem>

    override var vipCard: Map<String, String> by bundle

    var delete: Boolean by bundle

    override var offmode: Boolean by bundle

    override var pricerate: Int by bundle

    override var unitMobile: String by bundle

    override var unitPhone: String by bundle

    override var accountList: List<Map<String, String>> by bundle

    var UUID: String by bundle

    fun bundle(): Bundle = bundle

    override var submit: Boolean by bundle

    var isUseCheck: Boolean by bundle

    var beginBill: Int by bundle

    var dayOfBill: Int by bundle

    var detailColumns: List<String> by bundle

    override var billPhotos: List<String> by bundle

    override var agent: String by bundle

    override var agentId: Int by bundle

    override var agentMoney: Double by bundle

    override var manifest: String by bundle

    override var flag: Int by bundle

    override var branchid: Int by bundle

    override var branch: String by bundle

    override var invoice: Int by bundle

    override var bussType: Int by bundle

    override var costsettleid: Int by bundle

    override var costsettle: String by bundle

    override var costaccount: String by bundle

    override var costpaymoney: BigDecimal by bundle

    override var tax_tatalmoney: Double by bundle

    override var cost_tatalmoney: Double by bundle

    override var importBllType: Int by bundle

    override var 成本费用分摊方式: Int by bundle

    override var 运费税金分摊方式: Int by bundle

    init {
        // Runs on every construction, including copy(), so userid always reflects the current
        // user.
        this.userid = BaseApplication.getUserID()
        // An order rebuilt from an existing bundle keeps its UUID. A new UUID is only generated
        // when the stored one is empty.
        if (this.UUID.isEmpty()) this.UUID = java.util.UUID.randomUUID().toString()
    }

    override fun hasField(key: String): Boolean {
        return this.bundle.containsKey(key)
    }

    override fun toBundle(): Bundle {
        // Returns a shallow copy. Adding or removing keys in the result does not change this
        // order.
        return Bundle(this.bundle)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <V : Any> getValue2(key: String, fallback: V): V {
        // The fallback's class selects the type to look up. The fallback is returned when the
        // lookup yields null.
        return readValue(fallback.javaClass, null, key) as V? ?: fallback
    }

    override val renderer: SqlCacheDataBaseHelper?
        get() = listener

    /**
     * The bill's cache database (the same helper as renderer), shared with its items.
     */
    var sql: SqlCacheDataBaseHelper?
        get() = listener
        set(value) {
            listener = value
        }

    override fun setStatus(value: Int) {
        // Only sets bits and never clears them. For example, flag 0b0101 with value 0b0010 becomes
        // 0b0111.
        flag = value or flag
    }

    /**
     * The bill as the submitter takes it.
     */
    fun toSubmitData(): Bill = this as? Bill ?: Bill(bundle)

    fun removeFlag(value: Int) {
        // Clears only the bits set in value. For example, flag 0b0111 with value 0b0100 becomes
        // 0b0011.
        flag = value.inv() and flag
    }

    // The bill as BillItemPresenter names its parts and states.
    /** The bill's own bundle, where extra server values (累计应收 …) are kept. */
    val extras: Bundle get() = bundle
    val customerId: Int get() = partnerid
    /** The bill's member card number (the card loadBills checks again). */
    val selectedName: String get() = memcardno
    val sortOrderDate: String get() = orderdate
    /** 对口联系人 / handler, department and operator sent with the price query (command 94). */
    val orderCount: Int get() = staffid
    val sortOrder: Int get() = departid
    val operatorId: Int get() = userid
    /** 优惠, 储值卡支付 and 积分抵现 taken off the cash payment. */
    val discountMoney: BigDecimal get() = preferential
    val depositMoney: BigDecimal get() = cardpayvalue
    val otherMoney: BigDecimal get() = pointmoney
    /** The source bill type of the goods (Former_Type of the first row that has one). */
    var serialFormerType: Int
        get() = AppUtils.toInt(bundle.get("Former_Type"))
        set(value) = bundle.putInt("Former_Type", value)
    /** The payment rows (PayType, 账户ID, 支付金额 …) as editable maps. */
    @Suppress("UNCHECKED_CAST")
    val payments: List<MutableMap<String, Any>> get() = accountList as List<MutableMap<String, Any>>
    /** A saved bill being edited: removed lines are kept (negated) for the server. */
    val isAllowZeroQty: Boolean get() = isEdit
    fun isEditMode(): Boolean = isEdit
    val isModifying: Boolean get() = isEdit
    // Members the Java screens call (BillSubmitter, ActivityVerification, OrdersDetail, detail pages).
    /** In (2) or out (1) side of the bill, sent as "outorin". */
    val outOrIn: Int get() = index()
    fun getIndex(): Int = index()
    /** Order bills (进货订单 5, 销售订单 6). */
    fun isOrderBill(): Boolean = orderTypeId == 5 || orderTypeId == 6
    /** A bill with an auditor goes through audit. */
    fun needsAudit(): Boolean = auditid > 0
    /** A bill with serial-number lines has its serials checked by the server. */
    fun needsPriceCheck(): Boolean = details.any { it.usesSerialNumbers(orderTypeId) }
    val billPhotos2: List<String> get() = billPhotos
    fun setBindingValue(view: android.view.View?, key: String, value: Any?) = setMessageKey(view, key, value)
    /** The goods kinds the scan query accepts for list [index] (as getItemLabel). */
    fun getSelectKind(index: Int): String = getItemLabel(index)
    /** The bill's data as sent to the server. */
    fun getArguments(): Bundle = bundle
    /** The member card number found for the bill. */
    fun setList1Card(card: String) {
        memcardno = card
    }
    /** The bill uses no promotion scheme (促销方案) the app cannot apply. */
    fun isPromotionSupported(): Boolean = bundle.getString("促销方案").isNullOrEmpty()
    val orderdatetime2: Date get() = orderdatetime
    /** The price-type choice shown in the header's spinner (0: as the system sets). */
    var selectedIndex: Int get() = pricerate; set(value) { pricerate = value }
    /** An expense bill (一般费用单): its lines are expenses, not accounts. */
    fun isExpenseMode(): Boolean = orderTypeId == 102
    /** The word of the line kind in the permission keys (允许修改费用金额 / 允许修改账户金额 …). */
    val modeKey: String get() = if (isExpenseMode()) "费用" else "账户"
    /** The kind of bill the presenter opened (15: a detail bill), kept in the bundle. */
    var billKind: Int
        get() = bundle.getInt("billKind", 0)
        set(value) = bundle.putInt("billKind", value)
    fun isFinalized(): Boolean = isEdit
    fun canEditItems(): Boolean = isEditable()
    fun isEditableFlag(): Boolean = isEditable()
    fun isReadOnly(): Boolean = isStockOrder()
    fun isReturn(): Boolean = OrderInfo.OrderTypeRules.isReturnType(this)
    /** List [index] takes goods in (not an out/sale list). */
    fun isInbound(index: Int): Boolean = !hasFlag(index)
    /** Out lists pick their batches again when the warehouse changes. */
    fun isReChoose(index: Int): Boolean = hasFlag(index)
    /** The header field of bit [n] was edited (markChanged: 2 address, 4 contact, 2048 mobile, 4096 phone). */
    fun isFieldVisible(n: Int): Boolean = isAutoFilled(n)
    /** Purchase and sales bills (进货单, 销售单), which need a header warehouse before goods. */
    fun isStockOrderOnly(): Boolean = orderTypeId == 0 || orderTypeId == 1
    /** Lines may still be added by hand next to lines taken from an order. */
    fun isStockOrderLocked(): Boolean = isLocked
    /** Out lists show a quantity below the line's planned one in red and keep their batch fields. */
    fun isSpecialOrder(index: Int): Boolean = hasFlag(index)
    /** The scanner closes after one code. */
    val isSingleScan: Boolean get() = getValue2("isSingleScan", false)
    /** The unit list kind sent with the unit query (65). */
    val unitTag: Int get() = getValue2("unitTag", 0)
    /** A shown header field: its changes are checked (a value equal to the old one is no change). */
    fun markEditable(key: String) = resetValue(key)
    /** The out list [index] may not go below the stock (its quantities are checked against it). */
    fun isStockLimited(index: Int): Boolean = hasFlag(index)
    /** The receiving warehouse of a transfer (order type 7), sent where other bills send the partner. */
    val targetId: Int get() = outstockid
    /** Bit [n] of the bill's flag is set. */
    fun hasIntFlag(n: Int): Boolean = isAutoFilled(n)
    fun getStoreId(index: Int): Int = getMaskedValue(index)
    fun setMessageKey(view: android.view.View?, key: String, value: Any?) {
        if (value != null) writeValue(view, key, value)
    }

    fun observeLifecycle(lifecycle: Lifecycle) {
        // When renderer is null, nothing is observed.
        renderer?.run {
            updateMainTable().concatMap {
                this@BillOrder.createDetailsFlow(this, it)
            }.concatMap {
                this@BillOrder.createItemsFlow(this, it)
            }.subscribe(lifecycle)
        }
    }

    /**
     * list1 items are stored under "0" and list2 items under "1".
     */
    private fun createDetailsFlow(db: SqlCacheDataBaseHelper, value: String) =
        db.updateGoodsList(this.list1, "0")

    private fun createItemsFlow(db: SqlCacheDataBaseHelper, value: Boolean) =
        db.updateGoodsList(this.list2, "1")

    /**
     * Makes a copy that is independent of this order. Bundle(bundle) copies only the top level, so
     * every list and map is rebuilt here; otherwise edits to the copy's items would reach this
     * order. The UUID is copied too, so both orders share it.
     */
    fun copy(): BillOrder {
        val copy = BillOrder(Bundle(this.bundle))
        copy.list1 = this.list1.map {
            // The "illegal" key is removed from this order's own item before it is copied, so the
            // original item loses it as well.
            it.remove("illegal")
            BillItem(it)
        }.toMutableList()
        copy.list2 = this.list2.map {
            it.remove("illegal")
            BillItem(it)
        }.toMutableList()
        copy.deleteList = this.deleteList.map { BillItem(it) }.toMutableList()
        copy.accountList = this.accountList.map { HashMap(it) }.toMutableList()
        copy.vipCard = this.vipCard.toMutableMap()
        return copy
    }

    companion object Factory {

        @JvmField
        val CREATOR: Parcelable.Creator<BillOrder> = object : Parcelable.Creator<BillOrder> {
            override fun createFromParcel(source: Parcel): BillOrder =
                BillOrder(source.readBundle(BillOrder::class.java.classLoader)!!)

            override fun newArray(size: Int): Array<BillOrder?> = arrayOfNulls(size)
        }

        /**
         * The factory under the names the presenters call it by.
         */
        val factory: Factory
            get() = this

        @JvmStatic
        fun fromBundle(dataBundle: Bundle): BillOrder = create(dataBundle)

        @JvmStatic
        fun create(dataBundle: Bundle): BillOrder {

            // The source bundle also backs the new order, so each assignment below writes into
            // dataBundle. Property names never match the source keys, so nothing read later is
            // overwritten. ordertypeid is only read, so it must already be in dataBundle.
            var bundle = BillOrder(bundle = dataBundle)

            bundle.orderid = AppUtils.toInt(dataBundle.getString("单据ID"))

            // Set to the creation time, not read from dataBundle.
            bundle.orderdatetime = Date()

            bundle.partnerid = AppUtils.toInt(dataBundle.getString("往来单位ID"))

            bundle.partner = dataBundle.getString("往来单位名称", "")
            bundle.orderdate = dataBundle.getString("单据日期", "")

            // Types 0, 1, 150 and 151 take this date from "收款日期". Every other type takes it from
            // "到货/取货日期".
            bundle.arrivedate = dataBundle.getString(
                if (intArrayOf(0, 1, 151, 150).contains(bundle.ordertypeid)) "收款日期" else "到货/取货日期",
                ""
            )

            bundle.orderno = dataBundle.getString("单据编号", "")

            // By default "库房1" is the outgoing store and "库房2" the incoming one. Types 5 and 6
            // reassign "库房1" below.
            bundle.outstock = dataBundle.getString("库房1", "")
            bundle.outstockid = AppUtils.toInt(dataBundle.getString("库存1ID"))

            bundle.stock = dataBundle.getString("库房2", "")
            bundle.storeid = AppUtils.toInt(dataBundle.getString("库存2ID"))

            bundle.staff = dataBundle.getString("经手人", "")
            bundle.staffid = AppUtils.toInt(dataBundle.getString("经手人ID"))

            bundle.settle = dataBundle.getString("结算单位名称", "")
            bundle.settleid = AppUtils.toInt(dataBundle.getString("结算单位ID"))

            bundle.alreadypay = dataBundle.getString("此前应收/付", "").toBigDecimal()
            bundle.alreadyprepay = dataBundle.getString("此前预收/付", "").toBigDecimal()

            bundle.notes = dataBundle.getString("摘要", "")
            bundle.additional = dataBundle.getString("附加说明", "")

            bundle.account = dataBundle.getString("收/付款账户", "")
            bundle.memcardno = dataBundle.getString("会员卡", "")
            bundle.accountid = AppUtils.toInt(dataBundle.getString("收/付款账户id"))

            bundle.audit = dataBundle.getString("审核人", "")
            bundle.auditid = AppUtils.toInt(dataBundle.getString("审核人ID"))
            bundle.paymoney = dataBundle.getString("收/付款金额", "").toBigDecimal()
            bundle.departid = AppUtils.toInt(dataBundle.getString("部门ID"))
            bundle.depart = dataBundle.getString("部门名称", "")

            bundle.pointvalue = dataBundle.getString("兑换积分", "").toBigDecimal()
            bundle.pointmoney = dataBundle.getString("积分抵现", "").toBigDecimal()
            bundle.cardpayvalue = dataBundle.getString("储值卡支付", "").toBigDecimal()
            bundle.pricetracked = AppUtils.toBoolean(dataBundle.getString("价格跟踪本单"))
            bundle.preferential = dataBundle.getString("整单折让", "").toBigDecimal()

            bundle.deliveryman = dataBundle.getString("送货联系人", "")
            bundle.deliveryMobile = dataBundle.getString("送货联系人手机", "")
            bundle.deliveryPhone = dataBundle.getString("送货联系人电话", "")
            bundle.deliveryadd = dataBundle.getString("送货地址", "")

            bundle.inTray = AppUtils.toBoolean(dataBundle.getString("货位管理2", ""))
            bundle.outTray = AppUtils.toBoolean(dataBundle.getString("货位管理1", ""))

            bundle.costsettleid = AppUtils.toInt(dataBundle.getString("费用结算单位ID", ""))

            bundle.costsettle = dataBundle.getString("费用结算单位", "")
            bundle.costpaymoney = AppUtils.parse(dataBundle.getString("成本费用收/付款金额", ""))

            bundle.invoice = AppUtils.toInt(dataBundle.getString("发票类型", ""))
            bundle.tax_tatalmoney = AppUtils.parse(dataBundle.getString("运费税金合计", "")).toDouble()
            bundle.cost_tatalmoney = AppUtils.parse(dataBundle.getString("成本费用合计", "")).toDouble()
            bundle.costaccount = dataBundle.getString("成本费用收/付款账户", "")
            bundle.branchid = AppUtils.toInt(dataBundle.getString("要货机构ID"))
            bundle.branch = dataBundle.getString("要货机构名称", "")
            bundle.offmode = dataBundle.getBoolean("offline", false)

            // These per-type rules run after the general mapping, so they replace the values set
            // above.
            when (bundle.ordertypeid) {
                5 -> {
                    // Type 5 uses "库房1" as the incoming store and its tray flag.
                    bundle.storeid = AppUtils.toInt(dataBundle.getString("库存1ID"))
                    bundle.stock = dataBundle.getString("库房1", "")
                    bundle.inTray = AppUtils.toBoolean(dataBundle.getString("货位管理1", ""))
                }
                6 -> {
                    bundle.outstockid = AppUtils.toInt(dataBundle.getString("库存1ID"))
                    bundle.outstock = dataBundle.getString("库房1", "")
                    bundle.outTray = AppUtils.toBoolean(dataBundle.getString("货位管理1", ""))
                }
                7 -> bundle.bussType = 0
                119 -> {
                    bundle.arrivedate = dataBundle.getString("交货日期", "")
                    bundle.deliveryadd = dataBundle.getString("交货地址", "")
                    // bussType is 1 when the text contains "退货", otherwise 0.
                    bundle.bussType = if (dataBundle.getString("业务类型", "").contains("退货")) 1 else 0
                }
                151 -> {
                    bundle.branchid = AppUtils.toInt(dataBundle.get("发货机构ID"))
                    bundle.branch = dataBundle.getString("发货机构名称", "")
                }
                // An "出入库类型" of 1 gives 4; any other value gives 3.
                135 -> bundle.bussType = if (AppUtils.toInt(dataBundle.get("出入库类型")) != 1) 3 else 4
                154, 155 -> {
                    bundle.branchid = AppUtils.toInt(dataBundle.get("往来机构ID"))
                    bundle.branch = dataBundle.getString("往来机构名称", "")
                }
                // An "出入库类型" of 1 gives 2; any other value gives 1.
                136 -> bundle.bussType = if (AppUtils.toInt(dataBundle.get("出入库类型")) != 1) 1 else 2
                1002 -> {
                    // Offline orders keep the general store and note values.
                    if (!bundle.offmode) {
                        bundle.outstockid = AppUtils.toInt(dataBundle.getString("仓库ID"))
                        bundle.outstock = dataBundle.getString("仓库", "")
                        // Keeps the "附加说明" value when "备注" is absent.
                        bundle.additional = if (dataBundle.containsKey("备注")) dataBundle.getString("备注", "") else bundle.additional
                    }
                }
                else -> bundle.bussType = AppUtils.toInt(dataBundle.getString("业务类型ID", ""))

            }

            return bundle
        }

    }
}
