/*
 * Validates the order data and builds a "DD" call request. The request has one M_Data record of
 * header fields, D_Data1 detail rows from a single template, and a D_Data2 block from
 * paramsBuilder. validate runs the parent checks first. It then requires at least one detail, and
 * when isVisible is true it also requires a prefix and positive branch, department and staff ids.
 * Detail rows are positional arrays, so adding, removing or reordering a call inside addRepeated
 * shifts every later column.
 */
package app.order

import android.os.Bundle
import app.util.PRICE_SCALE
import app.util.QUANTITY_SCALE
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.text.SimpleDateFormat
import java.util.Locale

class OrderSubmitRequest3(bundle: Bundle) : OrderSubmitter(bundle) {
    override fun validate() {
        super.validate()
        if (this.orderData.details.isEmpty()) {
            throw IllegalArgumentException("商品信息不能为空")
        }
        if (this.orderData.isVisible) {
            if (this.orderData.prefix.isNullOrEmpty()) {
                throw IllegalArgumentException("请录入单据编号")
            }
            if (this.orderData.branchid <= 0) {
                throw IllegalArgumentException("请录入往来机构信息")
            }
            if (this.orderData.departid <= 0) {
                throw IllegalArgumentException("请录入部门信息")
            }
            if (this.orderData.staffid <= 0) {
                throw IllegalArgumentException("请录入业务员信息")
            }
        }
    }

    override fun createRequest(): JsonRequest {
        // 参数串，随每条明细一起提交
        val stockNumConf = "" + bundle.getInt("DZSign") +
                bundle.getInt("TeamNo") +
                bundle.getInt("stockNumConf") +
                "1" +
                bundle.getInt("duplicate")
        // Children are written in order: Call, M_Data, D_Data1, D_Data2.
        return buildSession(bundle) {
            addCall { "DD" }
            addMainData {
                addInteger("orderid", quantityMapper)
                addString("orderno")
                addValue(0)
                addValue(orderTypeId) //单据类型
                addString("orderdate") //单据日期
                // Keeps only the time of day, in 24-hour form.
                addObject("orderdatetime") { value, _ -> //时间
                    SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(value)
                }
                addString("arrivedate") //到货日期

                addObject("branchid")
                addObject("settleid")

                // Order type 6 reads outstockid, and every other type reads storeid in the same
                // slot.
                if (orderTypeId == 6) {
                    addInteger("outstockid", nonPositiveMapper)         //仓库ID
                } else {
                    addInteger("storeid", nonPositiveMapper)         //仓库ID
                }
                addObject("staffid")            //职员ID
                addObject("departid")          //部门ID

                addString("additional")
                addString("notes")                //备注信息
                addValue(number)
                addValue(totalMoney)
                addValue(totalDisMoney)
                addValue(incTaxMoney)
                addValue(giftsMoney.toDouble())
                addValue(BaseApplication.getUserID())        //用户ID
                // A source of 2 is kept, and any other value is sent as 1.
                addInteger("ordersource") { i, _ -> if (i == 2) i else 1 }      //单据来源
                addFlag("submit")
                addDouble("alreadypay")
                addDouble("alreadyprepay")
                addString("UUID")

                // Forced to 0 when accountId is 0.
                addLong("s_checkEdit") { l, _ ->
                    if (accountId == 0) 0L else l
                }

                addValue(goodsCount)
                addValue(number)

                addString("message")
                addString("deliveryadd")
                addString("deliveryman")
                addString("phone")
                addString("")
                addInteger("bussType", nonPositiveMapper)

                addString("deliveryman")
                addString("deliveryadd")
                addValue(payMoney)
                addValue("Android")
            }

            // With a count of 1 there is only block 0, so only details and pos2 0 deletions become
            // rows, and selected is not used.
            addRepeated(1) { _ ->//明细信息

                addInteger("ListID", quantityMapper)
                addValue(accountId)
                // A non-positive warehouse id falls back to digits for order type 6 and to scale
                // otherwise. For example, 0 with type 6 sends digits.
                addInteger("仓库ID") { i, _ ->
                    if (i <= 0)
                        if (orderTypeId == 6) digits else scale else i
                }
                addObject("商品ID")
                addDouble("数量", QUANTITY_SCALE)
                addObject("单位ID")
                addDouble("单价", PRICE_SCALE)
                addDouble("金额")
                addDouble("折后单价", PRICE_SCALE)
                addDouble("折扣")
                addDouble("折后金额")
                addDouble("含税单价", PRICE_SCALE)
                addDouble("税率")
                addDouble("含税金额")
                addFlag("赠品")
                addString("notes")
                // A bin id of 0 or less is sent as 0.
                addInteger("货位ID") { v, _ ->
                    val binID = v as Int
                    if (binID > 0) binID else 0
                }
                addValue(BaseApplication.getUserID()) //用户ID

                // The same parameter string is repeated on every detail row.
                addValue(stockNumConf)
                addString("批号")
                addString("保质期截止日期")
                addString("出厂日期")
                addString("保质期单位")
                addDouble("成本价", 8)
                addString("备注1")
                addString("备注2")
                addString("备注3")
                addValue(0)
                addObject("商品属性")
                addString("条码")
                addDouble("成本金额", 8)
                addDouble("金额-折后金额", 8)
                addDouble("含税金额-折后金额", 8)
                addString("特价")
            }
            // The D_Data2 template comes from paramsBuilder.
            addDataBlock(paramsBuilder)
        }
    }
}
