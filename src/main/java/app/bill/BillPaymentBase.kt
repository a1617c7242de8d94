/*
 * Adds money-flow bill behaviour on top of BaseListPresenter. Server defaults fill the partner and
 * account, and line edits and account picks trigger amount recalculation. Those amounts feed the
 * bill's notes and payment amount. Changes pass through billData's hooks: setMessage registers
 * after-listeners and intercepts for "accountList", "paymoney" and "notes", and refresh adds one
 * for "partnerid". Asynchronous results arrive through FlowWarp subscriptions bound to the
 * activity's or a detail's lifecycle, and failures go to onAmountsError.
 */
package app.bill

import android.os.Bundle
import app.util.AppUtils
import app.util.DialogUtils
import app.util.ParcelableList
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BillActivity
import entry.BillAmounts
import flow.Consumers
import flow.FlowWarp
import java.math.BigDecimal
import unnamed.amount

/**
 * S is the source item type and G its line type; P is a contract for G; one master source and any
 * number of detail sources are passed unchanged to BaseListPresenter. The class also implements
 * TypedContract<G> itself.
 */
abstract class BillPaymentBase<S, G : S, P : TypedContract<G>, MASTER : ItemSource2<S, G>, DETAIL : ItemSource<S, G>>(
    activity: BillActivity,
    billData: BillOrder,
    master: MASTER,
    vararg detailList: DETAIL
) : BaseListPresenter<G, P, MASTER, DETAIL>(activity, billData, master, *detailList), TypedContract<G> {
    /**
     * Money-flow bills take no item queries, so any call throws NotImplementedError instead of
     * returning a flow.
     */
    override fun queryItems(reChooseList: List<BillItem>): FlowWarp<List<BillItem>> {
        throw NotImplementedError("钱流单据不支持该操作")
    }

    override fun loadBillDefaults() {
        super.loadBillDefaults()
        // Runs after the base defaults, so the hint replaces whatever notes they set; a null hint
        // leaves notes empty rather than null.
        billData.notes = billData.getHint() ?: ""
    }

    override fun onDefaultsLoaded(defaultList: List<Map<String, String>>) {
        super.onDefaultsLoaded(defaultList)
        // Indexes 2 and 6 are read directly, so defaultList must hold at least seven maps.
        defaultList[2].let {
            val partnerId = AppUtils.toInt(it["基本信息ID"])
            // The partner is taken only when the id is positive, differs from billData.width and
            // the order type isn't 102; for example id "12" with width 12 leaves the partner
            // unchanged.
            if (partnerId > 0 && partnerId != billData.width && billData.orderTypeId != 102) {
                billData.partnerid = partnerId
                billData.partner = it["名称"] ?: ""
                billData.bundle.putString("往来单位地址",it["add"])
            }
        }
        defaultList[6].let {
            val accountId = AppUtils.toInt(it["基本信息ID"])
            // An account default applies only to a bill with no rows, of order type 103, 102 or
            // 105, and with an id other than 56 or 57; it then becomes the bill's single account
            // entry.
            if (accountId > 0 && !intArrayOf(56, 57).contains(accountId) && billData.rows.isEmpty() && intArrayOf(103, 102, 105).contains(
                    billData.orderTypeId
                )
            ) {
                billData.accountList = listOf(
                    mapOf(
                        "账户ID" to "$accountId",
                        "账户名称" to (it["名称"] ?: "")
                    )
                )
                billData.account = it["名称"] ?: ""
                billData.accountid = accountId
                billData.setStatus(8)
            }
        }
    }

    override fun refresh() {
        super.refresh()
        // The hook gets the old and new partner ids; a positive new id prompts the partner's
        // settlement only while typeCode isn't positive and no partner pick is pending.
        billData.defaults("partnerid").addAfter("partnerid") { oldId: Int?, newId: Int ->
            if (newId > 0 && billData.typeCode <= 0 && !isPendingSelection()) {
                promptPartner(true)
            }
        }
    }

    fun refreshAmounts() {
        amountsAt(0).subscribe(activity.lifecycle, { amounts: BillAmounts ->
            val first = billData.details.firstOrNull { AppUtils.toInt(it["ListID"]) >= 0 }
            //开启“录入单据时单据自动生成摘要”时按单据类型生成摘要
            if (first != null && AppUtils.toBoolean(settings["录入单据时单据自动生成摘要"])) {
                // Each of the order types 100, 101, 102, 103 and 105 has its own template. The
                // total shows as "***" when amounts are hidden, and "等" is added when there is
                // more than one line. Other types leave notes as they were.
                when (billData.orderTypeId) {
                    100 -> {
                        billData.notes = "App提交单据:付款单:【${first["名称"]}】${if (billData.details.size > 1) "等" else ""}付给:[${billData.suffix}]${if (isAmountVisible()) amount(amounts.totalMoney) else "***"}元:${billData.name}"
                    }
                    102 -> {
                        billData.notes = "App提交单据:现金费用单:费用:【${if (isAmountVisible()) amount(amounts.totalMoney) else "***"}】元:${billData.name}"
                    }
                    103 -> {
                        billData.notes = "App提交单据:一般费用单:【${first["名称"]}】${if (billData.details.size > 1) "等" else ""}付给:[${billData.suffix}]${if (isAmountVisible()) amount(amounts.totalMoney) else "***"}元:${billData.name}"
                    }
                    101 -> billData.notes = "App提交单据:收款单:【${first["名称"]}】${if (billData.details.size > 1) "等" else ""}收到:[${billData.suffix}]${if (isAmountVisible()) amount(amounts.totalMoney) else "***"}元:${billData.name}"
                    105 -> {
                        billData.notes = "App提交单据:转款单:从【${billData.code}】转款到:【${first["名称"]}】${if (billData.details.size > 1) "等" else ""}${if (isAmountVisible()) amount(amounts.totalMoney) else "***"}元:${billData.name}"
                    }
                }
            }else{
                // Reached when no detail qualifies or auto-summary is off, so the short prefix is
                // written only when the setting is on, otherwise notes become empty.
                billData.notes = if(AppUtils.toBoolean(settings.get("录入单据时单据自动生成摘要"))) "App提交单据" else ""
            }
        }, { onAmountsError(it) })
    }

    override fun updateItem(item: MapExprNode?, position: Int) {
        super.updateItem(item, position)
        // The line's own amounts go to that line's view, bound to its lifecycle; bill-wide totals
        // and notes are then refreshed.
        amountsAt(position).subscribe(details[position].lifecycle, {
            details[position].showAmounts(it)
        }, { onAmountsError(it) })
        refreshAmounts()
    }

    override fun handleResult(
        pos: Int, resultCode: Int, position: Int, extraData: Bundle
    ): Boolean {
        // Code 75 carries account picks and is reported as handled even when no list arrived;
        // other codes go to the base class.
        return if (resultCode == 75) {
            val accounts = extraData.getParcelable<ParcelableList<MutableMap<String, String>>>("accounts")
            if (!StringUtils.isNull(accounts)) {
                // A negative position hands the result to the base handler, which then sees code
                // 75 too.
                if (position < 0) {
                    super.handleResult(pos, resultCode, position, extraData)
                } else {
                    //把选中的账户转换为单据明细行
                    val items = accounts!!.list.map {
                        it["数量"] = "1"
                        it["折扣"] = "100"
                        it["商品ID"] = it["账户ID"] ?: "0"
                        it["商品编码"] = it["账户编码"] ?: ""
                        it["成本价"] = it["金额"] ?: ""
                        it["成本金额"] = extraData.getString("金额", "")
                        it -= "金额"
                        it["名称"] = it["账户名称"] ?: ""
                        BillItem(it as MutableMap<String, Any>).apply {
                            sql = dataHolder
                            this.pos = position
                            // recalculate runs before the line is saved, so updateGoodsItem stores
                            // computed values under the position as key; success is ignored and
                            // only errors are reported.
                            recalculate(activity, 10000.0, billData, settings)
                            dataHolder.updateGoodsItem(this, "$position").subscribe(activity.lifecycle,
                                Consumers.emptyConsume(), { onAmountsError(it) })
                        }
                    }
                    // New lines go to the front of details, which is why detail view 0 shows
                    // loading and then updateItem(null, 0) refreshes it.
                    billData.details.addAll(0, items)
                    details[0].showLoading()
                    updateItem(null, 0)
                }
            }
            true
        } else {
            super.handleResult(pos, resultCode, position, extraData)
        }
    }

    override fun bindData(data: OrderInfo) {
        super.bindData(data)
        if (selectedAt(0).isNotEmpty()) {
            billData.observeLifecycle(activity.lifecycle)
        }
        updateItem(null, 0)
    }

    override fun getTotal(): FlowWarp<BigDecimal> {
        // Rows with "PayType" 0 are the candidates for an automatic payment amount.
        val list = billData.rows.filter { AppUtils.toInt(it["PayType"]) == 0 }
        //仅有一个 PayType 为 0 的账户时，按税额扣除已付、费用、优惠后回写支付金额
        if (isEditable() && billData.hasFlag(64) && list.size == 1) {
            // Negative tax money is clamped to 0, then paid, cost and discount are subtracted. For
            // example, tax 100, paid 20, cost 5 and discount 5 give 70, which is written to the
            // row's "支付金额" and to paymoney; a result at or below 0 writes 0. The emitted total is
            // the clamped tax, not the payment.
            return amountsAt(0).map { amounts: BillAmounts ->
                if (amounts.taxMoney < BigDecimal.ZERO) BigDecimal.ZERO else amounts.taxMoney
            }.map { tax ->
                val pay =
                    tax.subtract(billData.paid).subtract(billData.cost).subtract(billData.discount)
                val value = if (pay > BigDecimal.ZERO) amount(pay).toBigDecimal() else BigDecimal.ZERO
                list.first().put("支付金额", amount(value))
                billData.paymoney = value
                tax
            }
        }
        // If the bill isn't editable, lacks flag 64, or has no single such row, the total is 0 and
        // the payment is left alone.
        return FlowWarp.just(BigDecimal.ZERO)
    }

    override fun setMessage(key: String) {
        super.setMessage(key)
        when (key) {
            "accountList" -> billData.addAfter("accountList") { _: List<Map<String, String>>?, _: List<Map<String, String>> ->
                refreshAmounts()
            }
            "paymoney" -> {
                //当支付金额改变时重新计算金额
                billData.addAfter("paymoney") { _: Any?, _: Any ->
                    refreshAmounts()
                }
                // The intercept returns the value actually stored. Too many decimals are rounded
                // through amount(), a value failing checkDefaultNumberRange becomes 0, and
                // anything else passes unchanged; a message is shown in the first two cases.
                billData.addIntercept("paymoney") { _: Any?, i: Any? ->
                    val pay = AppUtils.toBigDecimal(i)
                    //校验超过金额位数限制
                    val number = if (pay.scale() > StringUtils.moneyScale) {
                        DialogUtils.showMessage(activity, "超过金额位数限制")
                        amount(pay).toBigDecimal()
                    } else if (AppUtils.checkDefaultNumberRange(
                            pay, activity, true
                        )
                    ) {
                        DialogUtils.showMessage(activity, "超过金额上限")
                        BigDecimal.ZERO
                    } else {
                        pay
                    }
                    //转账单支付金额要等于合计金额
                    if (billData.orderTypeId == 105) {
                        // For order type 105 the comparison with the total runs asynchronously and
                        // only warns; it never changes the stored value.
                        amountsAt(0).subscribe(activity.lifecycle, {
                            if (AppUtils.toBigDecimal(pay).toDouble() != it.totalMoney.toDouble()) {
                                DialogUtils.showMessage(activity, "付款金额不等于合计金额")
                            }
                        }, { onAmountsError(it) })
                    }
                    number
                }
            }
            "notes" -> billData.addIntercept(key) { _: String, value: String ->
                if (isAmountVisible()) value else Regex("(.|\\r|\\n)").replace(value, "*")
            }
        }
    }

    // ---- The steps its subclasses (BillPresenter2, BillListAdapter) override, and their helpers ----
    /** Whether the bill's screen is still there to show results. */
    protected val isBillLoaded: Boolean
        get() = activity.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED)
    /**
     * Same check as isBillLoaded: the activity's lifecycle is at least CREATED.
     */
    protected val isBillValid: Boolean get() = isBillLoaded
    /**
     * These getters read the inherited submitter and capture on each access.
     */
    protected val billSubmitter get() = submitter
    protected val apiProvider get() = capture

    /**
     * Editability follows the master source; getTotal relies on it to decide whether to write the
     * payment amount.
     */
    fun isEditable(): Boolean = master.isEditable()

    /** A partner pick is still being answered. */
    protected fun isPendingSelection(): Boolean = isDialogShowing

    /** The new partner's balances and settlement terms into the bill. */
    protected fun promptPartner(settle: Boolean) = updatePrePay(settle)

    /** Loads the bill's server values (query 57) when the screen is there. */
    open fun refreshBill(force: Boolean) {
        // With the screen present, submit is set when the selected type is BILL_SUBMIT, then query
        // 57 runs with force as reset and amounts refreshed afterwards. Without it, the lists just
        // stop loading.
        if (isBillLoaded) {
            billData.submit = submitter.getSelectedType() === app.order.BillSubmitter.SubmitType.BILL_SUBMIT
            loadBill(force, true)
        } else {
            loadData()
        }
    }

    open fun onRefreshRequested(scrollToEnd: Boolean) = refreshBill(scrollToEnd)

    protected fun refreshData(reset: Boolean, refresh: Boolean) = loadBill(reset, refresh)

    protected fun clearItems() = loadData()

    /** Query 57: its values go into the bill's bundle, then the amounts are shown again. */
    protected fun loadBill(reset: Boolean, refresh: Boolean) {
        // The body carries the order type, 1 or 0 for reset, payCount and the current user id.
        // Only the first response row is copied, and an empty response copies nothing.
        capture.requestSqlData(
            sqlId = 57,
            body = app.api.FormRequestBody(
                billData.orderTypeId, if (reset) 1 else 0, billData.payCount,
                com.fensatra.t1fxzyb.activity.BaseApplication.getUserID()
            )
        ).subscribe(activity.lifecycle, { response ->
            for ((key, value) in response.toMapList().firstOrNull() ?: emptyMap()) {
                billData.bundle.putString(key, value)
            }
            if (refresh) refreshAmounts()
        }, { onAmountsError(it) })
    }

    /** Without the screen nothing is loaded: the lists leave their waiting state. */
    protected fun loadData() = setLoading(false)

    /**
     * The cast is unchecked: getItems' list is returned as is, typed as G.
     */
    open fun getItemsForTab(tab: Int): MutableList<G> = getItems(tab) as MutableList<G>

    /** A line removed from list [list] (BasePresenter.removeItem). */
    override fun removeItem(item: G, index: Int): Boolean {
        // Removal goes through the open toggleGoods and onItemToggled, so an override can change
        // it; true is returned whatever the base removal does.
        toggleGoods(index, item)
        return true
    }

    open fun toggleGoods(list: Int, g: G) = onItemToggled(list, g)

    open fun onItemToggled(tab: Int, g: G) {
        // The base removeItem takes the item first and the list index second, the reverse of
        // toggleGoods.
        super.removeItem(g, tab)
    }
}
