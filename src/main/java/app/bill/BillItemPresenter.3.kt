package app.bill

import app.api.FormRequestBody
import app.api.LoaderFactory
import app.order.BillSubmitter
import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.BillAmounts
import java.text.ParseException

abstract class BillItemPresenter<P : BaseUpdater, MASTER : BaseContract.Presenter<BillItem, in P?>, DETAIL : BillController<in P?>?> :
    BaseListPresenter<BillItem, P, MASTER, DETAIL>(), BaseUpdater {
    private var defaultNum = 0.0

    override fun requestAmounts(reset: Boolean) {
        if (isAttached) {
            bill.setSubmitFlag(submitter.getSelectedType() === BillSubmitter.SubmitType.BILL_SUBMIT)
            val loader = LoaderFactory.getInstance(activity(), 3)
            loader.requestSqlData(
                sqlId = 57,
                body = FormRequestBody(
                    bill.getOrderTypeId(),
                    if (reset) 1 else 0,
                    bill.getPayCount(),
                    BaseApplication.getUserID()
                )
            )
                .map { response ->
                    saveExtraData(response)
                }
                .flatMap { response -> requestUserData(response) }
                .also { flow ->
                    flow.subscribe(this.activity().getLifecycle(),
                        { response ->
                            applyAccumulatedReceivable(response, reset)
                        },
                        { error ->
                            handleLoadError(error)
                        })
                }
        } else {
            // No request is made while detached.
            onNotAttached()
        }
    }

    override fun onDataChanged(base: OrderInfo, login: Boolean) {
        super.onDataChanged(base, login)
        // Uses the first goods row with a positive Former_Type. If there is none, the bill's value
        // stays unchanged.
        val s = base.getGoodsList().firstOrNull {
            AppUtils.toInt(it.get("Former_Type")) > 0
        }
        if (s != null) {
            bill.setSerialFormerType(AppUtils.toInt(s.get("Former_Type")))
        }
    }

    override fun getListByType(type: Int): MutableList<BillItem?> {
        // Type 0 selects the goods list. Any other value selects the detail list.
        return if (type == 0) bill.getGoodsList() else bill.getDetailList()
    }

    override fun refreshPermissions() {
        super.refreshPermissions()
        // The picker opens only for a bill that has a source, is neither locked nor editable, and
        // has the permission set.
        if (bill.getOrderSourceId() > 0 && !bill.isLocked() && !bill.isEditable()) {
            val flag = permissions["\u5f55\u5165\u5355\u636e\u65f6\uff0c\u6709\u9884\u6536\u9884\u4ed8\u4f59\u989d\u7684\u5f80\u6765\u5355\u4f4d\u9ed8\u8ba4\u9884\u6536\u9884\u4ed8\u8d26\u6237"] as Boolean
            if (flag) {
                showAccountPicker()
            }
        }
        bill.setMessageKey(
            null,
            "\u5141\u8bb8\u5fc5\u987b\u6309\u6210\u4ea4\u91d1\u989d\u6536\u4ed8\u6b3e",
            permissions["\u5141\u8bb8\u5fc5\u987b\u6309\u6210\u4ea4\u91d1\u989d\u6536\u4ed8\u6b3e"]
        )
        // Order type 14 keeps defaultNum. Other types reset it to 0 when the permission is off.
        if (bill.getOrderTypeId() != 14 && !(permissions["\u5141\u8bb8\u4fee\u6539\u6570\u91cf"] as Boolean)) {
            defaultNum = 0.0
        }
    }

    override fun refreshAt(index: Int) {
        clearInternal(getItemsAt(index), index)
    }

    override fun applyDefaultValues(defaultList: List<Map<String, String>>) {
        super.applyDefaultValues(defaultList)
        val defaultCustomer =
            defaultList[if (bill.isStockOrder()) 3 else 2]
        val id = AppUtils.toInt(defaultCustomer["基本信息ID"])
        // A default with the same id as the current source leaves the name and address untouched.
        if (id > 0 && id != bill.getOrderSourceId()) {
            bill.setOrderSourceId(id)
            bill.setSourceName(defaultCustomer["名称"] ?: "")
            bill.getBundle().putString(
                "往来单位地址",
                defaultCustomer["add"]
            )
        }
        // The else branch also runs for an out-stock bill whose primary id is already set. The
        // in-store is filled only while unset.
        if (bill.isOutStock(0) && bill.getPrimaryId() <= 0) {
            val defaultDepot =
                defaultList[4]
            val tein_id = AppUtils.toInt(defaultDepot["基本信息ID"])
            bill.setPrimaryId(tein_id)
            bill.setOutstock(defaultDepot["名称"] ?: "")
            bill.setOutTray(AppUtils.toBoolean(defaultDepot["outTray"]))
        } else if (bill.getSecondaryId() <= 0) {
            val defaultDepot =
                defaultList[5]
            val tein_id = AppUtils.toInt(defaultDepot["基本信息ID"])
            bill.setStoreid(tein_id)
            bill.setStock(defaultDepot["名称"] ?: "")
            bill.setInTray(AppUtils.toBoolean(defaultDepot["inTray"]))
        }
        // Indexes up to 7 are read, so defaultList must hold at least eight entries.
        val defaultBank =
            defaultList[if (bill.isReadOnly()) 6 else 7]
        val bankId = AppUtils.toInt(defaultBank["基本信息ID"])
        // Applied only to a bill with no rows, so rows already entered are never replaced.
        if (bankId > 0 && bill.getItems().isEmpty()) {
            applyDetailFields(defaultBank["名称"] ?: "", bankId, "")
            bill.setStatus(8)
        }
    }

    override fun initListeners() {
        super.initListeners()
        val partnerDelegate =
            bill.getDefaults("partnerid") as ValueDelegate
        partnerDelegate.addAfter(
            "partnerid"
        ) { _: Int?, i: Int ->
            if (i > 0 && !isLoading) {
                // Refreshes every row when the partner changes to a positive id. This is skipped
                // while loading.
                for (row in getItemList().indices) {
                    refreshAt(row)
                }
                if (bill.hasFlag(128)) {
                    reloadPartnerData(true)
                }
            }
        }
        bill.addAfter(
            "preferential"
        ) { _: Any?, d: Any ->
            requestAmountsFlow(0).subscribe(view.lifecycle,
                { t: BillAmounts ->
                    if (AppUtils.toBigDecimal(d).toDouble() > t.taxMoney.toDouble() && !isLoading) {
                        DialogUtils.showMessage(activity(),
                            "\u4f18\u60e0\u91d1\u989d\u5927\u4e8e\u6210\u4ea4\u91d1\u989d")
                    }
                } ,
                { onAmountError(it) })
        }

        val departDelegate =
            bill.getDefaults("departid") as ValueDelegate
        departDelegate.addAfter(
            "departid"
        ) { _: Int?, integer: Int ->
            if (integer > 0 && !bill.isEditableFlag()) {
                // The rows are refreshed only if the user confirms. The bill loading below runs
                // whether or not the dialog is shown.
                showDepartConfirm(-1,
                    { _, _ ->
                        for (row in getItemList().indices) {
                            refreshAt(row)
                        }
                    })
            }
            if (bill.selectedName.isNotEmpty()) {
                loadBills(bill.selectedName, bill)
            }
        }
        val storeDelegate =
            bill.getDefaults("storeid") as ValueDelegate
        storeDelegate.addAfter(
            "storeid"
        ) { _: Int?, i: Int ->
            if (i > 0) {
                // An editable bill switches store directly. Otherwise the user is asked first.
                if (bill.isEditableFlag()) {
                    changeStore(0)
                } else {
                    promptStockDialog(0)
                }
            }
        }
        val depotDelegate =
            bill.getDefaults("outstockid") as ValueDelegate
        depotDelegate.addAfter(
            "outstockid"
        ) { _: Int?, i: Int ->
            if (i > 0 && !isLoading) {
                promptStockDialog(0)
            }
        }
        val vip = bill.addValidator("vipCard") { _: Map<String, String>?, card: Map<String, String> ->
            var result = !card.isEmpty()
            if (result) {
                var state = AppUtils.toInt(card["s_Syb"])

                try {
                    val format = StringUtils.DATE_FORMAT
                    val date = format.parse(card["有效日期"] ?: "")
                    // Expired only when the expiry date is strictly before the order date, so a
                    // card expiring on the order date still counts as valid.
                    val expired = date != null &&
                        date.compareTo(format.parse(bill.getSortOrderDate())) == -1
                    // an expired card is handled like state 4
                    if (expired) {
                        state = 4
                    }
                } catch (e: ParseException) {
                }
                // States not listed here show no message but still fail the check below, because
                // they are not 1.
                when (state) {
                    1 -> {}
                    -3 -> if (bill.getOrderTypeId() != 4) {
                        DialogUtils.showMessage(activity(), "\u6b64\u4f1a\u5458\u5361\u8d85\u51fa\u91d1\u989d\u6d88\u8d39\u9650\u5236")
                    }

                    -2 -> if (bill.getOrderTypeId() != 4) {
                        DialogUtils.showMessage(activity(), "\u6b64\u4f1a\u5458\u5361\u8d85\u51fa\u6b21\u6570\u6d88\u8d39\u9650\u5236")
                    }

                    -1 -> DialogUtils.showMessage(
                        activity(),
                        "\u6b64\u5361\u5df2\u7ecf\u4f5c\u5e9f"
                    )

                    0 -> DialogUtils.showMessage(
                        activity(),
                        "\u6b64\u4e3a\u521d\u59cb\u5316\u5361\u7247\uff0c\u672a\u80fd\u4f7f\u7528"
                    )

                    2 -> DialogUtils.showMessage(
                        activity(),
                        "\u6b64\u5361\u5df2\u7ecf\u505c\u7528"
                    )

                    3 -> DialogUtils.showMessage(
                        activity(),
                        "\u6b64\u5361\u5df2\u7ecf\u6302\u5931"
                    )

                    4 -> DialogUtils.showMessage(
                        activity(),
                        "\u6b64\u4f1a\u5458\u5361\u8fc7\u671f\uff0c\u5237\u5361\u65e0\u6548"
                    )

                    5 -> DialogUtils.showMessage(
                        activity(),
                        "\u6b64\u4f1a\u5458\u5361\u5df2\u5931\u6548"
                    )
                }
                // valid cards, or cards over their limits on order type 4
                result =
                    !(state != 1 && (bill.getOrderTypeId() != 4 || state !in -3 until -1))
            }
            if (!result) {
                bill.setCardNo("")
            }
            // The validator always returns true. A rejected card is signalled only by clearing the
            // card number above.
            true
        }
        vip.addAfter(
            "vipCard"
        ){ _: Map<String, String>?, after: Map<String, String> ->
            setVipLoading(true)
            bill.setCardNo(after["卡号"].toString())
            view.refreshView()
            val from_id = AppUtils.toInt(after["往来单位ID"])
            // The card's partner is applied only when none is chosen yet, and partner data is
            // reloaded only while the status is 0 or below.
            if (bill.getOrderSourceId() <= 0 && from_id > 0) {
                bill.setSourceName(StringUtils.nullToEmpty(after["往来单位名称"]))
                bill.setOrderSourceId(from_id)
                if (bill.getStatus() <= 0) {
                    reloadPartnerData(true)
                }
            }
            // Each delivery field is copied only when its flag bit is set. Missing values become
            // empty strings.
            if (bill.hasFlag(2)) {
                bill.setDeliveryadd(StringUtils.nullToEmpty(after["送货地址|地址"]))
            }
            if (bill.hasFlag(4)) {
                bill.setDeliveryman(StringUtils.nullToEmpty(after["送货地址|联系人"]))
            }
            if (bill.hasFlag(2048)) {
                bill.setDeliveryMobile(StringUtils.nullToEmpty(after["送货地址|手机"]))
            }
            if (bill.hasFlag(4096)) {
                bill.setDeliveryPhone(StringUtils.nullToEmpty(after["送货地址|电话"]))
            }
            val pId = AppUtils.toInt(after["对口联系人ID"])
            if (pId > 0 && bill.getOrderCount() <= 0) {
                bill.setPartnerid(pId)
                bill.setStaff(StringUtils.nullToEmpty(after["对口联系人"]))
                bill.setStaffPhone(StringUtils.nullToEmpty(after["对口联系人联系电话"]))
                bill.setStaffMobile(StringUtils.nullToEmpty(after["对口联系人手机号码"]))
            }
            val cId = AppUtils.toInt(after["对口联系人部门ID"])
            if (cId > 0 && bill.getFallbackId() <= 0) {
                bill.setDepartid(cId)
                bill.setDepart(StringUtils.nullToEmpty(after["对口联系人部门"]))
            }
            // The key prefix depends on the order kind. A stock order reads the keys built from
            // "默认付款账户" plus "ID" and "名称".
            val payer = if (bill.isStockOrder()) "默认付款账户" else "默认收款账户"
            val bankId = AppUtils.toInt(after[payer + "ID"])
            if (bill.hasFlag(8) && bankId > 0) {
                bill.setAccount(after[payer + "名称"] ?: "")
                // All existing rows are cleared so that the list holds exactly the single
                // default-account row added below.
                bill.getItems().removeAll { true }
                val newItem = mapOf(
                    "金额"  to "0",
                    "账户名称" to bill.getAccountName(),
                    "账户编码" to "",
                    "账户ID" to bankId.toString(),
                    "支付金额" to ""
                )
                bill.getItems().add(newItem)
            }
            setVipLoading(false)
        }
    }
}
