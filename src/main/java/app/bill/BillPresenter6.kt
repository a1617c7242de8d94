/*
 * Drives a purchase or sales bill screen and adds four features to the shared item presenter. It
 * spreads a freight-and-tax total across goods lines. It prints the bill over Bluetooth. It clears
 * linked-order data when the trading partner changes. It writes the price source into a configured
 * remark column. refresh() feeds each spread: it loads a BillAmounts on the activity lifecycle and
 * hands it to distributeAmount. requestAmounts() routes draft bills to printBill() when barcode
 * printing is on. printBill() may loop back through onBluetoothEnabled until Bluetooth is on and a
 * printer address is stored.
 */
package app.bill

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import app.order.BillSubmitter.SubmitType
import app.report.SearchFragment
import app.util.AppUtils
import app.util.BundleHolder
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.PrefsHelper
import com.fensatra.t1fxzyb.activity.BillActivity
import com.fensatra.t1fxzyb.activity.BluetoothMain
import entry.BillAmounts
import flow.FlowWarp
import print.BluetoothPrintTask
import unnamed.DecimalFormatter
import java.math.BigDecimal

/**
 * 进货/销售单据Presenter
 */
class BillPresenter6(
    activity: BillActivity,
    billData: Bill,
    masterView: GoodsLineContract,
    goodsList: BillFormContract
) : BillItemPresenter<BillUpdater, GoodsLineContract, BillFormContract>(activity, billData, masterView, goodsList), BillUpdater {

    /**
     * 构造函数
     * @param masterView 主行UI
     * @param goodsList 明细列表UI
     */
    init {
        // Both views call back into this presenter, so it must be registered with each before
        // either view raises an event.
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    /**
     * 分摊运费及税金
     * @param isCombined 是否合并分摊
     * @param presenter 当前presenter
     * @param totalAmount 分摊总金额
     * @param isBackward 是否反向分摊
     * @param additionalAmounts 金额数据
     */
    private fun distributeAmount(
        isCombined: Boolean,
        presenter: BillPresenter6,
        totalAmount: Double,
        isBackward: Boolean,
        additionalAmounts: BillAmounts
    ) {
        // 总数为零时不分摊
        if (additionalAmounts.number.signum() == 0)
            return
        // The else branch is totalDisMoney plus gitsMoney, because the .add on the next line
        // chains onto totalDisMoney only. The combined branch uses number alone.
        val additionalTotal =
            if (isCombined) additionalAmounts.number else additionalAmounts.totalDisMoney
                .add(additionalAmounts.gitsMoney)
        val isZeroOnGift = presenter.getPermissions()["选赠品时将单价和金额清零"] as Boolean
        // The predicate reduces to (isZeroOnGift && isAutoAssigned) || billType == 1. Matching
        // lines go to first and get no share. All other lines go to second and share the total.
        val itemsByCondition = presenter.getListByType(0).partition { item ->
            !((!isZeroOnGift || !item.isAutoAssigned) && item.billType != 1)
        }
        // amountRemaining: 已分摊合计
        // amountDenominator: 分摊分母
        var amountRemaining = 0.0
        var amountDenominator: Double
        // Each excluded line's weight is taken out of the denominator, so the remaining lines
        // split the whole total among themselves. In combined mode the weight is tax × discount
        // and the excluded line's stored shares are zeroed. Otherwise the weight is
        // discountedAmount.
        if (isCombined) {
            amountDenominator = additionalTotal.toDouble()
            itemsByCondition.first.forEach {
                it.freightTax = 0.0 // first: 运费税金 may not exceed 应计成本费用
                it.payableCost = 0.0
                amountDenominator -= it.tax * it.discount
            }
        } else {
            amountDenominator = additionalTotal.toDouble()
            itemsByCondition.first.forEach { amountDenominator -= (it.discountedAmount) }
        }
        // 分母为0，不分摊
        if (amountDenominator == 0.0)
            // Returning here keeps the division below from ever running with a zero denominator.
            return
        // Each line's share is its weight times this rate. With a total of 30 and a denominator of
        // 300, the rate is 0.1, so a line with discountedAmount 120 gets 12.
        val perAmount = totalAmount / amountDenominator
        var skipRound = false
        itemsByCondition.second.forEach { item ->
            var distAmount = DecimalFormatter.format(
                    if (isCombined) item.tax * perAmount * item.discount else item.discountedAmount * perAmount, 0, 1, null
                ).toDouble()
            // A backward share may not fall below the line's freightTax. A forward share may not
            // exceed its payableCost. A rejected line keeps its old value and adds nothing to
            // amountRemaining.
            if ((isBackward && distAmount < item.freightTax) ||
                    (!isBackward && distAmount > item.payableCost)) {
                DialogUtils.showMessage(presenter.getActivity(), "${item.name}分摊后运费税金大于应计成本费用,请检查商品录入信息或手动录入")
                skipRound = true
            } else {
                if (isBackward) {
                    item.payableCost = distAmount
                    amountRemaining += item.payableCost
                } else {
                    item.freightTax = distAmount
                    amountRemaining += item.freightTax
                }
            }
        }
        // 不四舍五入的误差加到最后一个商品里
        val lastItem = itemsByCondition.second.lastOrNull() ?: return
        if (isBackward) {
            lastItem.payableCost = lastItem.payableCost + (totalAmount - amountRemaining)
        } else {
            lastItem.freightTax = lastItem.freightTax + (totalAmount - amountRemaining)
        }
        // Set only when a line was rejected; the item view is then refreshed with no item at
        // position 0.
        if (skipRound) {
            presenter.updateItem(null, 0)
        }
        // The footer's 成本合计金额 follows the shares.
        presenter.storeSpreadLines()
    }

    /**
     * 以采购数量构造计算对象
     * @param presenter 当前presenter
     * @param rawData 明细数据
     * @return 计算对象
     */
    private fun buildAmounts(
        presenter: BillPresenter6,
        rawData: MutableList<BillItem>
    ): BillAmounts {
        // Sums tax × discount over the type-0 lines; rawData is not read.
        var countNumber = 0.0
        presenter.getListByType(0).forEach {
            countNumber += (it.tax) * (it.discount)
        }
        // Building from the string keeps the decimal digits the double prints, not its exact
        // binary value.
        return BillAmounts(
            BigDecimal(countNumber.toString())
        )
    }

    /**
     * 单据打印,无打印机时弹出打印机选择框
     */
    private fun printBill() {
        // The branches are tried in order: Bluetooth is checked first, then the saved default
        // printer address, and only then does printing start.
        val bluetoothManager = getActivity().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bluetoothAdapter = bluetoothManager?.adapter
        val printer = PrefsHelper.getUserValue(getActivity(), "default_print", "")
        when {
            // Covers both a device without Bluetooth (no manager or adapter) and an adapter that
            // is switched off. The enable request is started from the tab-0 fragment so its result
            // comes back to onBluetoothEnabled.
            bluetoothAdapter == null || !bluetoothAdapter.isEnabled -> {
                // If Bluetooth is not on, request that it be enabled.
                val enableBTIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                (getTabView(0) as SearchFragment).startActivityWithCallback(enableBTIntent) {
                    onBluetoothEnabled(this, it)
                }
            }
            // 未设置有效的默认打印机时进入打印机选择
            printer.isNullOrEmpty() || !BluetoothAdapter.checkBluetoothAddress(printer) -> {
                // Reached when no default printer is saved or the saved value is not a valid
                // Bluetooth address.
                val serverIntent = Intent(getActivity(), BluetoothMain::class.java)
                val bundle = bill.bundle
                bundle.putBoolean("barcode", true)
                // The bill bundle, flagged with barcode=true, is parked in BundleHolder for the
                // printer-selection screen, which is started with request code 8.
                BundleHolder.bundle = bundle
                (getTabView(0) as SearchFragment).startActivityForCode(serverIntent, 8)
            }
            else -> BluetoothPrintTask(getActivity(), printer)
                    .print(getActivity(), bill.bundle)
                    .subscribe(
                getActivity().lifecycle,
                {
                    // The subscription is tied to the activity lifecycle. Either callback ends by
                    // hiding the loading indicator.
                    onPrintFinished(this, it)
                },
                {
                    onPrintError(this, it)
                }
            )
        }
    }

    /**
     * 蓝牙开启回调
     */
    private fun onBluetoothEnabled(presenter: BillPresenter6, result: ActivityResult) {
        when {
            // Calling printBill again re-runs the checks, so a missing printer still leads on to
            // printer selection. Result codes other than OK and CANCELED do nothing, and the
            // loading indicator stays up.
            result.resultCode == Activity.RESULT_OK -> {
                // Bluetooth is now enabled, so set up the print service
                presenter.printBill()
            }
            // User did not enable Bluetooth or an error occurred
            result.resultCode == Activity.RESULT_CANCELED -> {
                DialogUtils.showMessage(presenter.getActivity(), "打印失败,请重新编辑打印")
                presenter.hideLoading()
            }
        }
    }

    /**
     * 打印完成回调
     */
    private fun onPrintFinished(presenter: BillPresenter6, result: Pair<Boolean, String>) {
        DialogUtils.showMessage(presenter.getActivity(), result.second)
        // The task's own message is always shown first. On failure a second, generic failure
        // message follows.
        if (result.first)
            presenter.hideLoading()
        else {
            DialogUtils.showMessage(presenter.getActivity(), "打印失败,请重新编辑打印")
            presenter.hideLoading()
        }
    }

    /**
     * 打印错误回调
     */
    private fun onPrintError(presenter: BillPresenter6, error: Throwable?) {
        DialogUtils.showMessage(presenter.getActivity(), "打印失败${error?.message},请重新编辑打印")
        presenter.hideLoading()
    }

    /**
     * 计算明细商品运费税金
     */
    override fun refresh(totalAmount: Double, isBackward: Boolean, isCombined: Boolean) {
        // Spreads are keyed by direction. Whatever put hands back for the same key is cancelled
        // when non-null. Combined mode builds the amounts from the current type-0 lines; otherwise
        // they come from amountsAt(0).
        spreads.put(isBackward, (if (isCombined)
            FlowWarp.just(getListByType(0)).map { buildAmounts(this, it) }
        else amountsAt(0)).subscribe(
            getActivity().lifecycle,
            { distributeAmount(isCombined, this, totalAmount, isBackward, it) },
            { onAmountsError(it) }
        ))?.cancel()
    }

    /**
     * 草稿单据且开启条码打印时先打印,否则交由父类处理
     */
    override fun requestAmounts(defer: Boolean) {
        // Only a draft with the book-level barcode option on prints here; super.requestAmounts is
        // then skipped.
        if (submitter.getSubmitType() == SubmitType.DRAFT &&
            PrefsHelper.getBookValue(getActivity(), 0, "barcode", false) == true) {
            printBill()
        } else super.requestAmounts(defer)
    }

    /**
     * 注册单据字段变化监听
     */
    override fun refresh() {
        super.refresh()
        // A value of zero or below leaves the bill untouched.
        bill.addAfter("partnerid") { _: Int?, newValue: Int ->
            // partnerid变化时
            if (newValue > 0) {
                // Lines with quantity ≥ 0 and volume > 0 count as carrying linked-order data.
                // Those four detail fields are passed to applyDetailFields and the cost payments
                // are cleared before delivery info reloads.
                if (bill.details.any { it.quantity >= 0 && it.volume > 0 }) {
                    applyDetailFields(0, arrayOf("List_ID", "Bill_ID", "源单据编号", "Former_Type"))
                    clearCostPayments()
                }
                loadDeliveryInfo()
            }
        }
        // Both the bill date and, once registered in setMessage, the order date feed
        // refreshDayOfBill.
        bill.addAfter("dayOfBill") { _: Any?, _: Any? ->
            // dayOfBill变化时
            refreshDayOfBill()
        }
    }

    /**
     * 执行保存操作
     * @param sub 明细列表
     * @param back 为true时不写入备注
     */
    override fun saveBill(sub: List<BillItem>, fallback: Boolean, back: Boolean) {
        super.saveBill(sub, fallback, back)
        // The remark column number comes from a sync-table setting keyed by the bill's order type.
        // Values of 0 or below turn the feature off.
        val beizhu = AppUtils.toInteger(ConfigLoader.getSyncTables()["将进货单、销售单的价格提取来源存入到" + bill.orderTypeId])
        // Runs after super.saveBill, so every submitted line gets the fixed price-source note
        // unless back is true.
        if (beizhu > 0 && !back) {
            sub.forEach {
                it.put("备注$beizhu", "调原单价格")
            }
        }
    }

    /**
     * 删除明细商品行
     * @param currentIndex 当前所选位置
     * @param item 选中的明细行
     */
    override fun removeGoods(currentIndex: Int, item: BillItem) {
        super.removeGoods(currentIndex, item)
        clearCostPayments()
    }

    /**
     * 填写成本价时将取价类型记入配置的备注列
     */
    override fun fillCostPrice(item:BillItem, resultItem: MutableMap<String, String>, currentIndex: Int) {
        // 备注列序号由系统设置决定
        val beizhu = AppUtils.toInteger(ConfigLoader.getSyncTables()["将进货单、销售单的价格提取来源存入到" + bill.orderTypeId])
        // The note is written before super.fillCostPrice runs. A missing 取价类型 is stored as an
        // empty string.
        if (beizhu > 0)
            item.put("备注$beizhu", resultItem["取价类型"] ?: "")
        super.fillCostPrice(item, resultItem, currentIndex)
    }

    /**
     * 处理选择行为
     * @param requestCode 请求代码
     * @param resultCode 结果代码
     * @param extraData 附加数据
     */
    override fun handleResult(
        requestCode: Int,
        resultCode: Int,
        currentIndex: Int,
        extraData: Bundle
    ): Boolean {
        // Only result code 1, the trading-partner pick, is handled here; every other code returns
        // super's answer.
        when (resultCode) {
            // 往来单位选择结果处理
            1 -> {
                // 往来单位ID
                val id = AppUtils.toInt(extraData.getString("往来单位ID"))
                // The new partner id is compared with bill.width. A change on request 0 with
                // linked-order lines needs confirmation first.
                if (requestCode == 0 && id != bill.width) {
                    // 往来单位发生改变，提示用户是否清除调单信息
                    if (bill.details.any{it.quantity >= 0 && it.volume > 0}) {
                        // Unlike the partnerid listener, this path leaves Former_Type alone.
                        // super.handleResult runs only after the user confirms.
                        DialogUtils.showConfirm(getActivity(), "往来单位发生改变，是否清除调单信息并更改?") { _, _ ->
                            applyDetailFields(0, arrayOf("List_ID", "Bill_ID", "源单据编号"))
                            clearCostPayments()
                            super.handleResult(requestCode, resultCode, currentIndex, extraData)
                        }
                        // Returns at once as handled; the dialog finishes the work later.
                        return true
                    }
                }
                super.handleResult(requestCode, resultCode, currentIndex, extraData)
                // The settlement unit is overwritten when bill.count ≤ 0 or item flag 256 is set.
                if (requestCode == 0 && (bill.count <= 0 || bill.isItemSelected(256))) {
                    // 往来单位选择后更新结算单位
                    bill.costsettleid = AppUtils.toInt(extraData.getString("结算单位ID"))
                    bill.costsettle = extraData.getString("结算单位名称", "")
                }
            }
            else -> return super.handleResult(requestCode, resultCode, currentIndex, extraData)
        }
        return true
    }

    /**
     * 条码处理
     */
    override fun searchQRCode(code: String, requestCode: Int, dismiss: Runnable?) {
        // This setting blocks every scanned-code lookup on this bill.
        if (getPermissions()["必须使用订单进货"] as Boolean) {
            DialogUtils.showMessage(getActivity(), "系统设置为" + "必须使用订单进货")
            return
        }
        super.searchQRCode(code, requestCode, dismiss)
    }

    /**
     * 消息通知回调,orderdate时注册其变化监听
     */
    override fun setMessage(message: String) {
        super.setMessage(message)
        // The orderdate listener is registered only when this message arrives.
        if (message == "orderdate") {
            bill.addAfter("orderdate") { _: Any?, _: Any? ->
                refreshDayOfBill()
            }
        }
    }
}
