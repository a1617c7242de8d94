/*
 * Checks an order held in a Bundle-backed summary and builds the JSON request that submits it.
 * validate checks the order data, checks the items only when mergeGoods is set, and rejects any
 * account whose ID is not positive. createRequest then builds a session from a call code, a header
 * block, a repeated per-line block and a trailing parameter block. Entries are added in a fixed
 * sequence that mixes keyed lookups with bare values.
 */
package app.order

import android.os.Bundle
import app.util.AppUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.text.SimpleDateFormat
import java.util.Locale

open class OrderSubmitter(bundle: Bundle) : OrderSummary(bundle) {

    /**
     * The mergeGoods flag defaults to false when absent, so items are skipped unless the Bundle
     * sets it.
     */
    override fun validate() {
        StringUtils.validateOrderData(orderData)

        if (bundle.getBoolean("mergeGoods", false)) {
            validateItems(orderData.items, false)
        }

        // find stops at the first match, so only one bad account is named even when several fail.
        val invalidAccount = orderData.accountList.find {
            AppUtils.toInt(it["账户ID"]) <= 0
        }

        if (invalidAccount != null) {
            throw IllegalArgumentException(
                "账户${invalidAccount["账户名称"]}发生异常，请重新选择收付款账户！"
            )
        }
    }

    override fun createRequest(): JsonRequest {
        // The leading empty string makes + join text instead of adding the ints. getInt gives 0
        // for absent keys, so DZSign 1, TeamNo 2, absent stockNumConf, the literal 1 and duplicate
        // 3 yield "12013".
        val token = "" +
                bundle.getInt("DZSign") +
                bundle.getInt("TeamNo") +
                bundle.getInt("stockNumConf") +
                "1" +
                bundle.getInt("duplicate")

        return buildSession(bundle) {
            addCall { "DD" }

            addMainData {
                addInteger("orderid", quantityMapper)
                addString("orderno")
                addValue(0)
                addValue(orderTypeId)
                addString("orderdate")
                // Only the time of day is kept, e.g. 14:05:09.
                addObject("orderdatetime") { date, _ ->
                    SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(date)
                }
                addString("arrivedate")
                addRef("partnerid")
                addRef("settleid")

                // Type 6 orders send the stock under outstockid, and every other type sends it
                // under storeid.
                if (orderTypeId == 6) {
                    addInteger("outstockid", nonPositiveMapper)
                } else {
                    addInteger("storeid", nonPositiveMapper)
                }

                addRef("staffid")
                addRef("departid")
                addString("additional")
                addString("notes")
                addValue(number)
                addValue(totalMoney)
                addValue(totalDisMoney)
                addValue(incTaxMoney)
                addValue(giftsMoney.toDouble())
                addValue(BaseApplication.getUserID())

                // Any source other than 2 is sent as 1, so 0 and 3 both become 1.
                addInteger("ordersource") { source, _ ->
                    if (source != 2) 1 else source
                }

                addFlag("submit")
                addNumber("alreadypay")
                addNumber("alreadyprepay")
                addString("UUID")

                // When accountId is 0 the stored value is replaced by 0.
                addLong("s_checkEdit") { value, _ ->
                    if (accountId == 0) 0L else value
                }

                addValue(goodsCount)
                addValue(number)
                addString("")
                addString("deliveryPhone")
                addString("deliveryman")
                addString("deliveryMobile")
                addString("deliveryadd")
                addInteger("bussType", nonPositiveMapper)
                addString("deliveryman")
                addString("deliveryadd")
                addValue(payMoney)
                addValue("Android")
            }

            addRepeated(1) {
                addInteger("ListID", quantityMapper)
                addValue(accountId)

                // A stock ID of zero or less falls back to digits for type 6 orders and to scale
                // otherwise. If that is still not positive, the line sends -1: 0 with scale 4
                // gives 4, and 0 with scale 0 gives -1.
                addInteger("仓库ID") { value, _ ->
                    var stockId = value

                    if (stockId <= 0) {
                        stockId = if (orderTypeId == 6) {
                            digits
                        } else {
                            scale
                        }
                    }

                    if (stockId > 0) stockId else -1
                }

                addRef("商品ID")
                addNumber("数量", StringUtils.QUANTITY_FORMAT)
                addRef("单位ID")
                addNumber("单价", StringUtils.PRICE_FORMAT)
                addNumber("金额")
                addNumber("折后单价", StringUtils.PRICE_FORMAT)
                addNumber("折扣")
                addNumber("折后金额")
                addNumber("含税单价", StringUtils.PRICE_FORMAT)
                addNumber("税率")
                addNumber("含税金额")
                addFlag("赠品")
                addString("notes")

                // Location IDs of zero or less are sent as 0.
                addInteger("货位ID") { value, _ ->
                    if (value <= 0) 0 else value
                }

                addValue(BaseApplication.getUserID())
                // Every line carries the same token built at the start of this method.
                addValue(token)
                addString("批号")
                addString("保质期截止日期")
                addString("出厂日期")
                addString("保质期单位")
                addNumber("成本价", 8)
                addString("备注1")
                addString("备注2")
                addString("备注3")
                addValue(0)
                addRef("商品属性")
                addString("条码")
                addNumber("成本金额", 8)
                addNumber("金额-折后金额", 8)
                addNumber("含税金额-折后金额", 8)
                addString("特价")
            }

            // The parameter block is added last, after the per-line block.
            addDataBlock(paramsBuilder)
        }
    }
}
