/*
 * Builds the order-submission request for an OrderSubmitter subclass: validate adds order-level
 * checks after the base checks, and createRequest turns the bundle into a session. The session
 * holds a DD call entry, a main order block, a repeated detail block and the block from
 * paramsBuilder, each added one after another in the order written. Small function objects at the
 * end rewrite single values as they are added: they normalise the order source, clamp ids to zero
 * and format the order time.
 */
package app.order

import android.os.Bundle
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The post data Bundle is passed straight to OrderSubmitter; bundle and orderData used below are
 * not declared in this class.
 */
class OrderSubmitRequest2(postData: Bundle) : OrderSubmitter(postData) {

    /**
     * Runs the base checks first, then throws IllegalArgumentException at the first failing rule.
     * Items must never be empty, while the giftsMoney, settleId and departmentId rules apply only
     * when isVisible is true, so an order with isVisible false and settleId 0 passes.
     */
    override fun validate() {
        // Validation runs only after the base execute has finished, so a rejected order has
        // already passed through super.validate().
        super.validate()

        orderData.apply {
            if (items.isEmpty()) throw IllegalArgumentException("商品信息不能为空")
            if (isVisible) {
                if (giftsMoney.isEmpty()) throw IllegalArgumentException("请录入单据编号")
                if (settleId <= 0) throw IllegalArgumentException("请录入往来机构信息")
                if (departmentId <= 0) throw IllegalArgumentException("请录入部门信息")
            }
        }
    }

    override fun createRequest(): JsonRequest {
        // The leading "" makes every + a string join, not a sum. With DZSign 1, TeamNo 0,
        // stockNumConf 2 and duplicate 0 this gives "10210". A key missing from the bundle makes
        // getInt return 0, which adds "0".
        val flags =
            "" + bundle.getInt("DZSign") + bundle.getInt("TeamNo") + bundle.getInt("stockNumConf") + "1" + bundle.getInt("duplicate")

        return buildSession(bundle) {
            // 调用的函数，固定为 DD
            addCall(DdCallType)

            // 订单主表数据块
            addMainData {

                addInteger("orderid", quantityMapper)                // 订单头ID
                addString("orderno")             // 单据编号
                addValue(0)
                addValue(orderTypeId)
                addString("orderdate")           // 订单日期
                // FormatOrderTime turns the stored value into an HH:mm:ss text before it is sent.
                addObject("orderdatetime", FormatOrderTime)   // 订单生成时间（HH:mm:ss）
                addString("arrivedate")          // 到货日期
                addObject("branchid")              // 公司机构
                addObject("settleid")              // 往来机构
                // Type 6 sends the same nonPositiveMapper under the key outstockid instead of storeid.
                if (orderTypeId == 6) addInteger("outstockid", nonPositiveMapper)                   // 出库仓库
                else addInteger("storeid", nonPositiveMapper)
                addObject("staffid")               // 业务员
                addObject("departid")              // 部门
                addString("additional")          // 附加信息
                addString("notes")               // 单据注释
                addValue(totalMoney)               // 单据金额
                addValue(payMoney)               // 应付金额
                addValue(totalDisMoney)              // 商品优惠
                addValue(totalCostMoney)              // 商品成本
                // goodsCount is converted to Double so it is sent as a decimal.
                addValue(goodsCount.toDouble())              // 商品总量
                addValue(BaseApplication.getUserID())              // 单据制作人员ID
                // Through OrderSourceDefault, only 1 or 2 is sent for ordersource.
                addInteger("ordersource", OrderSourceDefault)        // 订单来源
                addFlag("submit")                  // 是否提交后台
                addDouble("alreadypay")                // 已付金额
                addDouble("alreadyprepay")             // 预付款金额
                addString("UUID")                // 单据唯一标识
                // When accountId is 0, the submitted value is 0 whatever was stored.
                addLong("s_checkEdit") { value, _ -> if (accountId == 0) 0L else value }                   // 出入库类型为 0 时传 0
                addValue(incTaxMoney)
                addValue(totalMoney)
                addString("")
                addString("")
                addString("")
                addString("")
                addString("")
                // bussType is passed through the same nonPositiveMapper used for the store id
                // above.
                addInteger("bussType", nonPositiveMapper)

                addString("deliveryman") // 配送人
                addString("deliveryadd") // 配送地点
                addValue(payMoney)                // 单据备注
                addValue("Android")
            }

            // 订单明细数据块
            addRepeated(1) {
                // The detail row id uses the same quantityMapper as orderid in the main block.
                addInteger("ListID", quantityMapper)                      // 订单体ID
                addValue(accountId) // 出入库类型
                // An id of 0 or below falls back to digits for type 6 and to
                // scale otherwise.
                addInteger("仓库ID") { id, _ ->
                    when {
                        id <= 0 ->
                            when (orderTypeId) {
                                6 -> digits
                                else -> scale
                            }
                        else -> id
                    }
                } // 未指定仓库时按单据类型取默认仓库
                addObject("商品ID")                    // 商品ID
                addDouble("数量", StringUtils.QUANTITY_DIGITS)                        // 数量
                addObject("单位ID")                    // 单位ID

                addDouble("单价", StringUtils.PRICE_DIGITS)                        // 单价
                addDouble("金额")                        // 金额
                addDouble("折后单价", StringUtils.PRICE_DIGITS)                    // 折后单价
                addDouble("折扣")                        // 折扣
                addDouble("折后金额")                    // 折后金额
                addDouble("含税单价", StringUtils.PRICE_DIGITS)                        // 含税单价
                addDouble("税率")                        // 税率
                addDouble("含税金额")                    // 含税金额
                addFlag("赠品")                    // 赠品
                addString("notes")               // 明细注释
                // PositiveOrZero sends 0 for any negative position id.
                addInteger("货位ID", PositiveOrZero)        // 货位ID
                addValue(BaseApplication.getUserID())                // 添加人ID
                // The same flags text, built once in createRequest, goes into every detail row.
                addValue(flags)                // 自定义编码
                addString("批号")                // 批号
                addString("保质期截止日期")      // 保质期日期
                addString("出厂日期")            // 生产日期
                addString("保质期单位")          // 保质期单位
                addDouble("成本价", 8)                    // 成本价
                addString("备注1")               // 明细备注1
                addString("备注2")               // 明细备注2
                addString("备注3")               // 明细备注3
                addValue(0)
                addObject("商品属性")
                addString("条码")                // 商品的条形码
                addDouble("成本金额", 8)                 // 成本金额
                addDouble("金额-折后金额", 8)
                addDouble("含税金额-折后金额", 8)
                addString("特价")                // 商品的特价
            }

            // The paramsBuilder block is added after the main and detail blocks.
            addDataBlock(paramsBuilder)
        }
    }

    /***
     * 调用的函数，固定为 DD
     */
    private object DdCallType : Function1<StringField, String> {
        /**
         * The StringField argument is ignored, so the call name never depends on the data.
         */
        override fun invoke(call: StringField): String {
            return "DD"
        }
    }

    /***
     * 订单来源
     *
     */
    private object OrderSourceDefault :
        Function2<Int, DataSource<*>, Int> {
        /**
         * Keeps 2 and turns every other value into 1, so 0 becomes 1, 3 becomes 1 and 2 stays 2.
         * The data source is not read.
         */
        override fun invoke(source: Int, data: DataSource<*>): Int {
            return when (source) {
                2 -> source
                else -> 1
            }
        }

    }

    /***
     * 正数或 0
     *
     */
    private object PositiveOrZero :
        Function2<Int, DataSource<*>, Int> {
        /**
         * Clamps to zero from below: -5 gives 0, 0 gives 0, and 7 stays 7. The data source is not
         * read.
         */
        override fun invoke(source: Int, data: DataSource<*>): Int {
            return when {
                source <= 0 -> 0
                else -> source
            }
        }

    }

    private object FormatOrderTime : Function2<Any, DataSource<*>, Any> {
        override fun invoke(it: Any, data: DataSource<*>): Any {
            // SimpleDateFormat.format(Object) accepts a Date or a Number of epoch milliseconds and
            // throws IllegalArgumentException for other types. A new formatter is made on every
            // call, so no instance is shared between calls. The output is 24-hour, for example
            // 14:05:09.
            return SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(it)
        }
    }
}
