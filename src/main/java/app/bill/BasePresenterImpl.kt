/*
 * Holds one bill being entered and keeps its header fields, its two item lists and a SQL-backed
 * cache in step with a master view and one or more detail views. The first onDataUpdated call
 * wires list listeners and starts loading permissions, personal settings and crash-recovery data.
 * When the merged permissions arrive, initPermissionAction lets every view render; later
 * onDataUpdated calls only repeat that step. Picks made on other screens come back through
 * onResultFromActivity, keyed by request code, and overwrite header fields only where the bill's
 * auto-filled marks allow it. Storing locally, submitting, printing and sharing all read the
 * permission map, so they rely on loadPermissions having filled it first.
 */
package app.bill

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.coroutineScope
import billcore.BillStatus
import app.order.BillSubmitter
import app.order.BundleBinder
import app.order.LabeledNode
import app.order.OrderSummary
import app.order.SqlCacheDataBaseHelper
import app.order.compareTo
import app.order.getOrDef as getOrDefaultValue
import app.order.hasFlags as hasFlag
import billcore.listCallback
import app.order.createSearchCallback as listCallbackWithError
import app.order.putAllString as putMap
import app.order.remove as removeKeys
import app.order.toBigDecimal as toBigDecimalValue
import app.order.toCalendar
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BillActivity
import com.fensatra.t1fxzyb.activity.BluetoothMain
import entry.BillAmounts
import flow.Consumer
import flow.FlowWarp
import flow.emptyConsume
import fragments.BillListFragment
import fragments.DelegatesFragment
import fragments.OrderManageFragment
import fragments.ShareDialogFragment
import fragments.SpecialBillListFragment
import fragments.StocktakingListFragment
import java.io.File
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import net.ApiFactory
import app.api.FormRequestBody
import print.PrinterFactory
import request.ApiCapture
import unnamed.toDecimalString
import unnamed.toMoneyString
import utils.AppGlobals
import app.util.AppUtils
import utils.ListParcel
import utils.Misc
import app.util.ConfigLoader as PermissionListUtil
import utils.getPersonalBillSpValue
import utils.getPrivateSpValue

/**
 * Tab 0 in getTabView is the master, and detail n is tab n+1. The item indexes used by getItems,
 * loadAmounts and onItemChanged count details from 0. In the cache, "0" names billData.items and
 * "1" names billData.selected, as written by fromDataSet.
 */
abstract class BasePresenterImpl<G, P, MASTER : BaseContract<*, *>, DETAIL : BillView3<*, *>>(
    @get:JvmName("activityProperty") protected val activity: BillActivity,
    val billData: BillOrder,
    val master: MASTER,
    vararg val detailList: DETAIL
) : BasePresenter<G> {

    /**
     * True while fromDataSet or a partner pick copies many fields at once. The orderdate listener
     * bound in bindField checks it, so those bulk writes do not trigger refreshOrderNo.
     */
    protected var dataUpdating = false

    /**
     * Read per order type from personal settings by loadPersonalSettings, with false as the
     * default. Only subclasses read it.
     */
    protected var insertEnd = false
        private set

    private var draftLoaded = false

    protected var submitting = false

    /**
     * Set once the account list request in onCashChanged succeeds and reset when it fails. While
     * it is false, each cash change sends the request again.
     */
    private var cashAccountLoaded = false

    /**
     * Decided in initPermissionAction. It is true unless an edited draft falls under a permission
     * that turns automatic recalculation off.
     */
    protected var autoRecalculatePay = false
        private set

    private var viewCost = false

    /**
     * Copied from the 查看金额权限 entry of the ordergoods permissions as soon as that source emits,
     * before the other sources are merged.
     */
    protected var viewAmount = false
        private set

    /**
     * Defaults to true and is then replaced by the personal setting for this order type.
     */
    protected var mergeGoods = true
        private set

    /**
     * Shared failure handler for cache writes such as updateGoodsList and updateGoodsItem. It
     * shows the throwable on the activity.
     */
    protected val errorCallback: Consumer<Throwable> = Consumer { AppUtils.showError(activity, it) }

    /**
     * Built on first use around the activity. Besides the base behaviour, it adds one menu entry
     * of type DRAFT labelled 保存草稿.
     */
    protected val billStatus: BillStatus by lazy {
        object : BillStatus(activity) {
            // A completed submit opens the bill list; with a print choice the bill prints first and
            // the list opens on the print's result (onResultFromActivity, flag 8).
            override fun finishWithMessage(succ: Boolean, mess: String, completed: Boolean, bill: Bill?) {
                // Failed or unfinished submits keep the base handling. Only a completed success
                // shows the message and takes one of the paths below.
                if (!succ || !completed) return super.finishWithMessage(succ, mess, completed, bill)
                AppUtils.showMessage(activity, mess)
                // Both print modes pass isSubmit = true, so printBillData ends in submitBill
                // however printing goes. SUBMIT_PRINT prints the bill as posted and DRAFT_PRINT as
                // unposted.
                when (mode) {
                    BillSubmitter.SubmitType.SUBMIT_PRINT -> printBillData(true, true)
                    BillSubmitter.SubmitType.DRAFT_PRINT -> printBillData(false, true)
                    else -> submitBill()
                }
            }
        }.apply {
            addMenu(LabeledNode(BillSubmitter.SubmitType.DRAFT, "保存草稿"))
        }
    }

    /**
     * Starts empty, and onDataUpdated uses that emptiness to recognise its first call. Many
     * lookups below cast entries straight to Boolean, so they rely on loadPermissions having
     * filled the map.
     */
    protected var permissionMap = PermissionListUtil.PermissionMap()
        private set

    /**
     * Created on first request with the activity and the fixed argument 0. Every server call in
     * this class goes through it.
     */
    protected val capture: ApiCapture by lazy { ApiFactory.create(activity, 0) }

    // The cache helper is created on demand and shared with every item of the bill.
    protected val dataHolder: SqlCacheDataBaseHelper
        get() {
            // Only the first access builds the helper. It is attached to the bill and to every
            // item present at that moment, so their writes land in one cache.
            if (billData.sql == null) {
                val sql = SqlCacheDataBaseHelper(activity, billData.bundle)
                billData.sql = sql
                for (item in billData.items)
                    item.sql = sql
                for (item in billData.selected)
                    item.sql = sql
            }
            return billData.sql!!
        }

    // Offers to restore bill data left behind by a crash.
    private fun loadItems() {
        // Reading dataHolder here creates the cache if it does not exist yet.
        val sql = dataHolder

        // Each crashed id is queried one after another, and every bundle found raises its own
        // restore prompt. Failures are only printed.
        sql.crashedIds()
            .concatMap { sql.query(it) }
            .subscribe(activity.lifecycle, { askRestore(sql, it) }) { it.printStackTrace() }
    }

    private fun askRestore(sql: SqlCacheDataBaseHelper, bundle: Bundle) {
        // Confirming restores the crashed bundle into this bill. Declining drops that crashed
        // cache.
        AppUtils.showConfirm(activity, "是否恢复上次崩溃数据?", { _, _ -> restoreData(bundle, sql) }, { _, _ -> discardData(sql, bundle) }, true)
    }

    private fun restoreData(bundle: Bundle, sql: SqlCacheDataBaseHelper) {
        // The current cache, if the bill has one yet, is cleared before the crashed bundle takes its
        // place (a drop run later would find the crashed id and clear the rows written below).
        if (dataHolder.cacheId != null) dataHolder.dropCache().start(activity.lifecycle)
        // The rebuilt order points at the crashed helper, so setBillData copies that helper's sId
        // into dataHolder before the data is copied over.
        val bill = BillOrder(bundle)
        // The helper takes the bundle's s_ID as its sId; a missing value becomes "0".
        sql.sId = bundle.getInt("s_ID", 0).toString()
        bill.sql = sql

        for (item in bill.items)
            item.remove("g_ID")

        for (item in bill.selected)
            item.remove("g_ID")

        // The crashed cache is the bill's own from here: setBillData writes its rows again and
        // observeLifecycle its header, so it is not dropped (the totals would read no rows).
        setBillData(bill)
        // Observing the activity lifecycle is started on billData itself, the object the data was
        // copied into, not on the temporary order.
        billData.observeLifecycle(activity.lifecycle)
    }

    private fun discardData(sql: SqlCacheDataBaseHelper, bundle: Bundle) {
        // Removes the crashed cache by the bundle's s_ID. Success is ignored and failures are
        // shown.
        sql.dropCache("", bundle.getInt("s_ID", 0).toString(), true, "", "")
            .subscribe(activity.lifecycle, emptyConsume(), { showError(it) })
    }

    private fun loadPermissions() {
        // As soon as the goods permissions emit, they go into permissionMap and set the cost and
        // amount flags. The same map is then passed on to the merge.
        val goods = PermissionListUtil(activity, "ordergoods").getPermissions().map {
            permissionMap.putAll(it)
            viewCost = it["查看成本权限"] as Boolean
            viewAmount = it["查看金额权限"] as Boolean
            it
        }
        // The order-type configuration and, below, the system configuration are both scoped to
        // this bill's orderTypeId. The price_tracked source is not scoped.
        val orderTypeConf = PermissionListUtil(activity, "order_type_conf")
        orderTypeConf.withTypeId(billData.orderTypeId)
        val list = ArrayList<FlowWarp<PermissionListUtil.PermissionMap>>()
        list.add(goods)
        list.add(orderTypeConf.getPermissions())
        list.add(PermissionListUtil(activity, "price_tracked").getPermissions())
        val util = PermissionListUtil(activity, "systemconfig")
        util.withTypeId(billData.orderTypeId)
        list.add(util.getPermissions())

        // The four sources are folded into one map with putAll, so a later map overwrites equal
        // keys. The result is applied after a 300 ms delay.
        FlowWarp.merge(list)
            .reduce { a, b -> a.apply { putAll(b) } }
            .delay(300L, TimeUnit.MILLISECONDS)
            .subscribe(activity.lifecycle, {
                // The merged map is added to the entries already put there from the goods source.
                permissionMap.putAll(it)
                val mustAudit = Misc.toBoolean(it["必须审核后才能过账"])
                // When the creator is the default auditor, a new bill with no auditor gets the
                // current employee. Otherwise the auditor becomes -1 with the label 多级审核,
                // overwriting any earlier choice.
                if (Misc.toBoolean(it["录入单据时系统默认审核人是制单人"])) {
                    if (!billData.isEdit && billData.auditorId <= 0) {
                        billData.auditorId = BaseApplication.getID()
                        billData.auditorName = BaseApplication.getEmpName()
                    }
                } else {
                    billData.auditorId = -1
                    billData.auditorName = "多级审核"
                }
                // The key is built from the type name; for example, an orderTypeName of 销售单 reads
                // 销售单默认价格跟踪.
                billData.priceTracking = permissionMap[billData.orderTypeName + "默认价格跟踪"] as Boolean
                // Applies only when posting needs an audit and no positive auditor id is set. The
                // name is then emptied and the id stays as it is, for example -1 from the branch
                // above.
                if (mustAudit && billData.auditorId <= 0) {
                    if (permissionMap["操作员可以选择审核人"] as Boolean) {
                        billData.auditorName = ""
                    }
                }
                // The automatic summary is written only when the summary is still empty, so an
                // edited bill keeps its own.
                if (Misc.toBoolean(it["录入单据时单据自动生成摘要"]) && billData.summary.isEmpty()) {
                    billData.summary = "APP提交单据"
                }
                // Views render only at this point, after all permission sources have merged.
                initPermissionAction()
            }, {
                AppUtils.showMessage(activity, "获取系统单据权限配置失败，请退出重进")
            })
    }

    private fun applyDefaultSet() {
        // The default-set parcel is used once. It is removed from the bundle right away, so a
        // later call finds nothing to apply.
        val parcel = billData.bundle.getParcelable<ListParcel>("defultset")
        billData.bundle.remove("defultset")
        if (parcel != null) {
            val list = parcel.list
            // The list must hold at least 8 entries, although setFormFromInfo reads only the
            // entries at indexes 0 and 1.
            if (list != null && list.size >= 8) {
                setFormFromInfo(list)
            }
        }
    }

    fun showError(throwable: Throwable) {
        AppUtils.showError(activity, throwable)
    }

    /**
     * The shared helper is closed first; reading dataHolder here would create one if none existed.
     * Then the bill and every item in both lists are released.
     */
    override fun onDestroy() {
        dataHolder.close()
        billData.release()
        for (item in billData.items)
            item.release()
        for (item in billData.selected)
            item.release()
    }

    open fun onSearchKeys(keys: Array<String>) {
        billData.bundle.removeKeys(keys)
    }

    /**
     * Copies header fields from data into billData. With withItems, it also copies the id, both
     * item lists and the remaining header values. dataUpdating stays true for the whole copy, so
     * the orderdate listener does not request a new order number mid-copy.
     */
    open fun fromDataSet(data: BillOrder, withItems: Boolean = false) {
        dataUpdating = true
        billData.orderNoOffline = BaseApplication.isOffMode()
        billData.partnerName = data.partnerName
        billData.partnerId = data.partnerId
        billData.departmentName = data.departmentName
        billData.departmentId = data.departmentId
        billData.staffId = data.staffId
        billData.staffName = data.staffName
        billData.settlementName = data.settlementName
        billData.settlementId = data.settlementId
        billData.remark = data.remark
        // When the stock id is the same, the name, tray and location already on billData are kept.
        // The out-stock block below follows the same rule.
        if (billData.stockId != data.stockId) {
            billData.stockId = data.stockId
            billData.stockName = data.stockName
            billData.stockTray = data.stockTray
            billData.stockLocationId = data.stockLocationId
        }
        if (billData.outStockId != data.outStockId) {
            billData.outStockId = data.outStockId
            billData.outStockName = data.outStockName
            billData.outStockTray = data.outStockTray
            billData.outStockLocationId = data.outStockLocationId
        }
        billData.deliveryAddress = data.deliveryAddress
        billData.deliveryContact = data.deliveryContact
        billData.deliveryMobile = data.deliveryMobile
        billData.deliveryMode = data.deliveryMode
        if (withItems) {
            billData.billId = data.billId
            // The identity check matters when data is billData itself, as setBillData can pass.
            // Clearing a shared list would also empty the source before addAll.
            if (billData.items !== data.items) {
                billData.items.clear()
                billData.items.addAll(data.items)
            }
            // Every item is set up again against this bill and the current permissions, with the
            // fixed value 10000.0. It is then pointed at this presenter's cache.
            for (item in billData.items) {
                item.init(activity, 10000.0, billData, permissionMap)
                item.sql = dataHolder
            }
            if (billData.selected !== data.selected) {
                billData.selected.clear()
                billData.selected.addAll(data.selected)
            }
            for (item in billData.selected) {
                item.init(activity, 10000.0, billData, permissionMap)
                item.sql = dataHolder
            }
            // The main list is written under "0", then the selected list under "1", one after the
            // other. Failures go to errorCallback.
            dataHolder.updateGoodsList(billData.items, "0")
                .concatMap { dataHolder.updateGoodsList(billData.selected, "1") }
                .subscribe(activity.lifecycle, emptyConsume(), errorCallback)
            billData.orderNoEdited = data.orderNoEdited
            billData.orderNo = data.orderNo
            billData.summary = data.summary
            billData.orderDate = data.orderDate
            billData.priceTracking = data.priceTracking
            billData.previousBalance = data.previousBalance
            billData.previousPrepay = data.previousPrepay
            billData.auditorId = data.auditorId
            billData.auditorName = data.auditorName
            billData.accountId = data.accountId
            // The list is cast to a mutable one because setCashAccount and the account pick
            // (request code 75) later add and remove entries in place.
            billData.accountList = data.accountList as MutableList<MutableMap<String, String>>
            billData.accountName = data.accountName
            billData.payMoney = data.payMoney
            billData.arriveDate = data.arriveDate
            billData.preferential = data.preferential
            billData.offline = data.offline
            billData.freight = data.freight
            billData.freightPayer = data.freightPayer
            billData.expressNo = data.expressNo
            billData.invoiceType = data.invoiceType
            billData.otherAccountName = data.otherAccountName
            billData.otherPayMoney = data.otherPayMoney
            billData.relatedPartnerId = data.relatedPartnerId
            billData.relatedPartnerName = data.relatedPartnerName
            billData.printCount = data.printCount
            billData.orgId = data.orgId
            billData.orgName = data.orgName
            billData.projectName = data.projectName
            billData.projectId = data.projectId
            billData.taxRate = data.taxRate
            billData.currencyId = data.currencyId
            billData.exchangeRate = data.exchangeRate
        }
        dataUpdating = false
    }

    /**
     * An empty tab yields BillAmounts.EMPTY directly without touching the cache. Otherwise the
     * totals for that index come from the cache.
     */
    protected fun loadAmounts(index: Int): FlowWarp<BillAmounts> =
        if (getItems(index).isEmpty()) FlowWarp.just(BillAmounts.EMPTY) else dataHolder.calculateInfo(index)

    /**
     * Matches by identity (===), so an item that is equal but a different object is not found and
     * false is returned.
     */
    override fun removeItem(item: G, index: Int): Boolean {
        val found = getItems(index).firstOrNull { it === item }
        return if (found != null) {
            setItem(index, found)
            updateItem(null, index)
            true
        } else {
            false
        }
    }

    /**
     * Fills the header from a partner's bundle, the path setBillData takes when fromPartner is
     * set. Balance is 此前应收 minus 此前应付; for example, 500 and 200 give 300.
     */
    protected open fun loadDefault() {
        with(billData.bundle) {
            billData.partnerName = getString("名称", "")
            // The partner id is read from the bundle's s_ID entry.
            billData.partnerId = Misc.parseInt(getString("s_ID"))
            billData.staffId = Misc.parseInt(getString("对口联系人ID"))
            billData.staffName = getString("对口联系人", "")
            billData.previousBalance = Misc.parse(getString("结算_此前应收")).subtract(Misc.parse(getString("结算_此前应付", "")))
            // Order type 5 takes the 此前预付 entry for prepay. Every other type takes 此前预收.
            billData.previousPrepay = if (billData.orderTypeId != 5) {
                Misc.parse(getString("结算_此前预收"))
            } else {
                Misc.parse(getString("结算_此前预付"))
            }
            billData.settlementId = Misc.parseInt(getString("结算单位ID"))
            billData.settlementName = getString("结算单位名称", "")
            billData.departmentId = Misc.parseInt(get("对口联系人部门ID"))
            billData.departmentName = getString("对口联系人部门", "")
            billData.deliveryContact = getString("送货地址|联系人", "")
            billData.deliveryAddress = getString("送货地址|地址", "")
            billData.deliveryMobile = getString("送货地址|手机", "")
            billData.deliveryPhone = getString("送货地址|电话", "")
        }
    }

    /**
     * The master and each detail render once their own lifecycle reaches CREATED, so a view that
     * is not created yet shows the data later instead of failing.
     */
    open fun initPermissionAction() {
        master.lifecycle.coroutineScope.launchWhenCreated {
            master.showBillData(permissionMap)
        }
        for ((index, detail) in detailList.withIndex()) {
            detail.lifecycle.coroutineScope.launchWhenCreated {
                detail.showBillData(permissionMap)
            }
        }

        var recalculate = true
        // The settlement details and earlier amounts are fetched only when a partner is already
        // set.
        if (billData.partnerId > 0) {
            updatePrePay(true)
        }
        // Recalculation defaults to true. Only an edited bill whose 单据状态 contains 草稿 defers to the
        // permission entry below.
        if (billData.isEdit) {
            val state = billData.bundle.getString("单据状态", "")
            if (state.contains("草稿")) {
                recalculate = permissionMap["修改草稿，收（付）款金额自动重新计算"] as Boolean
            }
        }
        autoRecalculatePay = recalculate
    }

    // Clears the cache, then opens the list matching the bill type and closes the bill.
    fun submitBill() {
        dataHolder.dropCache().subscribeWithComplete(activity.lifecycle, emptyConsume(), emptyConsume()) {
            // A bill without a positive id has no list entry to show, so the screen just closes.
            if (billData.billId <= 0) {
                activity.finish()
                return@subscribeWithComplete
            }
            // Clears any print bundle left for the Bluetooth screen before the list opens.
            AppGlobals.printBundle = null
            val intent = Intent(activity, BaseFragmentActivity::class.java)
            val bundle = Bundle()
            // The list opens filtered by this bill's number, with the range ending on its order
            // date, so the new bill appears in it.
            bundle.putString("startdate", "")
            bundle.putString("enddate", billData.orderDate)
            bundle.putString("ordertypename", billData.orderTypeName)
            bundle.putInt("ordertypeid", billData.orderTypeId)
            bundle.putString("orderno", "")
            bundle.putInt("staffid", 0)
            bundle.putInt("partnerid", 0)
            bundle.putInt("stockid", 0)
            bundle.putString("additional", "")
            bundle.putString("notes", "")
            bundle.putString("filter", billData.orderNo)
            bundle.putBoolean("offline", billStatus.isOffline)
            // Type 1002 opens the stocktaking list and type 119 the special list. Other non-order
            // types open the bill list, and order types open order management.
            if (billData.orderTypeId == 1002) {
                bundle.putInt("billState", -1)
                bundle.putString("title", "盘点采集单列表")
                intent.putExtra("className", StocktakingListFragment::class.java.canonicalName)
            } else if (billData.orderTypeId == 119) {
                bundle.putInt("billState", 0)
                bundle.putString("title", AppGlobals.concat(billData.orderTypeName, "列表"))
                intent.putExtra("className", SpecialBillListFragment::class.java.canonicalName)
            } else if (!AppGlobals.isOrderType(billData.orderTypeId)) {
                // The list is gated by a different permission for each path: a posted submit needs
                // 经营历程 and any other mode needs 业务草稿. Without it, the screen closes with a
                // message.
                val key = if (billStatus.mode == BillSubmitter.SubmitType.BILL_SUBMIT) "经营历程" else "业务草稿"
                if (!(permissionMap[key] as Boolean)) {
                    AppUtils.showMessageRes(activity, R.string.author_forbidden)
                    activity.finish()
                    return@subscribeWithComplete
                }
                bundle.putInt("billState", -1)
                bundle.putInt("auditStatus", 0)
                bundle.putString("title", AppGlobals.concat(billData.orderTypeName, "列表"))
                intent.putExtra("className", BillListFragment::class.java.canonicalName)
            } else {
                // For example, an orderTypeName of 订单 requires the 订单查询 entry to be true.
                if (!(permissionMap[billData.orderTypeName + "查询"] as Boolean)) {
                    AppUtils.showMessageRes(activity, R.string.author_forbidden)
                    activity.finish()
                    return@subscribeWithComplete
                }
                bundle.putInt("auditStatus", 0)
                bundle.putString("title", "订单管理")
                intent.putExtra("className", OrderManageFragment::class.java.canonicalName)
            }
            // With FLAG_ACTIVITY_CLEAR_TOP, an instance of the list activity already in the task
            // is brought forward and the activities above it are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtras(bundle)
            activity.startActivity(intent)
            activity.finish()
        }
    }

    // Prints the bill; without a configured printer the Bluetooth picker is opened first.
    protected fun printBillData(isPrinted: Boolean, isSubmit: Boolean = false) {
        // isPrinted means the bill has been posted. Before printing, empty header stocks are
        // filled into the bundle from the first item so the page shows a stock.
        if (isPrinted) {
            // Out-type bills take the out-stock from the first main item when the header has none.
            if (billData.isOutType(0)) {
                val stockId = billData.outStockId
                val first = billData.items.firstOrNull()
                if (stockId <= 0 && (first?.stockId ?: 0) > 0) {
                    billData.bundle.putInt("outstockid", first!!.stockId)
                    billData.bundle.putString("outstock", first.stockName)
                    billData.bundle.putBoolean("outTray", first.isOutTray)
                }
            }
            // In-type bills, and type 14 (which is also out-type), take the in-stock from the
            // first item. Type 14 reads it from the selected list instead of the main one.
            if (!billData.isOutType(0) || billData.orderTypeId == 14) {
                val stockId = billData.stockId
                val first = (if (billData.orderTypeId == 14) billData.selected else billData.items).firstOrNull()
                if (stockId <= 0 && (first?.stockId ?: 0) > 0) {
                    billData.bundle.putInt("storeid", first!!.stockId)
                    billData.bundle.putString("stock", first.stockName)
                    billData.bundle.putBoolean("inTray", first.isInTray)
                }
            }
        } else if (!isSubmit) {
            try {
                OrderSummary.create(billData.bundle).validate()
            } catch (e: Exception) {
                e.printStackTrace()
                AppUtils.showMessage(activity, e.message)
                return
            }
        }

        // When posting is required before printing, an unposted print stops here. On the submit
        // path, the screen still moves on to the list.
        if (Misc.toBoolean(permissionMap["单据打印前必须过账"]) && !isPrinted) {
            AppUtils.showMessage(activity, "单据打印前必须过账")
            if (isSubmit) {
                submitBill()
            }
            return
        }

        // Printing a posted bill needs the matching permission. On the submit path, its absence
        // still leads to submitBill.
        if (isPrinted && !(permissionMap["打印过账单据"] as Boolean)) {
            AppUtils.showMessage(activity, "没有打印过账单据权限")
            if (isSubmit) {
                submitBill()
            }
            return
        }

        // Without the unposted-print permission, the print stops and no submitBill follows.
        if (!isPrinted && !(permissionMap["打印未过账单据"] as Boolean)) {
            AppUtils.showMessage(activity, "没有打印未过账单据权限")
            return
        }

        // The print works on a copy, so the payment and balance keys added below stay out of the
        // bill's own bundle.
        val bundle = Bundle(billData.bundle)
        if (billData.payMap.isNotEmpty()) {
            for (entry in billData.payMap.entries) {
                bundle.putString(entry.key, entry.value)
            }
            // An unposted bill takes the card balance from the payment map's 储值余额. A posted one
            // takes it from the copied bundle's 余额.
            bundle.putString("会员卡余额", Misc.formatMoney(Misc.parse(if (!isPrinted) billData.payMap["储值余额"] else bundle.get("余额"))))
            bundle.putString("会员卡", billData.payMap["卡类型"])
        }

        // The factory can return null. In that case the Bluetooth screen is opened further down
        // instead of printing directly.
        val printer = PrinterFactory.create(activity, 6, "")
        // Balances are asked for the settlement unit first, and for the partner when no settlement
        // unit is set.
        var partnerId = billData.settlementId
        if (partnerId <= 0)
            partnerId = billData.partnerId

        // A posted, unlocked bill with a partner fetches fresh balances. With 应收余额 800 and 应付余额
        // 300, 累计应收 is 500 and 累计应付 is -300.
        val flow = if (isPrinted && !billData.isLocked && partnerId > 0) {
            capture.postBill(type = 11, body = FormRequestBody(partnerId, BaseApplication.getUserID()))
                .map { response ->
                    val map = response.toMapList().firstOrNull() ?: emptyMap()
                    bundle.putString("累计应收", Misc.formatMoney(Misc.parse(map["应收余额"]).subtract(Misc.parse(map["应付余额"]))))
                    bundle.putString("累计应付", Misc.formatMoney(Misc.parse(map["应付余额"]).subtract(Misc.parse(map["应收余额"]))))
                    bundle
                }
        } else {
            // Otherwise the previous balance held on the bill fills both totals.
            bundle.putString("累计应收", Misc.formatMoney(billData.previousBalance))
            bundle.putString("累计应付", Misc.formatMoney(billData.previousBalance))
            FlowWarp.just(bundle)
        }

        // The bill prints directly when a printer exists and this is a submit, or when a printer
        // address is saved. Otherwise the Bluetooth screen opens through the first tab. Its flags
        // are 8 for a submit plus 64 for posted or 32 for unposted; a posted submit gives 72.
        flow.concatMap { b ->
            if (printer != null) {
                if (isSubmit) {
                    return@concatMap FlowWarp.just(b)
                }
                if ((getPrivateSpValue(activity, "printerAddress", "") as CharSequence).isNotEmpty()) {
                    return@concatMap FlowWarp.just(b)
                }
            }
            // The print bundle is left in AppGlobals.printBundle; submitBill and the failure path
            // for request code 0 clear it.
            FlowWarp.create {
                val intent = Intent(activity, BluetoothMain::class.java)
                AppGlobals.printBundle = bundle
                intent.putExtra("showBlueTooth", !isSubmit)
                (getTabView(0) as DelegatesFragment).startActivityForCode(intent, (if (isSubmit) 8 else 0) or (if (isPrinted) 64 else 32))
            }
        }
            .concatMap { printer!!.print(activity, it as Bundle) }
            .subscribeWithComplete(activity.lifecycle, {
                // The result pair carries a success flag first and a message second. The message
                // is shown only while the activity is not finishing.
                if (it.first as Boolean && !activity.isFinishing) {
                    AppUtils.showMessage(activity, it.second as String)
                } else if (!activity.isFinishing) {
                    AppUtils.showMessage(activity, it.second as String)
                }
            }, {
                if (!activity.isFinishing) {
                    AppUtils.showMessage(activity, "打印失败" + it.message)
                }
            }, {
                // On the submit path, completion always moves on to the bill list.
                if (isSubmit) {
                    submitBill()
                }
            })
    }

    /**
     * Index 0 holds the default staff and index 1 the default department. Each is applied only to
     * an empty field and then marked (16 and 32), so later picks may replace it.
     */
    open fun setFormFromInfo(defaultList: List<Map<String, String>>) {
        val staff = defaultList[0]
        val staffId = Misc.parseInt(staff["基本信息ID"])
        if (staffId > 0 && billData.staffId <= 0) {
            billData.staffId = staffId
            billData.staffName = staff["名称"] ?: ""
            billData.staffMobile = staff["tel"] ?: ""
            billData.staffPhone = staff["phone"] ?: ""
            billData.markAutoFilled(16)
        }

        val department = defaultList[1]
        val departmentId = Misc.parseInt(department["基本信息ID"])

        if (departmentId > 0 && billData.departmentId <= 0) {
            billData.departmentId = departmentId
            billData.departmentName = department["名称"] ?: ""
            billData.markAutoFilled(32)
        }
    }

    /**
     * The first call, with permissions not loaded yet, removes the orderid listener and attaches
     * one refresh listener per item list. It then starts the loads. Later calls only re-run
     * initPermissionAction.
     */
    override fun onDataUpdated() {
        if (permissionMap.isEmpty()) {
            billData.removeListener("orderid")
            billData.listen("list1") { _: List<BillItem>?, _: List<BillItem> ->
                detailList[0].refreshView()
            }
            // The second list refreshes the second detail only when the bill has one, so
            // single-list bills skip it.
            billData.listen("list2") { _: List<BillItem>?, _: List<BillItem> ->
                if (detailList.size > 1)
                    detailList[1].refreshView()
            }
            loadPermissions()
            loadPersonalSettings()
            loadItems()
        } else {
            initPermissionAction()
        }
    }

    /**
     * With settle set, the amounts come from the 结算_ keys of the settlement unit; otherwise from
     * the unprefixed partner keys. Purchase bills use the payable and prepaid keys, and others use
     * the receivable and prepay keys.
     */
    protected open fun setPreviousAmounts(settle: Boolean, extraData: Bundle) {
        if (settle) {
            if (!billData.isPurchase) {
                billData.previousPrepay = Misc.parse(extraData.getString("结算_此前预收"))
                billData.previousBalance = Misc.parse(extraData.getString("结算_此前应收"))
            } else {
                billData.previousPrepay = Misc.parse(extraData.getString("结算_此前预付"))
                billData.previousBalance = Misc.parse(extraData.getString("结算_此前应付"))
            }
        } else if (billData.isPurchase) {
            billData.previousPrepay = Misc.parse(extraData.getString("此前预付"))
            billData.previousBalance = Misc.parse(extraData.getString("此前应付"))
        } else {
            billData.previousPrepay = Misc.parse(extraData.getString("此前预收"))
            billData.previousBalance = Misc.parse(extraData.getString("此前应收"))
        }
    }

    /**
     * Removes every account entry whose PayType reads as 0 and sets the name. Only a positive id
     * adds the new single-account entry, with 0 as its 金额 and value as its 支付金额.
     */
    protected fun setCashAccount(name: String, accountId: Int, value: String) {
        (billData.accountList as MutableList<Map<String, String>>).removeAll { Misc.parseInt(it["PayType"]) == 0 }
        billData.accountName = name
        if (accountId > 0) {
            billData.accountId = accountId
            val map = mutableMapOf(
                "金额" to "0",
                "账户名称" to name,
                "账户编码" to "",
                "账户ID" to accountId.toString(),
                "支付金额" to value
            )
            (billData.accountList as MutableList<Map<String, String>>).add(map)
        }
        // payMoney follows value even when no entry was added.
        billData.payMoney = value.toBigDecimalValue()
    }

    // Computes the due date from the order date and the partner's settlement terms.
    protected fun updateArriveDate() {
        // With an account period, the due date is day settleDay of a month reached from the order
        // date; otherwise it is a plain day offset.
        val orderDate = billData.orderDate.toCalendar()
        if (billData.useAccountPeriod) {
            val settleDay = billData.settleDays
            val startDay = billData.accountPeriodStart
            // For example, with start 1 and settle 10: months is 0, then 1 because 10 < 31. An
            // order on the 15th falls due on the 10th of the next month.
            var months = if (startDay == 1) 0 else 1
            if (settleDay < (if (startDay == 1) 31 else startDay - 1)) {
                months++
            }
            // For example, with start 26 and settle 5: months is 2. An order on day 20 first steps
            // back a month, so it falls due on day 5 of the next month; an order on day 27 falls
            // due two months on.
            if (orderDate.get(Calendar.DAY_OF_MONTH) < startDay) {
                orderDate.add(Calendar.MONTH, -1)
            }
            orderDate.add(Calendar.MONTH, months)
            // The day is capped at the month's length, so settleDay 31 in a 30-day month gives the
            // 30th.
            orderDate.set(
                Calendar.DAY_OF_MONTH,
                if (orderDate.getActualMaximum(Calendar.DAY_OF_MONTH) < settleDay) orderDate.getActualMaximum(Calendar.DAY_OF_MONTH) else settleDay
            )
        } else {
            // Without a period, settleDays is added as days; for example, 30 days after the order
            // date.
            orderDate.add(Calendar.DAY_OF_YEAR, billData.settleDays)
        }
        billData.arriveDate = AppGlobals.DATE_FORMAT.format(orderDate.time)
    }

    /**
     * Both values are stored per user and per order type. The setting-change result (request code
     * 89) re-reads them.
     */
    protected open fun loadPersonalSettings() {
        insertEnd = getPersonalBillSpValue(activity, billData.orderTypeId, "insertEnd", false) as Boolean
        mergeGoods = getPersonalBillSpValue(activity, billData.orderTypeId, "mergeGoods", true) as Boolean
    }

    /**
     * Does nothing unless the master view shows the partnerid field. The request passes the
     * partner id last, and the callback reads the first returned row.
     */
    protected fun updatePrePay(isSettle: Boolean = true) {
        if (master.getShownItem("partnerid") == null) {
            return
        }
        val callback = activity.listCallback { list: List<Map<String, String>>, _: Array<String> ->
            val map = list[0]
            val settlementId = Misc.parseInt(map["结算单位ID"])
            // The settlement unit is filled only when the bill has none.
            if (settlementId > 0 && billData.settlementId <= 0) {
                billData.settlementId = settlementId
                billData.settlementName = map["结算单位名称"] ?: ""
            }
            // Order types 0 and 3 also take the settlement unit as the related partner when none
            // is set yet.
            if (settlementId > 0 && billData.relatedPartnerId <= 0
                && (billData.orderTypeId == 0 || billData.orderTypeId == 3)) {
                billData.relatedPartnerId = settlementId
                billData.relatedPartnerName = map["结算单位名称"] ?: ""
            }
            // The row is wrapped in a Bundle so setPreviousAmounts can read it like a pick result.
            val extra = Bundle()
            extra.putMap(map)
            setPreviousAmounts(isSettle, extra)
            // With an account period, the start day and settle day come from the row. Otherwise
            // settleDays holds the payment-term days.
            billData.useAccountPeriod = Misc.toBoolean(map["是否使用账期"])
            if (billData.useAccountPeriod) {
                billData.accountPeriodStart = Misc.parseInt(map["账期开始日期"])
                billData.settleDays = Misc.parseInt(map["结算日期"])
            } else {
                billData.settleDays = Misc.parseInt(map["应收应付款期限JS"])
            }
            billData.bundle.putString("往来单位地址", map.getOrDefaultValue("联系人地址", ""))
            billData.bundle.putString("往来单位编码", map.getOrDefaultValue("往来单位编码", ""))
        }
        val params = arrayListOf<Any>(61, "", 0, 0, 0, 1, BaseApplication.getUserID(), 20, 0, 1, billData.partnerId)
        capture.loadList(callback, params, false)
    }

    override fun onCashChanged(money: BigDecimal) {
        // The first call loads the account list and applies the cash account only if the looked-up
        // row is named 现金. Once that has succeeded, later calls apply the cash account directly
        // with id 6.
        val loaded = cashAccountLoaded
        val accountType = 6
        if (!loaded) {
            val onSuccess = { list: List<Map<String, String>>, _: Array<String> ->
                cashAccountLoaded = true
                val outType = billData.isOutType(0)
                var name = ""
                if (outType) {
                    // Out-type bills check row 7 of the list and others check row 6.
                    val value = list[7]["名称"]
                    if (value != null) {
                        name = value
                    }
                } else {
                    val value = list[6]["名称"]
                    if (value != null) {
                        name = value
                    }
                }
                if (name == "现金") {
                    // The money is formatted as a money string first; for example, 12.5 becomes
                    // the formatted text that setCashAccount turns back into payMoney.
                    setCashAccount("现金", 6, money.toMoneyString())
                }
            }
            val onError = { msg: String, e: Exception? ->
                cashAccountLoaded = false
                AppUtils.showMessage(activity, msg)
            }
            capture.request(
                activity.listCallbackWithError(onSuccess, onError),
                arrayListOf(99, -1, -1, -1, -1, -1, -1, accountType, accountType, BaseApplication.getUserID())
            )
        } else if (loaded) {
            setCashAccount("现金", 6, money.toMoneyString())
        }
    }

    override fun getSource(): BillSource = billData

    override fun onItemChanged(change: MapExprNode?, index: Int) {
        // A null change writes nothing. A real change is written to the cache under the detail's
        // index and tied to that detail's lifecycle.
        if (change != null) {
            dataHolder.updateGoodsItem(change, index.toString())
                .subscribe(detailList[index].lifecycle, emptyConsume(), errorCallback)
        }
    }

    override fun onSubmit(submit: Boolean) {
        if (!submit) {
            // Storing locally needs at least one item in either list.
            if (billData.items.isEmpty() && billData.selected.isEmpty()) {
                AppUtils.showMessage(activity, "没有条目不能暂存")
            } else {
                // The stored copy is saved with id 0, and items with a non-negative sync state are
                // reset to 0. Items with a negative state keep it.
                billData.billId = 0
                billData.items.filter { it.syncState >= 0 }.forEach { it.syncState = 0 }
                billData.selected.filter { it.syncState >= 0 }.forEach { it.syncState = 0 }
                // The file lives in the external files directory, or in internal storage when that
                // is missing. It is named book + user + orderTypeId, the same path load() reads.
                val externalFilesDir = activity.getExternalFilesDir("")
                AppGlobals.saveBundle(
                    File(
                        if (externalFilesDir == null || !externalFilesDir.exists()) activity.filesDir else externalFilesDir,
                        BaseApplication.getBookName() + BaseApplication.getUsername() + billData.orderTypeId
                    ),
                    billData.bundle
                )
                AppUtils.showMessage(activity, "暂存单据保存成功,请使用同一用户登录提取")
                // The cache is dropped and the screen closes, so only the stored file keeps the
                // bill.
                dataHolder.dropCache().start(activity.lifecycle)
                activity.finish()
            }
        } else if (billStatus.canSubmit) {
            // Attachment paths are rebuilt from the master view at each submit; a stored bill's
            // photo slots count without a new photo, so they are sent only when one was taken.
            billData.attachPaths.clear()
            // If at least one entry is a regular file, the path of every entry is added, including
            // entries that are not files.
            billData.attachPaths.addAll(master.files.takeIf { f -> f.any { it.isFile } }.orEmpty().map { it.absolutePath })
            // canSubmit guards against a second submit while one is running; that case shows the
            // in-progress message instead.
            billStatus.submit(billData.toSubmitData())
        } else {
            AppUtils.showMessage(activity, "单据正在提交处理中...")
        }
    }

    /**
     * Shares the bill only under the same validation and permission rules as an unposted print.
     */
    override fun onShare() {
        try {
            OrderSummary.create(billData.bundle).validate()
        } catch (e: Exception) {
            e.printStackTrace()
            AppUtils.showMessage(activity, e.message)
            return
        }
        if (Misc.toBoolean(permissionMap["单据打印前必须过账"])) {
            AppUtils.showMessage(activity, "单据打印前必须过账")
            return
        }
        if (!(permissionMap["打印未过账单据"] as Boolean)) {
            AppUtils.showMessage(activity, "没有打印未过账单据权限")
            return
        }
        // The copy keeps the header and payment keys added below out of the bill's own bundle.
        val bundle = Bundle(billData.bundle)
        // The page reads the names of a stored bill (the detail's): the bill's values go under them.
        bundle.putString("单据编号", billData.orderno)
        bundle.putString("单据日期", billData.orderdate)
        bundle.putString("往来单位名称", billData.partner)
        bundle.putString("结算单位名称", billData.settle)
        bundle.putString("经手人", billData.staff)
        bundle.putString("部门名称", billData.depart)
        // The out-stock name is used when set, and the in-stock name otherwise.
        bundle.putString("仓库", billData.outstock.ifEmpty { billData.stock })
        bundle.putString("摘要", billData.notes)
        bundle.putString("附加说明", billData.additional)
        bundle.putString("累计应收", Misc.formatMoney(billData.previousBalance))
        bundle.putString("累计应付", Misc.formatMoney(billData.previousBalance))
        if (billData.payMap.isNotEmpty()) {
            for (entry in billData.payMap.entries) {
                bundle.putString(entry.key, entry.value)
            }
            // Here the card balance always comes from the copied bundle's 余额.
            bundle.putString("会员卡余额", Misc.formatMoney(Misc.parse(bundle.get("余额"))))
            bundle.putString("会员卡", billData.payMap["卡类型"])
        }
        val dialog = ShareDialogFragment()
        val args = Bundle()
        // The bundle is wrapped in a BundleBinder and passed as a binder argument to the share
        // dialog.
        args.putBinder("data", BundleBinder(bundle))
        dialog.arguments = args
        dialog.show(activity.supportFragmentManager, "share")
    }

    override fun refreshOrderNo() {
        // The new number is read from the first row under the first returned key. An empty or
        // missing value keeps the current number.
        val callback = activity.listCallback { list: List<Map<String, String>>, keys: Array<String> ->
            val orderNo = list[0][keys[0]]
            if (!orderNo.isNullOrEmpty()) {
                billData.orderNoOffline = BaseApplication.isOffMode()
                billData.orderNo = orderNo
            }
        }
        // The number is requested for this order type and order date, which is why the orderdate
        // listener calls this method again.
        capture.loadList(callback, arrayListOf<Any>(96, billData.orderTypeId, billData.orderDate, BaseApplication.getUserID()), false)
    }

    // requestCode tells what was picked; which selects the target field or carries print flags.
    override fun onResultFromActivity(which: Int, requestCode: Int, resultCode: Int, extraData: Bundle): Boolean {
        when (requestCode) {
            -1 -> printBillData(which.hasFlag(64), which.hasFlag(8))
            0 -> {
                // A Bluetooth failure on the submit path drops the pending print bundle and still
                // moves on to the list. Outside a submit, the unposted flag 32 only shows a
                // message.
                if (which.hasFlag(8)) {
                    AppUtils.showMessage(activity, "打开蓝牙失败,请在单据详情里重试打印！")
                    AppGlobals.printBundle = null
                    submitBill()
                } else if (which.hasFlag(32)) {
                    AppUtils.showMessageRes(activity, R.string.bluetoothopenmsg)
                }
            }
            1 -> {
                when (which) {
                    0 -> {
                        // Set for the whole partner pick so the many field writes do not trigger
                        // the orderdate listener's refresh.
                        dataUpdating = true
                        val settlementId = Misc.parseInt(extraData.getString("结算单位ID"))
                        // The settlement unit is replaced only when it is empty or was last set by
                        // a settlement pick (mark 128).
                        if (settlementId > 0 && (billData.settlementId <= 0 || billData.isAutoFilled(128))) {
                            billData.settlementId = settlementId
                            billData.settlementName = extraData.getString("结算单位名称", "")
                            setPreviousAmounts(true, extraData)
                        }
                        val partnerId = Misc.parseInt(extraData.getString("往来单位ID"))
                        // The partner name and phone numbers change only when a different partner
                        // was picked.
                        if (billData.partnerId != partnerId) {
                            billData.partnerName = extraData.getString("名称", "")
                            billData.partnerId = partnerId
                            billData.partnerTel = extraData.getString("电话", "")
                            billData.partnerMobile = extraData.getString("手机号码", "")
                        }
                        val staffId = Misc.parseInt(extraData.getString("对口联系人ID"))
                        // Staff is replaced when it is empty or was auto-filled (mark 16). The
                        // department also needs to be empty, or to carry both marks 32 and 16.
                        if (staffId > 0 && (billData.staffId <= 0 || billData.isAutoFilled(16))) {
                            billData.staffId = staffId
                            billData.staffName = extraData.getString("对口联系人", "")
                            billData.staffMobile = extraData.getString("对口联系人手机号码", "")
                            billData.staffPhone = extraData.getString("对口联系人联系电话", "")
                            val departmentId = Misc.parseInt(extraData.getString("对口联系人部门ID"))
                            if (departmentId > 0 && (billData.departmentId <= 0 || billData.isAutoFilled(32) && billData.isAutoFilled(16))) {
                                billData.departmentId = departmentId
                                billData.departmentName = extraData.getString("对口联系人部门", "")
                            }
                        }
                        // Receipts and payments switch to the partner's default account only when
                        // the account was last set by a pick (mark 8, set by request code 75).
                        if (billData.isReceipt) {
                            val accountId = Misc.parseInt(extraData.getString("默认收款账户ID"))
                            if (billData.isAutoFilled(8) && accountId > 0) {
                                setCashAccount(extraData.getString("默认收款账户名称", ""), accountId, "")
                            }
                        } else if (billData.isPayment) {
                            val accountId = Misc.parseInt(extraData.getString("默认付款账户ID"))
                            if (billData.isAutoFilled(8) && accountId > 0) {
                                setCashAccount(extraData.getString("默认付款账户名称", ""), accountId, "")
                            }
                        }
                        // Which account period applies is chosen in order: 是否使用账期JS first, then
                        // 是否启用账期JS, and otherwise the plain term days.
                        billData.useAccountPeriod = Misc.toBoolean(extraData.getString("是否使用账期JS"))
                        if (billData.useAccountPeriod) {
                            billData.accountPeriodStart = Misc.parseInt(extraData.getString("账期开始日期"))
                            billData.settleDays = Misc.parseInt(extraData.getString("结算日期"))
                        } else if (Misc.toBoolean(extraData.getString("是否启用账期JS"))) {
                            billData.useAccountPeriod = true
                            billData.accountPeriodStart = Misc.parseInt(extraData.getString(" 账期结束日期JS"))
                            billData.settleDays = Misc.parseInt(extraData.getString("结算日期JS"))
                        }
                        if (!billData.useAccountPeriod) {
                            billData.settleDays = Misc.parseInt(extraData.getString("应收应付款期限JS"))
                        }
                        // The partner's address and code go straight into the bundle for later
                        // use.
                        billData.bundle.putString("往来单位地址", extraData.getString("联系人地址", ""))
                        billData.bundle.putString("往来单位编码", extraData.getString("往来单位编码", ""))
                        dataUpdating = false
                    }
                    1 -> {
                        // A settlement pick always overwrites the settlement unit. It fills the
                        // related partner only when that is empty and was not picked by hand (mark
                        // 256).
                        billData.settlementName = extraData.getString("名称", "")
                        billData.settlementId = Misc.parseInt(extraData.getString("往来单位ID"))
                        if (billData.relatedPartnerId <= 0 && !billData.isAutoFilled(256)) {
                            billData.relatedPartnerName = extraData.getString("名称", "")
                            billData.relatedPartnerId = Misc.parseInt(extraData.getString("往来单位ID"))
                        }
                        billData.markAutoFilled(128)
                        // Earlier amounts come from the unprefixed keys here. The due date is then
                        // recomputed from the new terms.
                        setPreviousAmounts(false, extraData)
                        billData.useAccountPeriod = Misc.toBoolean(extraData.getString("是否使用账期"))
                        if (billData.useAccountPeriod) {
                            billData.accountPeriodStart = Misc.parseInt(extraData.getString("账期开始日期"))
                            billData.settleDays = Misc.parseInt(extraData.getString("结算日期"))
                        }
                        if (!billData.useAccountPeriod) {
                            billData.settleDays = Misc.parseInt(extraData.getString("应收应付款期限"))
                        }
                        updateArriveDate()
                    }
                    2 -> {
                        billData.relatedPartnerName = extraData.getString("名称", "")
                        billData.relatedPartnerId = Misc.parseInt(extraData.getString("往来单位ID"))
                        // Mark 256 keeps later settlement picks from replacing a related partner
                        // chosen by hand.
                        billData.markAutoFilled(256)
                    }
                }
            }
            6 -> {
                val ok = extraData.getBoolean("Ok")
                // Flag 8 means the print came from a submit. Whether printing worked or not, both
                // dialog buttons and the success path lead to submitBill.
                if (which.hasFlag(8)) {
                    if (!ok) {
                        AppUtils.showConfirm(
                            activity,
                            "提交成功,但打印失败，请在单据详情里重试打印！",
                            { _, _ -> submitBill() },
                            { _, _ -> submitBill() },
                            false
                        )
                    } else {
                        submitBill()
                    }
                } else if (!ok) {
                    AppUtils.showMessage(activity, "打印失败或任务已取消!")
                }
            }
            75 -> {
                val choices = extraData.getParcelable<ListParcel>("accounts")
                // which is the PayType. Each chosen account is tagged with it and its 支付金额 is
                // summed. Entries with the same PayType are then replaced by the new choices.
                if (choices != null && !choices.list.isNullOrEmpty()) {
                    var money = BigDecimal.ZERO
                    for (acc in choices.list) {
                        (acc as MutableMap<String, String>)["PayType"] = which.toString()
                        money = money.add(Misc.parse(acc["支付金额"]))
                    }
                    (billData.accountList as MutableList<Map<String, String>>).removeAll { Misc.parseInt(it["PayType"]) == which }
                    (billData.accountList as MutableList<Map<String, String>>).addAll(choices.list)
                    var name = ""
                    if (which != 0) {
                        // Only PayType 2 updates the other-account fields. Several choices are
                        // named 现金银行多账户, and one choice keeps its own name.
                        if (which == 2) {
                            if (choices.size > 1) {
                                name = "现金银行多账户"
                            } else {
                                val value = choices.list[0]["账户名称"]
                                if (value != null) {
                                    name = value
                                }
                            }
                            billData.otherAccountName = name
                            billData.otherPayMoney = money
                            billData.markAutoFilled(512)
                            billData.markAutoFilled(if (money > 0) 1024 else 0)
                        }
                    } else {
                        // With a single choice, the amount becomes zero if the list now holds more
                        // than one cash-type entry. A zero amount otherwise takes the header's
                        // payMoney; for example, a header of 100 and a chosen 0 give 100.
                        if (choices.list.size == 1) {
                            val cashAccounts = billData.accountList.filter { Misc.parseInt(it["PayType"]) == 0 }
                            if (cashAccounts.size > 1) {
                                money = BigDecimal.ZERO
                            } else if (money.compareTo(BigDecimal.ZERO) == 0) {
                                money = billData.payMoney
                                // the header's amount is what the chosen account pays
                                (choices.list[0] as MutableMap<String, String>)["支付金额"] = money.toPlainString()
                            }
                        }
                        if (choices.size > 1) {
                            name = "现金银行多账户"
                        } else {
                            val value = choices.list[0]["账户名称"]
                            if (value != null) {
                                name = value
                            }
                        }
                        // Mark 8 records that the cash account was picked, which lets partner and
                        // staff picks replace it later.
                        billData.accountName = name
                        billData.payMoney = money
                        billData.markAutoFilled(if (money > 0) 64 else 0)
                        billData.markAutoFilled(8)
                    }
                }
            }
            89 -> {
                // Settings changed on another screen are read again and shown on the master.
                loadPersonalSettings()
                master.refreshView()
            }
            98 -> {
                billData.auditorId = Misc.parseInt(extraData.getString("职员ID"))
                billData.auditorName = extraData.getString("职员名称", "")
            }
            107 -> {
                // The address is always taken. Contact, mobile and phone are each replaced only
                // when their marks 4, 2048 and 4096 are set.
                billData.deliveryAddress = extraData.getString("地址", "")
                if (billData.isAutoFilled(4)) {
                    billData.deliveryContact = extraData.getString("联系人", "")
                }
                if (billData.isAutoFilled(2048)) {
                    billData.deliveryMobile = extraData.getString("手机", "")
                }
                if (billData.isAutoFilled(4096)) {
                    billData.deliveryPhone = extraData.getString("联系电话", "")
                }
                billData.markAutoFilled(2)
            }
            142 -> {
                val map = extraData.getParcelable<ListParcel>("select")?.list?.firstOrNull()
                if (map != null) {
                    billData.orgName = map.getOrDefaultValue("名称", "")
                    billData.orgId = Misc.parseInt(map.getOrDefaultValue("机构ID", ""))
                    // Types 150 and 152 take receivable minus payable, others the reverse. With
                    // 此前应收 300 and 此前应付 100, that gives 200 or -200.
                    if (arrayOf(150, 152).contains(billData.orderTypeId)) {
                        billData.previousBalance = Misc.parse(Misc.parse(map["此前应收"]).subtract(Misc.parse(map["此前应付"])))
                        billData.previousPrepay = Misc.parse(map.getOrDefaultValue("此前预收", ""))
                    } else {
                        billData.previousBalance = Misc.parse(Misc.parse(map["此前应付"]).subtract(Misc.parse(map["此前应收"])))
                        billData.previousPrepay = Misc.parse(map.getOrDefaultValue("此前预付", ""))
                    }
                    val departmentId = Misc.parseInt(map.getOrDefaultValue("联系人部门ID", ""))
                    if (departmentId > 0) {
                        billData.departmentId = departmentId
                        billData.departmentName = map.getOrDefaultValue("联系人部门", "")
                    }
                    val staffId = Misc.parseInt(map.getOrDefaultValue("对口联系人ID", ""))
                    if (staffId > 0) {
                        billData.staffId = staffId
                        billData.staffName = map.getOrDefaultValue("对口联系人", "")
                    }
                    billData.deliveryAddress = map.getOrDefaultValue("送货地址", "")
                    if (billData.isAutoFilled(4)) {
                        billData.deliveryContact = map.getOrDefaultValue("联系人", "")
                    }
                    if (billData.isAutoFilled(2048)) {
                        billData.deliveryMobile = map.getOrDefaultValue("手机", "")
                    }
                    if (billData.isAutoFilled(4096)) {
                        billData.deliveryPhone = map.getOrDefaultValue("联系电话", "")
                    }
                    billData.useAccountPeriod = Misc.toBoolean(map["是否使用账期JS"])
                    if (billData.useAccountPeriod) {
                        billData.accountPeriodStart = Misc.parseInt(map["账期开始日期"])
                        billData.settleDays = Misc.parseInt(map["结算日期"])
                    } else if (Misc.toBoolean(map["是否启用账期JS"])) {
                        billData.useAccountPeriod = true
                        billData.accountPeriodStart = Misc.parseInt(map[" 账期结束日期JS"])
                        billData.settleDays = Misc.parseInt(map["结算日期JS"])
                    }
                    // Without a period, the plain term days apply. The due date is then
                    // recomputed.
                    if (!billData.useAccountPeriod) {
                        billData.settleDays = Misc.parseInt(map["应收应付款期限JS"])
                    }
                    updateArriveDate()
                }
            }
            62 -> {
                // which 0 sets the in-stock. Any other value sets the out-stock.
                if (which == 0) {
                    billData.stockTray = Misc.toBoolean(extraData.get("货位管理"))
                    billData.stockName = extraData.getString("名称", "")
                    billData.stockId = Misc.parseInt(extraData.getString("仓库ID"))
                    billData.stockLocationId = Misc.parseInt(extraData.get("默认货位ID"))
                } else {
                    val oldName = billData.outStockName
                    val oldId = billData.outStockId
                    // Before the out-stock changes, items with a location remember the old
                    // out-stock's name and id.
                    for (item in billData.items.filter { it.locationName.isNotEmpty() }) {
                        item.prevStockName = oldName
                        item.prevStockId = oldId
                    }
                    billData.outStockTray = Misc.toBoolean(extraData.get("货位管理"))
                    billData.outStockName = extraData.getString("名称", "")
                    billData.outStockId = Misc.parseInt(extraData.getString("仓库ID"))
                    billData.outStockLocationId = Misc.parseInt(extraData.get("默认货位ID"))
                }
            }
            63 -> {
                if (which == 0) {
                    billData.staffName = extraData.getString("职员信息", "")
                    billData.staffId = Misc.parseInt(extraData.getString("职员ID"))
                    billData.staffMobile = extraData.getString("手机号", "")
                    billData.staffPhone = extraData.getString("联系电话", "")
                    billData.markAutoFilled(16)
                    val departmentId = Misc.parseInt(extraData.getString("部门ID"))
                    // The department and the default accounts change only when the department is
                    // empty or auto-filled (the account only to the staff's own default account).
                    if (departmentId > 0 && (billData.departmentId <= 0 || billData.isAutoFilled(32))) {
                        billData.departmentName = extraData.getString("部门名称", "")
                        billData.departmentId = departmentId
                        if (billData.isReceipt) {
                            val accountId = Misc.parseInt(extraData.getString("默认收款账户ID"))
                            if (billData.isAutoFilled(8) && accountId > 0) {
                                setCashAccount(extraData.getString("默认收款账户名称", ""), accountId, "")
                            }
                        } else if (billData.isPayment) {
                            val accountId = Misc.parseInt(extraData.getString("默认付款账户ID"))
                            if (billData.isAutoFilled(8) && accountId > 0) {
                                setCashAccount(extraData.getString("默认付款账户名称", ""), accountId, "")
                            }
                        }
                    }
                } else {
                    // Any other which copies the picked employee's name into the delivery contact.
                    billData.deliveryContact = extraData.getString("职员信息", "")
                }
            }
            64 -> {
                billData.departmentName = extraData.getString("部门名称", "")
                billData.departmentId = Misc.parseInt(extraData.getString("s_ID"))
                // Mark 32 lets a later staff or partner pick replace this department.
                billData.markAutoFilled(32)
            }
            else -> return false
        }
        // Only the request codes handled above return true; any other code returns false as not
        // handled.
        return true
    }

    /**
     * Tab 0 is the master and tab i is detail i - 1. The cast serves callers that treat every tab
     * alike.
     */
    override fun getTabView(i: Int): BaseView<*, BasePresenter<G>> =
        if (i == 0) master as BaseView<*, BasePresenter<G>> else detailList[i - 1] as BaseView<*, BasePresenter<G>>

    /**
     * Clears the header for a new bill; the item lists are not touched. The date becomes today,
     * and a fresh order number is requested.
     */
    override fun reset() {
        val format = AppGlobals.DATE_FORMAT
        billData.sourceBillId = 0
        billData.orderNoOffline = BaseApplication.isOffMode()
        billData.partnerId = 0
        billData.partnerName = ""
        billData.departmentId = 0
        billData.departmentName = ""
        billData.stockId = 0
        billData.stockName = ""
        billData.outStockId = 0
        billData.outStockName = ""
        billData.staffId = 0
        billData.staffName = ""
        billData.accountId = 0
        billData.accountList = ArrayList()
        billData.accountName = ""
        billData.orderDate = format.format(Date())
        billData.arriveDate = ""
        billData.remark = ""
        // The automatic summary used here ends with a colon, unlike the one set in
        // loadPermissions.
        billData.summary = if (Misc.toBoolean(permissionMap["录入单据时单据自动生成摘要"])) "APP提交单据:" else ""
        billData.deliveryAddress = ""
        billData.deliveryContact = ""
        billData.deliveryMobile = ""
        billData.deliveryPhone = ""
        billData.staffMobile = ""
        billData.staffPhone = ""
        billData.payMoney = BigDecimal.ZERO
        billData.settlementId = 0
        billData.settlementName = ""
        billData.partnerMobile = ""
        billData.partnerTel = ""
        billData.previousBalance = BigDecimal.ZERO
        billData.previousPrepay = BigDecimal.ZERO
        billData.printCount = 0
        billData.deliveryMode = 0
        billData.relatedPartnerId = 0
        billData.relatedPartnerName = ""
        billData.otherAccountName = ""
        refreshOrderNo()
    }

    // Restores the bill stored locally by onSubmit(false).
    override fun load() {
        val context: Context = activity
        val externalFilesDir = context.getExternalFilesDir("")
        val dir = if (externalFilesDir == null || !externalFilesDir.exists()) context.filesDir else externalFilesDir
        val fileName = BaseApplication.getBookName() + BaseApplication.getUsername() + billData.orderTypeId
        val file = File(dir, fileName)
        val bundle = AppGlobals.loadBundle(file)
        // The bill is restored only when both the file exists and it could be read.
        if (file.exists() && bundle != null) {
            val list1 = bundle.getParcelable<ListParcel>("list1")
            if (list1 != null) {
                // The stored rows are copied into new BillItem objects so the restored lists hold
                // items rather than plain maps.
                list1.list = list1.list.map { BillItem(HashMap<String, Any>(it)) as Map<String, String> }
            }
            val list2 = bundle.getParcelable<ListParcel>("list2")
            if (list2 != null) {
                list2.list = list2.list.map { BillItem(HashMap<String, Any>(it)) as Map<String, String> }
            }
            // The current cache is dropped before the stored bill's data is copied in through
            // setBillData.
            dataHolder.dropCache().start(activity.lifecycle)
            setBillData(BillOrder(bundle))
            AppUtils.showMessage(activity, "提取暂存单据成功")
            master.refreshView()
            // Marks that a locally stored bill was restored into this screen.
            draftLoaded = true
        } else {
            AppUtils.showMessage(activity, "你没有暂存本地的单据")
        }
    }

    override fun setBillData(data: BillOrder) {
        var noCashAccount = true
        // A different order is copied in with its items, taking its cache's sId, and every detail
        // is refreshed.
        if (billData !== data) {
            val sql = data.sql
            if (sql != null) {
                dataHolder.sId = sql.sId
            }
            fromDataSet(data, true)
            for (detail in detailList) {
                detail.refreshView()
            }
        } else if (billData.items.isEmpty() && billData.selected.isEmpty()) {
            if (billData.bundle.getBoolean("fromPartner", false)) {
                loadDefault()
            } else {
                applyDefaultSet()
            }
            billData.offline = BaseApplication.isOffMode()
            billData.orderDate = AppGlobals.DATE_FORMAT.format(Date())
            refreshOrderNo() // the date's listener comes with refresh(), after this
            if (billData.accountList.any { Misc.parseInt(it["PayType"]) == 0 }) {
                noCashAccount = false
            }
            // A new bill with no cash-type account starts on the cash account when the permission
            // asks for it.
            if (noCashAccount && !billData.isEdit) {
                if (permissionMap["录入单据时默认单据收付款账户为现金账户"] as Boolean) {
                    onCashChanged(BigDecimal.ZERO)
                }
            }
        } else {
            // The same order with items is copied onto itself. The identity checks in fromDataSet
            // keep its lists from being cleared.
            fromDataSet(data, true)
        }
        billData.createTime = Date()
        // The creator is written only for new bills, so an edited bill keeps its own creator.
        if (!billData.isEdit) {
            billData.bundle.putString("制单人", BaseApplication.getEmpName())
        }
        val sql = dataHolder
        println(sql)
        // Passing null writes nothing to the cache.
        onItemChanged(null, 0)
    }

    override fun onPrintRequest() {
        // A print started from the menu treats the bill as unposted and not part of a submit, so
        // it is validated first.
        printBillData(false, false)
    }

    override fun bindField(key: String) {
        val data = billData
        when (key) {
            "orderno" -> {
                // An order number containing a double quote is rejected with a message and the old
                // value kept, or "" when there was none.
                data.setTransformer("orderno") { old: String?, n: String ->
                    if (n.contains("\"")) {
                        AppUtils.showMessage(activity, "单据编号不得包含双引号")
                        old ?: ""
                    } else {
                        n
                    }
                }
            }
            "orderdate" -> {
                // Each key is bound only once. A second call returns so no second listener is
                // added.
                if (billData.hasListener(key)) {
                    return
                }
                // The value must match the four-two-two digit pattern. A change refreshes the
                // order number unless a bulk copy is running or the date is empty.
                data.addValidator("orderdate") { value: String -> pattern.matcher(value).matches() }
                    .listen("orderdate") { _: String?, n: String ->
                        if (!dataUpdating && n.isNotEmpty()) {
                            refreshOrderNo()
                        }
                    }
            }
            "accountList" -> {
                if (billData.hasListener(key)) {
                    return
                }
                data.listen("accountList") { _: List<Map<String, String>>?, n: List<Map<String, String>> ->
                    val map: Map<String, String> = if (n.lastIndex >= 0) n[0] else emptyMap()
                    // Several accounts set the id to -99999 and the name to 多账户. A single account
                    // takes its own id and name.
                    billData.accountId = if (n.size > 1) -99999 else Misc.parseInt(map["账户ID"])
                    if (n.size > 1) {
                        billData.accountName = "多账户"
                    } else {
                        billData.accountName = map["账户名称"] ?: ""
                    }
                }
            }
            "paymoney" -> {
                data.setTransformer("paymoney") { _: Any?, any: Any ->
                    var money = Misc.parse(any)
                    val accounts = billData.accountList.filter { Misc.parseInt(it["PayType"]) == 0 }
                    // Too many decimals are rounded through the money format with a message. An
                    // amount over the limit becomes zero.
                    if (money.scale() > AppGlobals.MONEY_SCALE) {
                        AppUtils.showMessage(activity, "超过金额位数限制")
                        money = money.toMoneyString().toBigDecimalValue()
                    } else if (Misc.isOverLimit(money, activity, true)) {
                        AppUtils.showMessage(activity, "超过金额上限")
                        money = BigDecimal.ZERO
                    }
                    // Without any cash-type account, the amount is always forced to zero.
                    if (accounts.isEmpty()) {
                        money = BigDecimal.ZERO
                    }
                    money
                }
            }
            "arrivedate" -> {
                data.addValidator("arrivedate") { value: String -> pattern.matcher(value).matches() }
                    .setTransformer("arrivedate") { old: String?, n: String ->
                        if (n.isNotEmpty() && n < data.orderDate) old ?: "" else n
                    }
            }
            "preferential" -> {
                data.setTransformer("preferential") { _: Any?, n: Any ->
                    val value = Misc.parse(n)
                    var result = Misc.parse(value)
                    val limits = PermissionListUtil.getValueCache()
                    // The allowed maximum comes from the cached value for this order type when
                    // that is positive; otherwise it is 9.99999999E08.
                    val maxDiscount = if (((limits["允许整单优惠" + billData.orderTypeId] as Double?) ?: 0.0) > 0.0) {
                        (limits["允许整单优惠" + billData.orderTypeId] as Double?) ?: 0.0
                    } else {
                        9.99999999E08
                    }
                    val range = 0.0..maxDiscount
                    // Bills with more than one detail check the permission key with the out
                    // suffix.
                    val limited = permissionMap["允许整单优惠限额" + (if (detailList.size > 1) "out" else "")] as Boolean
                    // The check runs only for a positive value with the limit permission set. With
                    // a maximum of 50, a value of 80 becomes zero with a message and 30 is kept.
                    if (limited && value.compareTo(BigDecimal.ZERO) > 0 && value.toDouble() !in range) {
                        AppUtils.showMessage(activity, "超过允许系统允许优惠范围0-" + range.endInclusive.toDecimalString())
                        result = BigDecimal.ZERO
                    }
                    result
                }
            }
            else -> {
            }
        }
    }

    abstract override fun setLoading(z: Boolean)

    /**
     * Replaces, at the given item-list index, the entry matching item; removeItem calls it before
     * updateItem.
     */
    abstract fun setItem(i: Int, item: G)

    /**
     * Returns the items of one list by item-list index. An empty result makes loadAmounts skip the
     * cache.
     */
    abstract fun getItems(i: Int): List<G>

    companion object {
        // Used as a whole-string match by the order date and arrive date validators. It checks
        // only the digit counts and dashes, not month or day ranges.
        @JvmField
        val pattern: Pattern = Pattern.compile("[\\d]{4}-[\\d]{2}-[\\d]{2}")
    }
}
