package app.bill

import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import unnamed.format

abstract class BillItemPresenter<View : BaseUpdater, Model : BaseContract<BillItem, in View>, SubModel : BillContract<in View>>
    : BaseListPresenter<BillItem, View, Model, SubModel>(), BaseUpdater {

    /**
     * Each key registers its own intercepts (which rewrite a value before it is stored) and
     * after-hooks (which run once it is stored). The super call runs first.
     */
    override fun setMessage(key: String) {
        super.setMessage(key)
        when(key) {
            "costpaymoney" -> {
                val processNumber: (Any?) -> BigDecimal = {v ->
                    var result = AppUtils.toBigDecimal(v)
                    val temp = billData().records().filter {m ->
                        AppUtils.toInt(m["PayType"]) == 2
                    }
                    if(result.scale() > StringUtils.SCALE) {
                        DialogUtils.showToast(context(), "超过金额位数限制")
                        // Too many decimals are reformatted rather than rejected. An out-of-range
                        // value becomes zero.
                        result = result.format().toBigDecimal()
                    } else if(AppUtils.checkDefaultNumberRange(result, context(), true)) {
                        DialogUtils.showToast(context(), "超过金额上限")
                        result = BigDecimal.ZERO
                    }
                    if (temp.isEmpty()) {
                        // With no record of PayType 2, the amount is forced to zero, even after a
                        // scale or range toast has already been shown.
                        result = BigDecimal.ZERO
                    }
                    result
                }
                billData().addIntercept("costpaymoney") {_, v -> processNumber(v)}
                        .addAfter("costpaymoney") { _, v ->
                            val list = billData().records().filter {m ->
                                AppUtils.toInt(m["PayType"]) == 2
                            }
                            // a single cost account takes the whole amount
                            if (list.size == 1) {
                                // Only an unambiguous single PayType 2 record is filled. With two
                                // or more, the amount is not split.
                                list.firstOrNull()?.apply {
                                    this["支付金额"] = AppUtils.formatMoney(v)
                                }
                            }
                        }
            }
            "orderdate" ->
                billData().addAfter(key) { _, v ->
                    try {
                        val selectDate = StringUtils.DATE_FORMAT.parse(v)
                        val orderDate = StringUtils.DATE_FORMAT.parse(billData().billDate())
                        val item = shownItems().getShownItem("arrivedate")
                        // The bill date moves only when the picked date is later. Unparseable
                        // dates are ignored without a message.
                        if (selectDate?.after(orderDate) == true) {
                            DialogUtils.showToast(context(), "单据日期大于" + item?.title
                                    + ",已同步调整" + item?.title)
                            billData().setBillDate(v)
                        }
                    } catch (e: ParseException) {}
                }
            "branchid" -> {
                (billData().register("branchid") as DataDelegate).addAfter(key) { _, v ->
                    if(v == 0 || isBatchMode())
                        // Branch 0 or batch mode leaves each child's filter unchanged. Otherwise
                        // every child is reset to the default filter.
                        return@addAfter
                    childViews().forEachIndexed{ i, _ ->
                        filterBy(i, ItemFilters.defaultFilter())
                    }
                }
            }
            "pointmoney" -> {
                billData().addIntercept(key) { _, v ->
                    var giveMoney = AppUtils.toBigDecimal(v)
                    val useMoney = AppUtils.toBigDecimal(billData().vipCard()["抵现积分"])
                    val useScore = AppUtils.toBigDecimal(billData().vipCard()["抵现金额"])
                    var givePoint = BigDecimal.ZERO
                    // Points per money unit is 抵现积分 / 抵现金额. A non-zero amount is refused when
                    // either field is zero.
                    if(giveMoney.toDouble() != 0.0 && (useMoney.toDouble( )== 0.0 || useScore.toDouble() == 0.0)) {
                        DialogUtils.showToastRes(context(), R.string.pointsRateErr)
                        giveMoney = BigDecimal.ZERO
                    } else if (useMoney.toDouble() != 0.0 && useScore.toDouble() != 0.0 && giveMoney.toDouble() > 0) {
                        // Both fields are non-zero here, so the division is defined. Example: 100
                        // / 1 gives 100, and money 5 gives 500 points. A negative amount skips
                        // this and keeps zero points.
                        val hdbl = AppUtils.toBigDecimal(billData().vipCard()["抵现积分"])
                                .divide(AppUtils.toBigDecimal(billData().vipCard()["抵现金额"]), StringUtils.SCALE, RoundingMode.HALF_UP)
                        givePoint = giveMoney.multiply(hdbl)
                    }
                    val useLimit = AppUtils.toBigDecimal(billData().vipCard()["有效积分"])
                    // For card type 1, points are capped at 有效积分 and the money is recomputed from
                    // the cap. Example: a cap of 300 at 100 points per unit gives 3.
                    if(billData().cardType() == 1 && givePoint > useLimit) {
                        DialogUtils.showToastRes(context(), R.string.covertPointOverLimit)
                        givePoint = if(useLimit > BigDecimal.ZERO) useLimit else BigDecimal.ZERO
                        giveMoney = AppUtils.toBigDecimal(givePoint)
                                .multiply(AppUtils.toBigDecimal(billData().vipCard()["抵现金额"]))
                                .divide(AppUtils.toBigDecimal(billData().vipCard()["抵现积分"]), StringUtils.SCALE, RoundingMode.HALF_UP)
                    }
                    // The derived points are pushed into the linked "pointvalue" field before the
                    // money value is returned.
                    billData().bundle().putString("pointvalue", givePoint.format())
                    billData().addAfterValue("pointvalue", givePoint.format())
                    giveMoney
                }.addAfter(key) { _, _ ->
                    getTotal()
                }
            }
            "pointvalue" -> {
                billData().addIntercept(key) { _, v ->
                    var givePoint = AppUtils.toBigDecimal(v)
                    val useMoney = AppUtils.toBigDecimal(billData().vipCard()["抵现积分"])
                    val useScore = AppUtils.toBigDecimal(billData().vipCard()["抵现金额"])
                    val rateOk = useMoney.toDouble() != 0.0 && useScore.toDouble() != 0.0
                    // The toast appears only for a non-zero entry with a bad rate. Zero, negative
                    // or bad-rate entries all become zero.
                    if (givePoint.toDouble() != 0.0 && !rateOk) {
                        DialogUtils.showToastRes(context(), R.string.pointsRateErr)
                        givePoint = BigDecimal.ZERO
                    } else if(!rateOk || givePoint.toDouble() <= 0.0) {
                        givePoint = BigDecimal.ZERO
                    }
                    val enablePoint = AppUtils.toBigDecimal(billData().vipCard()["有效积分"])
                    if(billData().cardType() == 1 && givePoint > enablePoint) {
                        DialogUtils.showToastRes(context(), R.string.vipPointOverLimit)
                        givePoint = if(enablePoint.toDouble() > 0) enablePoint else BigDecimal.ZERO
                    }
                    givePoint
                }.addAfter(key) { _, v ->
                    val givePoint = AppUtils.toBigDecimal(v)
                    // Money is points × 抵现金额 / 抵现积分. Example: 500 × 1 / 100 gives 5. No positive
                    // points gives an empty string.
                    val giveMoney = if(givePoint.toDouble() > 0) {
                        AppUtils.formatMoney(
                                givePoint.multiply(AppUtils.toBigDecimal(billData().vipCard()["抵现金额"]))
                                        .divide(billData().vipCard()["抵现积分"]?.toBigDecimal(), StringUtils.SCALE, RoundingMode.HALF_UP)
                        )
                    } else ""
                    billData().bundle().putString("pointmoney", String.format(giveMoney))
                    billData().addAfterValue("pointmoney", String.format(giveMoney))
                    getTotal()
                }
            }
            "cardpayvalue" -> {
                billData().addIntercept("cardpayvalue") { _, v ->
                    var cardPayValue = AppUtils.toBigDecimal(v)
                    val limitPayValue = AppUtils.toBigDecimal(billData().vipCard()["储值余额"])
                            .add(AppUtils.toBigDecimal(billData().vipCard()["默认透支额度"]))
                    // The limit is balance plus overdraft, for example 50 + 20 = 70, so an entry
                    // of 100 becomes 70. It applies only to card type 1 with a positive limit.
                    if(billData().cardType() == 1 && limitPayValue.toDouble() > 0.0 && limitPayValue < cardPayValue) {
                        DialogUtils.showToastRes(context(), R.string.overdraftWanning)
                        cardPayValue = limitPayValue
                    }
                    cardPayValue
                }.addAfter("cardpayvalue") { _, _ ->
                    getTotal()
                }
            }
        }
    }
}
