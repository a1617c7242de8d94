package app.bill

import android.os.Bundle
import java.math.BigDecimal

/**
 * The bill's header fields, each stored in its bundle under the field's own name (BillOrder keeps
 * them with "by bundle"), and the bundle itself.
 */
interface BillSource : OrderInfo {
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
    var 成本费用分摊方式: Int
    var 运费税金分摊方式: Int

    fun toBundle(): Bundle
}
