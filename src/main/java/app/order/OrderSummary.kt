/*
 * Wraps the Bundle in a Bill, sums its item lists into totals, and builds the order request that
 * each subclass defines in createRequest. The request is built lazily on the first read of
 * request, toJson or toString. That first read runs prepare, then adds the version label and user
 * ID. calculate also writes three totals back into the Bundle. The mapper and builder properties
 * rewrite IDs, quantities and payments for return orders, and Factory.create picks the concrete
 * subclass from the Bundle.
 */
package app.order

import android.os.Bundle
import app.api.JsonSerializable
import app.bill.Bill
import app.bill.BillItem
import app.bill.MapExprNode
import app.util.AppUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

/**
 * 基于 Bundle 参数构建订单请求，结合订单明细和参数生成最终服务调用对象
 */
abstract class OrderSummary(val bundle: Bundle) : JsonSerializable {

    // 根据参数封装订单输入数据
    val orderData: Bill = Bill(bundle)

    // 订单请求对象，延迟初始化，仅初始化一次
    private val summary: JsonRequest by lazy {
        // If prepare or createRequest throws, for example with a validation
        // IllegalArgumentException, lazy stores nothing, so the next read of request runs this
        // whole block again.
        prepare()  // 执行准备与校验
        createRequest().apply {
            addVersion(VersionLabel)
            addUserId(UserIdProvider)
        }
    }

    // 订单类型 ID
    val orderTypeId: Int = orderData.orderTypeId

    // 是否为退货单
    val isReturn: Boolean = orderData.delete

    // 账户 ID
    val accountId: Int = orderData.payCount

    val digits: Int = orderData.primaryId

    val scale: Int = orderData.fallbackId

    /**
     * Only calculate assigns these totals, so they read as zero until the request is first built
     * or calculate is called directly.
     */
    var totalNumber: BigDecimal = BigDecimal.ZERO
        private set

    var number: BigDecimal = BigDecimal.ZERO
        private set

    var totalMoney: BigDecimal = BigDecimal.ZERO
        private set

    var totalDisMoney: BigDecimal = BigDecimal.ZERO
        private set

    var incTaxMoney: BigDecimal = BigDecimal.ZERO
        private set

    var giftsMoney: BigDecimal = BigDecimal.ZERO
        private set

    var goodsCount: BigDecimal = BigDecimal.ZERO
        private set

    var totalCostMoney: BigDecimal = BigDecimal.ZERO
        private set

    var payMoney: BigDecimal = BigDecimal.ZERO
        private set

    var costTotalMoney: BigDecimal = BigDecimal.ZERO
        private set

    var freightTax: BigDecimal = BigDecimal.ZERO
        private set

    /**
     * calculate runs both before and after validate; it clears itemsText first, so the second run
     * rebuilds the text instead of doubling it.
     */
    protected open fun prepare() {
        calculate()
        validate()
        calculate()
    }

    open fun calculate() {
        itemsText.clear()

        appendItems(orderData.details)
        appendItems(orderData.list2) // (list 1: items reads list1 as details does)

        // Totals come from details only, and a missing key becomes zero. number and totalNumber
        // read the same key and get the same addition below, so they stay equal.
        val calculatedValues = AppUtils.summarizeSales(orderData.details)

        number = calculatedValues["number"] as BigDecimal? ?: BigDecimal.ZERO
        totalMoney = calculatedValues["totalmoney"] as BigDecimal? ?: BigDecimal.ZERO
        giftsMoney = calculatedValues["gifsmoney"] as BigDecimal? ?: BigDecimal.ZERO

        totalDisMoney = calculatedValues["totaldismoney"] as BigDecimal? ?: BigDecimal.ZERO
        incTaxMoney = calculatedValues["incTaxmoney"] as BigDecimal? ?: BigDecimal.ZERO
        goodsCount = calculatedValues["goodscount"] as BigDecimal? ?: BigDecimal.ZERO
        totalCostMoney = calculatedValues["cosmoney"] as BigDecimal? ?: BigDecimal.ZERO
        totalNumber = calculatedValues["number"] as BigDecimal? ?: BigDecimal.ZERO
        costTotalMoney = calculatedValues["costTotalMoney"] as BigDecimal? ?: BigDecimal.ZERO
        freightTax = calculatedValues["freightTax"] as BigDecimal? ?: BigDecimal.ZERO

        // For order type 14, list2 money totals are subtracted and its counts added. For example,
        // totalmoney 100 and 30 gives 70, and number 5 and 2 gives 7. These casts are
        // non-nullable, so a missing key here throws.
        if (orderTypeId == 14) {
            if (!StringUtils.isEmpty(orderData.list2)) {
                val itemTotals = AppUtils.summarizeSales(orderData.list2)
                totalMoney = totalMoney.subtract(itemTotals["totalmoney"] as BigDecimal)
                totalDisMoney =
                    totalDisMoney.subtract(itemTotals["totaldismoney"] as BigDecimal)
                incTaxMoney = incTaxMoney.subtract(itemTotals["incTaxmoney"] as BigDecimal)
                totalCostMoney = totalCostMoney.subtract(itemTotals["cosmoney"] as BigDecimal)
                giftsMoney = giftsMoney.subtract(itemTotals["gifsmoney"] as BigDecimal)
                goodsCount = goodsCount.add(itemTotals["goodscount"] as BigDecimal)
                number = number.add(itemTotals["number"] as BigDecimal)
                totalNumber = totalNumber.add(itemTotals["number"] as BigDecimal)
            }
        }
        // Stored as plain strings with no exponent form in the constructor's Bundle, so that
        // Bundle carries the latest totals after each run.
        bundle.putString("totaldismoney", totalDisMoney.toPlainString())
        bundle.putString("incTaxmoney", incTaxMoney.toPlainString())
        bundle.putString("totalNum", number.toPlainString())

        // Sums 支付金额 over rows with a ListID of zero or more, and a null rows list gives zero. For
        // example, rows (ListID 0, 10) and (ListID -1, 5) give 10.
        val totalPayMoney =
            orderData.rows.orEmpty().filter { AppUtils.toInt(it?.get("ListID")) >= 0 }
                .sumOf { AppUtils.toBigDecimal(it?.get("支付金额")) }

        payMoney = totalPayMoney

        val result = orderData.UUID

        System.out.println(result)
    }

    /**
     * 校验明细中相同商品（商品ID、单位ID）是否允许出现多条
     */
    protected fun validateItems(list: List<BillItem>, allowRepeated: Boolean) {

        // Rows with a negative ListID are skipped, the same test calculate applies to payment
        // rows.
        val filterData = list.filter { AppUtils.toInt(it["ListID"]) >= 0 }

        // 当前设置下不允许明细出现多条相同商品时(商品ID、单位ID)，直接拦截商品

        // 商品ID，单位ID
        val details = filterData.groupBy {
            AppUtils.toInt(it["商品ID"]) to AppUtils.toInt(it["单位ID"])
        }
        details.forEach {
            // Only the first item of each product and unit group decides whether repeats are
            // allowed. It must be a MapExprNode, or the cast throws ClassCastException.
            val billItem = it.value.first() as MapExprNode
            var result =
                allowRepeated && billItem.matchesRange(orderTypeId, 0, false, orderData.orderKind)
            if (!result && it.value.size > 1) {
                throw IllegalArgumentException("当前设置不允许多条相同商品，请检查商品或修改设置")
            } else {
                if (it.value.size > 1) {
                    // Even when repeats are allowed, two rows may not share batch number, date,
                    // cost price, location ID and batch document ID. A missing ID counts as -1, so
                    // two rows that are equal otherwise and lack both IDs are rejected.
                    val suit = it.value.groupBy {
                        // 批号+出厂日期+成本价+货位ID+批次单据编号_ID
                        "${it["批号"]}${it["出厂日期"]}${it["成本价"]}${
                            AppUtils.toIntOrDefault(
                                it["货位ID"], -1
                            )
                        }${AppUtils.toIntOrDefault(
                            it["批次单据编号_ID"], -1
                        )}"
                    }

                    if (suit.values.any { it.size > 1 }) {
                        throw IllegalArgumentException("当前设置不允许多条相同商品，请检查商品或修改设置")
                    }
                }
            }
        }
    }

    /**
     * Each kept item appends one record "product ID,gift flag,amount with tax,special
     * flag,tax×discount;" in list order.
     */
    private fun appendItems(details: List<BillItem>) {
        // Items for which InvalidItemFilter returns true (gifts, no quantity, removed) are left out.
        details.asSequence()
            .filterNot(InvalidItemFilter)
            .forEach { billItem ->
                itemsText.append(StringUtils.asString(billItem["商品ID"]))
                itemsText.append(",")
                itemsText.append(if (AppUtils.toBoolean(billItem["赠品"])) "1" else "0")
                itemsText.append(",")
                // Amount is 折后金额 × (1 + 税率 / DIVISOR), with the rate rounded half-up to SCALE
                // places before dividing, then formatted by formatMoney and formatDecimal.
                itemsText.append(
                    StringUtils.formatDecimal(
                        AppUtils.formatMoney(
                            ((AppUtils.toBigDecimal(billItem["折后金额"])).multiply(
                                BigDecimal.ONE.add(
                                    AppUtils.toBigDecimal(billItem["税率"]).setScale(
                                        StringUtils.SCALE,
                                        RoundingMode.HALF_UP
                                    ).divide(
                                        StringUtils.DIVISOR, StringUtils.SCALE, RoundingMode.HALF_UP
                                    )
                                )
                            ))
                        )
                    )
                )
                itemsText.append(",")
                itemsText.append(
                    StringUtils.asString(
                        if (billItem.unit.contains("特价")) "1" else "0"
                    )
                )
                itemsText.append(",")
                itemsText.append(billItem.tax * billItem.discount)
                itemsText.append(";")
            }
    }


    /**
     * Reading request triggers the lazy build, so the first call runs prepare and can throw a
     * validation error.
     */
    override fun toJson(): JSONObject {
        return request.getJsonObject()
    }

    /**
     * On returns every quantity becomes negative, so 3 and -3 both give -3. Int.MIN_VALUE stays
     * unchanged because abs cannot negate it.
     */
    val quantityMapper: Function2<Int, DataSource<*>, Int> =
        { quantity: Int, _: DataSource<*> ->
            /**退货时数量为负，由此拦截再变成负数**/
            if (isReturn) -kotlin.math.abs(quantity) else quantity
        }

    // 不大于零的值转换成 -1
    val nonPositiveMapper: Function2<Int, DataSource<*>, Int> = NonPositiveToMinusOne

    /**
     * 订单请求对象
     */
    val request: JsonRequest
        get() = summary

    /**
     * 构建 JsonRequest 请求对象
     */
    abstract fun createRequest(): JsonRequest

    // 中间计算值
    val itemsText: StringBuilder = StringBuilder()

    /**
     * The Int argument is ignored. The guards read isReturn when invoked, so a return sends ListID
     * -1 and a payment of 0.0. PayType is added only for order types outside 5, 6, 158, 150, 102,
     * 103 and 105.
     */
    val paramsBuilder: Function2<RecordBuilder, Int, Unit> =
        { builder: RecordBuilder, _: Int ->

            builder.addInteger("ListID", ListIdGuard(this))
            builder.addValue(accountId, quantityMapper)
            builder.addInteger("账户ID", quantityMapper)
            builder.addDouble("支付金额", trans = AmountGuard(this))
            builder.addValue(BaseApplication.getUserID())

            if (!intArrayOf(5, 6, 158, 150, 102, 103, 105).contains(orderTypeId)) {
                builder.addObject("PayType")
            }
        }

    /**
     * Like toJson, the first call builds the request, so printing this object can run validation
     * and throw.
     */
    override fun toString(): String {
        return request.toString()
    }


    companion object Factory {
        /**
         * yh outranks the order type, and then only the component flag matters. Exact type IDs are
         * tested before the StringUtils checks. Anything unmatched, including the default type 1
         * unless a StringUtils check accepts it, gets SubmitOrderRequest.
         */
        fun create(postData: Bundle): JsonSerializable {
            val yh = postData.getBoolean("yh", false)
            val orderType =
                postData.getInt(
                    "ordertypeid", 1
                )
            return if (yh) {
                if (postData.getBoolean("component", false)) BillOrderRequest(postData)
                else InspectionSubmitTask(postData)
            } else if (orderType == 1002) {
                OrderRequest(postData)
            } else if (intArrayOf(6, 5).contains(orderType)) {
                OrderSubmitter(postData)
            } else if (intArrayOf(101, 100, 103).contains(orderType)) {
                OrderSubmitForm(postData)
            } else if (intArrayOf(102, 105).contains(orderType)) {
                BillValidator(postData)
            } else if (158 == orderType) {
                OrderSubmitRequest2(postData)
            } else if (159 == orderType) {
                OrderSubmitRequest3(postData)
            } else if (119 == orderType) {
                OrderSubmitRequest(postData)
            } else if (StringUtils.isCheckOrderType(orderType)) {
                OrderCheckForm(postData)
            } else if (StringUtils.isVariantOrderType(orderType)) {
                OrderSubmitVariant(postData)
            } else {
                SubmitOrderRequest(postData)
            }
        }
    }

}
