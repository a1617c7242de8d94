/*
 * Declares a bill header as one interface: named fields kept in the bill's bundle, views of those
 * fields that OrderInfo needs, and many alias properties used by presenters. The abstract fields
 * are the only storage. Every other property reads or writes one of them, or calls getValue2 and
 * writeValue with a bundle key of the same name. Because of that, a value written through any
 * alias appears through every other name that maps to the same field. The list-typed views cast
 * list1 and list2 instead of copying them, so changes made through them act on the list that list1
 * or list2 returns.
 */
package app.bill

import android.os.Bundle
import android.view.View
import java.math.BigDecimal
import java.util.Date

/**
 * The bill's header fields, each stored in its bundle under the field's own name (BillOrder keeps
 * them with "by bundle"), and the bundle itself.
 */
interface BillSource : OrderInfo {
    /**
     * The bill type has no setter here, so ordertypeid is read-only through this interface;
     * billType and orderTypeId both read it.
     */
    val ordertypeid: Int
    var orderid: Int
    var orderno: String
    var orderdate: String
    var partner: String
    var partnerid: Int
    var depart: String
    var departid: Int
    var staff: String
    var staffid: Int
    var settle: String
    var settleid: Int
    var account: String
    var accountid: Int
    var audit: String
    var auditid: Int
    var stock: String
    var storeid: Int
    var outstock: String
    var outstockid: Int
    /**
     * Tray flags and tray ids for the in-stock (inTray, inTrayId) and out-stock (outTray,
     * outTrayId) sides. The OrderInfo mapping below exposes them as isPosted, style and unit.
     */
    var inTray: Boolean
    var inTrayId: Int
    var outTray: Boolean
    var outTrayId: Int
    var notes: String
    var additional: String
    var paymoney: BigDecimal
    var arrivedate: String
    var alreadypay: BigDecimal
    var alreadyprepay: BigDecimal
    var memcardno: String
    var pointmoney: BigDecimal
    var pointvalue: BigDecimal
    var cardpayvalue: BigDecimal
    var preferential: BigDecimal
    var pricetracked: Boolean
    var deliveryman: String
    var deliveryadd: String
    var deliveryMobile: String
    /**
     * list1 and list2 are the bill's two lists. Every MutableList view further down casts one of
     * them and makes no copy.
     */
    var list1: List<BillItem>
    var list2: List<BillItem>
    var vipCard: Map<String, String>
    var offmode: Boolean
    var pricerate: Int
    var accountList: List<Map<String, String>>
    var submit: Boolean
    var agent: String
    var agentId: Int
    var agentMoney: Double
    var manifest: String
    var flag: Int
    var branchid: Int
    var branch: String
    var invoice: Int
    var bussType: Int
    var costsettleid: Int
    var costsettle: String
    var costaccount: String
    var costpaymoney: BigDecimal
    var tax_tatalmoney: Double
    var cost_tatalmoney: Double
    var importBllType: Int
    /**
     * The two spread modes (成本费用分摊方式, 运费税金分摊方式) are stored as plain ints, and no code here checks
     * their values.
     */
    var 成本费用分摊方式: Int
    var 运费税金分摊方式: Int

    var orderdatetime: Date
    var unitMobile: String
    var unitPhone: String
    var billPhotos: List<String>

    fun toBundle(): Bundle

    /**
     * Writes a field into the bill's bundle under its name, through the bill's hooks.
     */
    fun <V : Any> writeValue(view: View?, name: String, v: V)

    // OrderInfo's reading of the bill, over the fields above.
    override val orderTypeId: Int get() = ordertypeid
    /**
     * typeCode is the partner id, not a type code.
     */
    override val typeCode: Int get() = partnerid
    override val isLocked: Boolean get() = offmode
    /** The partner's name (往来单位名称). */
    override var sourceName: String? get() = partner; set(value) { partner = value ?: "" }
    /**
     * The type name and isOutStock are not kept on the bill; OrderInfo.OrderTypeRules works them
     * out from this bill each time they are read.
     */
    override val orderTypeName: String get() = OrderInfo.OrderTypeRules.getOrderTypeName(this)
    /**
     * creator returns the order date string, not a person.
     */
    override val creator: String? get() = orderdate
    override val orderKind: Int get() = bussType
    /**
     * primaryId and fallbackId write through to outstockid and storeid, so setting them changes
     * the out-stock and in-stock ids.
     */
    override var primaryId: Int get() = outstockid; set(value) { outstockid = value }
    override val customName: String get() = outstock
    override var fallbackId: Int get() = storeid; set(value) { storeid = value }
    override val defaultMenu: String get() = stock
    /**
     * isPosted is the out-stock tray flag, not the submit state; submit is read through isVisible
     * and submitFlag.
     */
    override val isPosted: Boolean get() = outTray
    override val style: Int get() = outTrayId
    override val unit: Int get() = inTrayId
    override val retries: Int get() = pricerate
    override val status: Int get() = importBllType
    override val count: Int get() = costsettleid
    override val payCount: Int get() = orderid
    override val suffix: String? get() = partner
    override val prefix: String? get() = orderno
    /**
     * paid and total both read preferential, so they are always equal.
     */
    override val paid: BigDecimal? get() = preferential
    override val total: BigDecimal? get() = preferential
    override val cost: BigDecimal? get() = pointmoney
    /**
     * discount is the card payment amount; paidAmount reads and writes the same field.
     */
    override val discount: BigDecimal? get() = cardpayvalue
    override val balance: BigDecimal? get() = paymoney
    override val isVisible: Boolean get() = submit
    override val mask: Int get() = flag
    /**
     * toMutableMap returns a new map, so writes to orderTypeMap never change vipCard; assign
     * cardInfo or vipCard to change the card.
     */
    override val orderTypeMap: MutableMap<String?, String?> get() = vipCard.toMutableMap()
    /** The account rows themselves: the header's amount is written into them (支付金额). */
    @Suppress("UNCHECKED_CAST")
    override val rows: List<MutableMap<String?, String?>> get() = accountList as List<MutableMap<String?, String?>>
    /**
     * items and details are both list1; detailList and inItems further down are list2.
     */
    override val items: MutableList<BillItem> get() = list1 as MutableList<BillItem>
    override val details: MutableList<BillItem> get() = list1 as MutableList<BillItem>
    override val accountType: Int get() = invoice
    override fun isOutStock(manualMode: Int): Boolean = OrderInfo.OrderTypeRules.isSaleType(this, manualMode)

    // The fields under the names the presenters use.
    val selected: MutableList<BillItem> get() = list2 as MutableList<BillItem>
    /**
     * partnerId, clientId and typeCode all map to partnerid; width reads it too.
     */
    var partnerId: Int get() = partnerid; set(value) { partnerid = value }
    override var partnerName: String get() = partner; set(value) { partner = value }
    var departmentId: Int get() = departid; set(value) { departid = value }
    var departmentName: String get() = depart; set(value) { depart = value }
    var staffId: Int get() = staffid; set(value) { staffid = value }
    var staffName: String get() = staff; set(value) { staff = value }
    var settlementId: Int get() = settleid; set(value) { settleid = value }
    var settlementName: String get() = settle; set(value) { settle = value }
    var relatedPartnerId: Int get() = costsettleid; set(value) { costsettleid = value }
    var relatedPartnerName: String get() = costsettle; set(value) { costsettle = value }
    var accountId: Int get() = accountid; set(value) { accountid = value }
    var accountName: String get() = account; set(value) { account = value }
    var auditorId: Int get() = auditid; set(value) { auditid = value }
    var auditorName: String get() = audit; set(value) { audit = value }
    var stockId: Int get() = storeid; set(value) { storeid = value }
    var stockName: String get() = stock; set(value) { stock = value }
    var outStockId: Int get() = outstockid; set(value) { outstockid = value }
    var outStockName: String get() = outstock; set(value) { outstock = value }
    var stockTray: Boolean get() = inTray; set(value) { inTray = value }
    var stockLocationId: Int get() = inTrayId; set(value) { inTrayId = value }
    var outStockTray: Boolean get() = outTray; set(value) { outTray = value }
    var outStockLocationId: Int get() = outTrayId; set(value) { outTrayId = value }
    var orderDate: String get() = orderdate; set(value) { orderdate = value }
    var arriveDate: String get() = arrivedate; set(value) { arrivedate = value }
    var orderNo: String get() = orderno; set(value) { orderno = value }
    var billId: Int get() = orderid; set(value) { orderid = value }
    var summary: String get() = notes; set(value) { notes = value }
    override var remark: String get() = additional; set(value) { additional = value }
    var payMoney: BigDecimal get() = paymoney; set(value) { paymoney = value }
    var previousBalance: BigDecimal get() = alreadypay; set(value) { alreadypay = value }
    var previousPrepay: BigDecimal get() = alreadyprepay; set(value) { alreadyprepay = value }
    var deliveryContact: String get() = deliveryman; set(value) { deliveryman = value }
    var deliveryAddress: String get() = deliveryadd; set(value) { deliveryadd = value }
    var priceTracking: Boolean get() = pricetracked; set(value) { pricetracked = value }
    var invoiceType: Int get() = invoice; set(value) { invoice = value }
    var orgId: Int get() = branchid; set(value) { branchid = value }
    var orgName: String get() = branch; set(value) { branch = value }
    var offline: Boolean get() = offmode; set(value) { offmode = value }
    val payMap: Map<String, String> get() = vipCard
    /**
     * A bill counts as edited once the server has given it an id. A new bill with orderid 0 gives
     * false, and orderid 35 gives true.
     */
    val isEdit: Boolean get() = orderid > 0

    /**
     * Purchase-side bills (进货, 进货退货, 进货订单, 要货 …: isStockOrder) pay their partner; the others
     * receive from it.
     */
    val isPurchase: Boolean get() = isStockOrder()
    /**
     * isPayment always equals isPurchase, and isReceipt is its negation, so exactly one of
     * isPayment and isReceipt is true.
     */
    val isPayment: Boolean get() = isPurchase
    val isReceipt: Boolean get() = !isPurchase
    /**
     * settleId reads and writes branchid, the same field as orgId; the settlement unit itself is
     * settleid, read through settlementId.
     */
    var settleId: Int get() = branchid; set(value) { branchid = value } // the 往来机构 a requisition (158) checks
    val width: Int get() = partnerid
    // The member card payment of the bill.
    var cardCode: String get() = memcardno; set(value) { memcardno = value }
    var cardNo: String get() = memcardno; set(value) { memcardno = value }
    /** Whether the bill is posted (过账) rather than saved as a draft. */
    var submitFlag: Boolean get() = submit; set(value) { submit = value }
    val billType: Int get() = ordertypeid
    var paidAmount: BigDecimal get() = cardpayvalue; set(value) { cardpayvalue = value }
    var pointsAmount: BigDecimal get() = pointmoney; set(value) { pointmoney = value }
    var discountAmount: BigDecimal get() = preferential; set(value) { preferential = value }
    /**
     * The card type is stored as a string in the card map under 卡类型 and converted to an int with
     * AppUtils.toInt each time it is read.
     */
    fun cardType(): Int = app.util.AppUtils.toInt(vipCard["卡类型"])
    /** The bill's payment accounts (rows with PayType, 账户ID …). */
    val listOfMaps: MutableList<Map<String, String>> get() = accountList as MutableList<Map<String, String>>
    fun records(): List<Map<String, String>> = accountList
    /** The (paying) account's name (收/付款账户). */
    val code: String get() = account
    var clientId: Int get() = partnerid; set(value) { partnerid = value }
    var employeeId: Int get() = staffid; set(value) { staffid = value }
    var priceTypeId: Int get() = pricerate; set(value) { pricerate = value }
    var billDate: String get() = orderdate; set(value) { orderdate = value }
    var billNo: String get() = orderno; set(value) { orderno = value }
    val isInTray: Boolean get() = inTray
    val isOutTray: Boolean get() = outTray
    var businessKind: Int get() = bussType; set(value) { bussType = value }
    val settleMode: Int get() = accountType
    /**
     * orderSourceId is a view of the bundle-backed sourceBillId below, so it also uses getValue2
     * and writeValue.
     */
    var orderSourceId: Int get() = sourceBillId; set(value) { sourceBillId = value }
    var cardInfo: Map<String, String> get() = vipCard; set(value) { vipCard = value }
    var settleUnit: String get() = settle; set(value) { settle = value }
    /**
     * The getter falls back to the out-stock when no in-stock is set, but the setter writes only
     * storeid. For example, with storeid 0 and outstockid 5 it reads 5; after setting 7 it reads 7
     * and outstockid stays 5.
     */
    var warehouseId: Int get() = if (storeid > 0) storeid else outstockid; set(value) { storeid = value }
    var inStore: String get() = stock; set(value) { stock = value }
    var outStore: String get() = outstock; set(value) { outstock = value }
    /** The bill's handler (经手人). */
    var handlerId: Int get() = staffid; set(value) { staffid = value }
    var institutionName: String get() = branch; set(value) { branch = value }
    /** The bill number (单据编号). */
    var voucherNo: String get() = orderno; set(value) { orderno = value }
    /**
     * giftsMoney reads and writes orderno, the same field as orderNo, billNo and voucherNo.
     */
    var giftsMoney: String get() = orderno; set(value) { orderno = value }
    val billItems: MutableList<BillItem> get() = items
    /** List 0 (goods / out items) and list 1 (details / in items) as the presenters name them. */
    val goodsList: MutableList<BillItem?> get() = list1 as MutableList<BillItem?>
    val detailList: MutableList<BillItem?> get() = list2 as MutableList<BillItem?>
    val outItems: MutableList<BillItem?> get() = list1 as MutableList<BillItem?>
    val inItems: MutableList<BillItem?> get() = list2 as MutableList<BillItem?>
    var createTime: Date get() = orderdatetime; set(value) { orderdatetime = value }
    var partnerTel: String get() = unitPhone; set(value) { unitPhone = value }
    var partnerMobile: String get() = unitMobile; set(value) { unitMobile = value }

    /**
     * Paths of the files attached to the bill.
     */
    val attachPaths: MutableList<String> get() = billPhotos as MutableList<String>

    /**
     * Bits of flag mark the header fields that were filled in automatically (8 account, 16 staff,
     * 32 department, 128 settlement unit), so a later pick may replace them.
     */
    fun isAutoFilled(bit: Int): Boolean = (flag and bit) == bit

    /**
     * markAutoFilled and markChanged both pass their bit to setStatus, so the auto-fill marks and
     * the change marks go through the same call.
     */
    fun markAutoFilled(bit: Int) = setStatus(bit)

    /**
     * Marks the bill changed in the given bits of flag (2048: a line's amounts changed).
     */
    fun markChanged(bit: Int) = setStatus(bit)

    /**
     * The member card the bill is paid with.
     */
    var category: String get() = memcardno; set(value) { memcardno = value }

    /**
     * isOutType calls isOutStock, so both names give the same answer for the same manual mode.
     */
    fun isOutType(manualMode: Int): Boolean = isOutStock(manualMode)

    // Fields that BillOrder has no property for, kept in the bundle under their own names.
    var useAccountPeriod: Boolean get() = getValue2("useAccountPeriod", false); set(value) = writeValue(null, "useAccountPeriod", value)
    var accountPeriodStart: Int get() = getValue2("accountPeriodStart", 0); set(value) = writeValue(null, "accountPeriodStart", value)
    var settleDays: Int get() = getValue2("settleDays", 0); set(value) = writeValue(null, "settleDays", value)
    var orderNoOffline: Boolean get() = getValue2("orderNoOffline", false); set(value) = writeValue(null, "orderNoOffline", value)
    var otherAccountName: String get() = getValue2("otherAccountName", ""); set(value) = writeValue(null, "otherAccountName", value)
    /**
     * Money fields kept in the bundle use BigDecimal.ZERO in their getter, not a double 0.0, so
     * they stay BigDecimal like paymoney.
     */
    var otherPayMoney: BigDecimal get() = getValue2("otherPayMoney", BigDecimal.ZERO); set(value) = writeValue(null, "otherPayMoney", value)
    var printCount: Int get() = getValue2("printCount", 0); set(value) = writeValue(null, "printCount", value)
    var deliveryMode: Int get() = getValue2("deliveryMode", 0); set(value) = writeValue(null, "deliveryMode", value)
    var freight: BigDecimal get() = getValue2("freight", BigDecimal.ZERO); set(value) = writeValue(null, "freight", value)
    var freightPayer: Int get() = getValue2("freightPayer", 0); set(value) = writeValue(null, "freightPayer", value)
    var expressNo: String get() = getValue2("expressNo", ""); set(value) = writeValue(null, "expressNo", value)
    var projectId: Int get() = getValue2("projectId", 0); set(value) = writeValue(null, "projectId", value)
    var projectName: String get() = getValue2("projectName", ""); set(value) = writeValue(null, "projectName", value)
    var taxRate: Double get() = getValue2("taxRate", 0.0); set(value) = writeValue(null, "taxRate", value)
    var exchangeRate: Double get() = getValue2("exchangeRate", 0.0); set(value) = writeValue(null, "exchangeRate", value)
    var currencyId: Int get() = getValue2("currencyId", 0); set(value) = writeValue(null, "currencyId", value)
    var sourceBillId: Int get() = getValue2("sourceBillId", 0); set(value) = writeValue(null, "sourceBillId", value)
    var orderNoEdited: Boolean get() = getValue2("orderNoEdited", false); set(value) = writeValue(null, "orderNoEdited", value)

    // OrderInfo fields with no header property of their own: kept in the bundle under their names.
    override val title: String? get() = getValue2("title", "")
    override val displayName: String? get() = getValue2("displayName", "")
    override val orderTypeId2: Int get() = getValue2("orderTypeId2", 0)
    override val amount: Double get() = getValue2("amount", 0.0)
    override val name: String? get() = getValue2("name", "")
    override val rate: Double get() = getValue2("rate", 0.0)
    override val fee: BigDecimal? get() = getValue2("fee", BigDecimal.ZERO)
    override val date: String? get() = getValue2("date", "")
    override val tax: BigDecimal? get() = getValue2("tax", BigDecimal.ZERO)
    override val totalPaid: BigDecimal? get() = getValue2("totalPaid", BigDecimal.ZERO)
    override val getNote2: String? get() = getValue2("getNote2", "")
    override val secondaryId: Int get() = getValue2("secondaryId", 0)
    override val accountId1: Int get() = getValue2("accountId1", 0)
    override val accountId2: Int get() = getValue2("accountId2", 0)
    override val typeName: String? get() = getValue2("typeName", "")
    override val note: String? get() = getValue2("note", "")
    override val subject: String? get() = getValue2("subject", "")
    override val operator: String? get() = getValue2("operator", "")
    override val weight: Double get() = getValue2("weight", 0.0)
    override val readOnly: Boolean get() = getValue2("readOnly", false)
    override val extraData: String? get() = getValue2("extraData", "")
    override val tag: String? get() = getValue2("tag", "")
    override val attr: Int get() = getValue2("attr", 0)
    override val ownerName: String? get() = getValue2("ownerName", "")
    override val widthLabel: Int get() = getValue2("widthLabel", 0)
    override val maskLabel: Int get() = getValue2("maskLabel", 0)
    /**
     * level and group are read from bundle keys of their own, unrelated to any header field above.
     */
    override val level: Int get() = getValue2("level", 0)
    override val group: Int get() = getValue2("group", 0)
    /**
     * isFlagged is offmode, the same field as isLocked and offline.
     */
    override val isFlagged: Boolean get() = offmode // a bill made offline (kept on the phone)
    /**
     * string2 returns the result of toBundle(), which is the bill's whole bundle, not a string.
     */
    override val string2: Bundle? get() = toBundle()
    /**
     * getHint is the only OrderInfo member here written as a function; it reads the "hint" key.
     */
    override fun getHint(): String? = getValue2("hint", "")
}
