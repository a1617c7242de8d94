/*
 * Checks an order's data from its bundle and builds the JSON submit request from it. validate()
 * may fill in a missing out-stock or in-stock from the first item line. It checks cost and
 * freight-tax sums for types 0 and 3, and refuses rows with a bad account, stopping at the first
 * rule that fails. createRequest() passes the bundle to buildSession, which writes a header block,
 * two repeated line blocks and then paramsBuilder.
 */
package app.order

import android.os.Bundle
import app.util.BuildFlags
import app.util.ConvertUtils
import app.util.StringUtils
import unnamed.format
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max

open class SubmitOrderRequest(bundle: Bundle) : OrderSummary(bundle) {

  override fun validate() {
    if (orderData.isVisible) {
      // With flag 0 set and no positive primaryId, the first detail line's unitCount, spec and
      // isSpecial become the out-stock fields. An empty list or a unitCount of 0 leaves them as
      // they are.
      if (orderData.hasFlag(0)) {
        val orderStockID = orderData.primaryId
        val firstItem = orderData.details.firstOrNull()
        if (orderStockID <= 0 && firstItem != null && firstItem.unitCount > 0) {
          orderData.outstockid = firstItem.unitCount
          orderData.outstock = firstItem.spec
          orderData.outTray = firstItem.isSpecial
        }
      }
      // The in-stock fields are filled the same way when flag 0 is clear, and for type 14 even
      // when it is set. So a type-14 order can get both stocks, with its in-stock taken from
      // list2.
      if (!orderData.hasFlag(0) || orderData.orderTypeId == 14) {
        val orderStockID = orderData.fallbackId
        val firstItem = (if (orderData.orderTypeId == 14) orderData.list2 else orderData.details).firstOrNull()
        if (orderStockID <= 0 && firstItem != null && firstItem.unitCount > 0) {
          orderData.storeid = firstItem.unitCount
          orderData.stock = firstItem.spec
          orderData.inTray = firstItem.isSpecial
        }
      }
      if (orderData.orderTypeId in intArrayOf(0, 3)) {
        // A null total counts as 0.0, so only a positive total with a cost sum of zero or less
        // fails here.
        if ((orderData.total?.toDouble() ?: 0.0) > 0 && costTotalMoney.toDouble() <= 0) {
          throw IllegalArgumentException("成本费用合计为0，不能对成本费用收付款")
        }
        // The formatted sum must equal the header value exactly as a Double, so any difference
        // left after format() throws.
        if (costTotalMoney.format().toDouble() != orderData.cost_tatalmoney) {
          throw IllegalArgumentException("商品明细合计应计成本费用不等于应计成本费用合计金额！")
        }
        val freightFarTaxMoney = freightTax
        if (freightFarTaxMoney.format().toDouble() != orderData.tax_tatalmoney) {
          throw IllegalArgumentException("商品明细合计运费税金不等于运费税金合计金额！")
        }
      }
    }
    StringUtils.validateOrder(orderData)
    // The second argument is true for details of types 1, 7, 14 and 3, and always false for list2.
    if (bundle.getBoolean("mergeGoods", false)) {
      validateItems(orderData.details, orderData.orderTypeId in intArrayOf(1, 7, 14, 3))
      validateItems(orderData.list2, false)
    }
    // orEmpty makes a null rows list pass. The first row whose 账户ID converts to 0 or less is named
    // in the error by its 账户名称.
    val account = orderData.rows.orEmpty().find { ConvertUtils.toInt(it?.get("账户ID")) <= 0 }
    require(account == null) {
      "账户${account!!["账户名称"]}发生异常，请重新选择收付款账户！"
    }
  }

  override fun createRequest(): JsonRequest {
    // Six bundle ints are joined with a literal 1 in fourth place. For example, DZSign 1, TeamNo
    // 0, stockNumConf 2, duplicate 0 and stockIllegal 0 give "102100". Values with more digits
    // change the string's length.
    val configCode = "${bundle.getInt("DZSign")}${bundle.getInt("TeamNo")}${bundle.getInt("stockNumConf")}1${bundle.getInt("duplicate")}${bundle.getInt("stockIllegal", 0)}"
    return buildSession(bundle) {
      addCall { "WL" }
      addUserId { BaseApplication.getUserID() }
      addMainData {
        addInteger("orderid", quantityMapper)
        addString("orderno")
        addAny(orderTypeId)
        addString("orderdate")
        addObject("orderdatetime") { value, _ -> SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(value) }
        addBoolean("submit")
        addDouble("preferential")
        // The party fields change order by bill kind: branch then settle when canPayBill(),
        // partner then settle for types other than 7, and settle then partner for type 7.
        if (orderData.canPayBill()) {
          addInt("branchid")
          addInt("settleid")
        } else if (orderTypeId != 7) {
          addInt("partnerid")
          addInt("settleid")
        } else {
          addInt("settleid")
          addInt("partnerid")
        }
        addInteger("storeid", nonPositiveMapper)
        addInteger("outstockid", nonPositiveMapper)
        addInt("staffid")
        addInt("departid")
        addString("additional")
        addString("notes")
        addAny(BaseApplication.getUserID())
        addBoolean("pricetracked")
        addString("memcardno")
        addDouble("cardpayvalue")
        addDouble("pointvalue")
        addDouble("pointmoney")
        // preferential is written again, this time as incTaxMoney minus its stored value: 100 and
        // 5 give 95.
        addDouble("preferential") { value, _ -> incTaxMoney.toDouble() - value }
        // A non-empty card number is replaced by itemsText; an empty one is sent empty.
        addString("memcardno") { value, _ ->
          if (value.isNotEmpty()) {
            itemsText.toString()
          } else value
        }
        addInteger("invoice") { value, _ ->
          if (!BuildFlags.isLocal) 1
          else value
        }
        // Any source other than 2 is sent as 1.
        addInteger("ordersource") { value, _ -> if (value != 2) 1 else value }
        addDouble("alreadypay")
        addDouble("alreadyprepay")
        addString("arrivedate")
        addString("deliveryadd")
        addString("deliveryman")
        addString("deliveryPhone")
        addString("deliveryMobile")
        addString("UUID")
        // s_checkEdit is sent as 0 whenever accountId is 0.
        addLong("s_checkEdit") { value, _ -> if (accountId == 0) 0L else value }
        addAny(goodsCount)
        addAny(number)
        addInt("costsettleid")
        // bussType is written twice: here a positive value survives only in local builds and
        // anything else becomes -1. The second write sends the value in local builds and 3
        // otherwise.
        addInteger("bussType") { value, _ -> if (BuildFlags.isLocal && value > 0) value else -1 }
        addInt("成本费用分摊方式")
        addInt("运费税金分摊方式")
        addInteger("bussType") { value, _ -> if (BuildFlags.isLocal) value else 3 }
        addAny(totalNumber)
        addAny(totalMoney)
        addAny(totalCostMoney)
        addAny(totalDisMoney)
        addAny(incTaxMoney)
        addAny(giftsMoney)
        addAny(payMoney)
        addAny(incTaxMoney.subtract(orderData.paid))
        // Remaining amount: incTaxMoney 100, paid 20, payMoney 30, discount 5 and cost 5 give 40.
        addAny(incTaxMoney.subtract(orderData.paid).subtract(payMoney).subtract(orderData.discount).subtract(orderData.cost))
        addDouble("tax_tatalmoney")
        addAny(0)
        addDouble("cost_tatalmoney")
        addDouble("costpaymoney")
        addAny("Android")
      }
      // Writes two line blocks, with index 0 and 1.
      addRepeated(2) { index ->
        addInteger("ListID", quantityMapper)
        addAny(accountId)
        // Lines without a stock take the order's stock, chosen by order type and line index
        addInteger("仓库ID") { value, _ -> if (value > 0) value else if (orderTypeId in intArrayOf(1, 7, 3) || orderTypeId == 14 && index == 0) scale else digits }
        addInt("商品ID")
        addInt("单位ID")
        addString("批号")
        addString("出厂日期")
        addDouble("数量", StringUtils.QUANTITY_SCALE)
        addDouble("单价", StringUtils.PRICE_SCALE)
        addInteger("批次", nonPositiveMapper)
        addDouble("折扣")
        addDouble("折后单价", StringUtils.PRICE_SCALE)
        addDouble("税率")
        addBoolean("赠品")
        addString("notes")
        addDouble("成本价", 8)
        addString("保质期截止日期")
        addAny(configCode)
        addInt("iscost")
        addString("条码")
        addInt("保质期")
        // Types 3 and 4 give fixed values 1 and 2, and type 14 gives 1 or 2 by index. Other types
        // use orderData.index().
        addAny(
          when (orderTypeId) {
            3 -> 1
            4 -> 2
            14 -> index + 1
            else -> orderData.index()
          }
        )
        addString("特价")
        addInteger("List_ID", nonPositiveMapper)
        addInteger("Bill_ID", nonPositiveMapper)
        // Negative or zero location ids are sent as 0.
        addInteger("货位ID") { value, _ -> if (value <= 0) 0 else value }
        addInteger("货位ID1") { value, _ -> if (value <= 0) 0 else value }
        addString("序列号")
        addString("保质期单位")
        addAny(BaseApplication.getUserID())
        // Sends -1 only when both the value and status are 0 or less. Otherwise it sends the
        // larger of the two, so value 0 and status 5 give 5.
        addInteger("Former_Type") { value, _ -> if (value <= 0 && orderData.status <= 0) -1 else max(value, orderData.status) }
        addDouble("运费税金")
        addDouble("应计成本费用")
        addBoolean("批次赠送标识")
        addInt("商品属性")
        addInt("批次单据编号_ID")
        addString("批次单据日期")
        addString("备注1")
        addString("备注2")
        addString("备注3")
        addDouble("金额")
        addDouble("折后金额")
        addDouble("金额-折后金额")
        addDouble("含税单价", StringUtils.PRICE_SCALE)
        addDouble("含税金额")
        addDouble("含税金额-折后金额")
        addDouble("成本金额")
      }
      // The params block is added after the header and line blocks.
      addDataBlock(paramsBuilder)
    }
  }
}
