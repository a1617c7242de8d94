/*
 * Drives the header form of a bill editor: it binds each shown bill field to a text view, opens a
 * chooser screen when a field is tapped, and hands the chooser's result back to the presenter.
 * setPresenter must run first, because it supplies basePres, billData and delegateItem, which
 * nearly every method reads. showBillData then merges the permission map into formState, sets the
 * two view flags and calls isEditable, which builds the adapter's item list from settings saved
 * per bill type. Values are read through ValueLookup, which checks formState before delegateItem,
 * and edits come back through formatters registered in bindValue that set change bits and update
 * payment rows.
 */
package app.bill

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.adapter.RecyclerListAdapter
import app.report.BillEditFragment
import app.report.PhotoFragment
import app.report.PopupBuilder
import app.util.AppUtils.formatMoney
import app.util.AppUtils.parse
import app.util.AppUtils.toBoolean
import app.util.AppUtils.toInt
import app.util.BuildFlags
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.ParcelableList
import app.util.PrefsHelper
import app.util.StringUtils
import app.view.MapValueSource
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.AccountChoose
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.CustomerManage
import com.fensatra.t1fxzyb.activity.DeliveryAddChoose
import com.fensatra.t1fxzyb.activity.EDchoiceActivility
import com.fensatra.t1fxzyb.activity.MemberShipCheck
import entry.BillAmounts
import entry.BillShownItem
import flow.Consumer
import flow.FlowWarp
import java.io.File
import org.json.JSONArray
import unnamed.JsonArrays

/**
 * @param <G> 数据
 * @param <P> presenter
 */
abstract class BaseBillFragment<G, P> : BillEditFragment<ActivityBinding>(), View.OnClickListener,
    BaseContract<G, P> {
    /**
     * Bottom bar binding, inflated into the root in onCreateView; onViewCreated reads it to wire
     * the reset and print buttons.
     */
    protected lateinit var bottomBinding: MapValueSource

    /**
     * Photo popup fragment, built on the first ItemViewHolder.bind and reused after that; files
     * reads its existing files, or gives an empty list while it is still null.
     */
    private var billSetting: PhotoFragment? = null


    /**
     * Set only by setPresenter; it is lateinit, so a click or binding that comes before that call
     * throws.
     */
    lateinit var basePres: BillPresenter5<G>


    //查看成本权限
    protected var canViewCost = false
        /**
         * Written only by showBillData; it is true only when the permission map holds exactly true
         * for the cost key.
         */
        private set

    //查看金额权限
    protected var canViewAmount = false
        /**
         * Written only by showBillData; it also seeds amountVisible there and gates the account
         * chooser and paymoney editing.
         */
        private set

    private val views: MutableList<View> = ArrayList()
    /**
     * Reset asks for confirmation only when the bill can be paid and already has detail rows, so
     * the selected goods are not cleared without warning; in every other case it reloads at once.
     * Both paths reload through basePres.load and then refresh the adapter.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.reset -> {
                var msg = ""
                if (billData.canPayBill() &&
                    !billData.details.isEmpty()
                ) {
                    msg = "重置会清除现在已选择商品信息!是否继续?"
                }
                // msg is non-empty only in the payable-with-details case above; an empty msg means
                // no dialog is shown.
                if (msg.isNotEmpty()) {
                    DialogUtils.showConfirm(context, msg, { dialog: DialogInterface?, which: Int ->
                        basePres.load()
                        adapter.notifyDataSetChanged()

                    }, null, false)
                } else {
                    basePres.load()
                    adapter.notifyDataSetChanged()
                }
            }

            // Print goes straight to the presenter's release, with no confirmation.
            R.id.print -> basePres.release()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The bottom bar is attached to the superclass root with attachToRoot true, so it becomes
        // a child of that ViewGroup and the same root is returned.
        var root = super.onCreateView(inflater, container, savedInstanceState)
        if (root != null) {
            bottomBinding = MapValueSource.inflate(inflater, root as ViewGroup, true)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both buttons share this fragment as their listener; onClick tells them apart by view id.
        bottomBinding?.reset?.setOnClickListener(this)
        bottomBinding?.print?.setOnClickListener(this)
    }

    /**
     * Every list row uses ItemViewHolder over an empty layout; its bind places the photo popup
     * fragment instead of filling the inflated view.
     */
    override fun createCustomHolder(context: Context): RecyclerListAdapter.ItemHolder<BillShownItem> {
        return ItemViewHolder(
            context,
            View.inflate(context, R.layout.emptylayout, null)
        )
    }

    /**
     * One ValueLookup, created on first access and shared by getValueLookup and getEvaluator.
     */
    private val valueLookupLazy: Lazy<ValueLookup> = lazy { ValueLookup() }
    inner class ValueLookup : BillValueLookup {
        /**
         * Resolves a key in three steps: "costaccount" is computed from the payment rows;
         * otherwise formState wins whenever it contains the key, even if the stored value is null;
         * otherwise delegateItem.readValue supplies it. The type argument is not used, and the
         * result is an unchecked cast to T, so a wrong type fails only where the caller uses the
         * value.
         */
        override fun <T> lookup(key: String, type: Int): T {
            if (key == "costaccount") {
                // Rows with PayType 2 decide the result: two or more give a fixed multi-account
                // label, one gives its account name, and none gives an empty string. E.g. rows
                // with PayType 2, 0, 2 give two matches, so the label.
                val accounts = billData.rows.filter { r -> toInt(r["PayType"]) == 2 }
                return (if (accounts.size > 1) {
                    "现金银行多账户"
                } else {
                    accounts.firstOrNull()?.get("账户名称") as String? ?: ""
                }) as T
            }
            var fieldValue: Any? = null
            if (formState.containsKey(key)) {
                fieldValue = formState[key] // 由 key 找 值
                return fieldValue as T
            }
            fieldValue = delegateItem.readValue(Any::class.java, null, key)
            return fieldValue as T
        }
    }

    /**
     * Always the same lazily created instance, also returned by getEvaluator.
     */
    override fun getValueLookup(): BillValueLookup {
        return valueLookupLazy.value
    }

    override fun getEvaluator(): BillValueLookup = getValueLookup()

    /**
     * Delegates to isItemEditable, which adds the permission and auto-summary rules to the
     * superclass answer.
     */
    override fun isEditable(item: BillShownItem): Boolean = isItemEditable(item)

    /**
     * Gravity and typeface are set first so every key starts end-aligned in the default face. Keys
     * with no branch use the superclass binding; the four delivery keys call super first and then
     * register a formatter that shows the raw value and sets its own change bit.
     */
    override fun bindValue(value: TextView, showItem: BillShownItem) {
        value.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        value.setTypeface(Typeface.DEFAULT)
        val key: String = showItem.key
        when (key) {
            "paymoney" -> {
                value.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                // On stock orders the amount shows only when amountVisible and canViewCost are
                // both true; on other bills amountVisible alone decides. Hidden amounts show as
                // asterisks.
                delegateItem.bindTextView(showItem.key, value, { value: TextView, key: String, data: Any ->
                    val visible = if (billData.isStockOrder()) amountVisible && canViewCost else amountVisible
                    value.text = if (visible) formatMoney(data) else "***"
                })
                // Edit handler: it sets change bit 64, then writes the formatted amount into the
                // payment field of the single PayType 0 row, or an empty string when the amount is
                // zero. With several PayType 0 rows it leaves the split to basePres.setAmount, and
                // with none it changes no row. E.g. entering 0 with one PayType 0 row clears that
                // row's payment amount.
                delegateItem.registerTextFormatter(showItem.key, { valueView: TextView, key: String, data: Any ->
                    delegateItem.markChanged(64)
                    val money = if (parse(data).toDouble() == 0.0) "" else formatMoney(data)
                    val rows = billData.rows.filter { r ->
                        toInt(r["PayType"]) == 0
                    }
                    val map = rows.firstOrNull()
                    if (rows.size == 1) {
                        map?.set("支付金额", money)
                    } else if (rows.size > 1) {
                        basePres.setAmount(parse(data))
                    }
                })
            }

            "cardpayvalue" -> {
                delegateItem.bindTextView("cardpayvalue", value, { value: TextView, key: String, data: Any ->
                    value.text = data.toString()
                })
            }

            "alreadypay" -> {
                // Already-paid amounts follow amountVisible only, with no cost check.
                delegateItem.bindTextView("alreadypay", value, { value: TextView, key: String, data: Any ->
                    value.text = if (amountVisible) formatMoney(data) else "***"
                })
            }

            "alreadyprepay" -> {
                delegateItem.bindTextView("alreadyprepay", value, { value: TextView, key: String, data: Any ->
                    value.text = if (amountVisible) formatMoney(data) else "***"
                })
            }

            "auditid" -> {
                // When auditLevel is zero or below, the text is a fixed multi-level audit label
                // instead of the bound value.
                delegateItem.bindTextView("audit", value, { value: TextView, key: String, data: Any ->
                    value.text = if (billData.auditLevel <= 0) "多级审核" else data.toString()
                })
            }

            "deliveryadd" -> {
                super.bindValue(value, showItem)
                delegateItem.registerTextFormatter(showItem.key, { view: TextView, key: String, data: Any ->
                    view.text = data.toString()
                    delegateItem.markChanged(2)
                })
            }

            "deliveryman" -> {
                super.bindValue(value, showItem)
                delegateItem.registerTextFormatter("deliveryman", { view: TextView, key: String, data: Any ->
                    view.text = data.toString()
                    delegateItem.markChanged(4)
                })
            }

            "deliveryMobile" -> {
                super.bindValue(value, showItem)
                delegateItem.registerTextFormatter("deliveryMobile", { view: TextView, key: String, data: Any ->
                    view.text = data.toString()
                    delegateItem.markChanged(2048)
                })
            }

            "deliveryPhone" -> {
                super.bindValue(value, showItem)
                delegateItem.registerTextFormatter("deliveryPhone", { view: TextView, key: String, data: Any ->
                    view.text = data.toString()
                    delegateItem.markChanged(4096)
                })
            }

            else -> super.bindValue(value, showItem)
        }
    }

    /**
     * Clears focus and hides the keyboard, records the tapped item in currentItem so the returned
     * result can be matched to it, then starts a chooser for the key. Results come back through
     * onActivityResult to the presenter; the request code is 0 or 1 per key as written.
     */
    override fun onItemClick(view: View, showItem: BillShownItem) {
        refreshView()
        currentItem = showItem
        when (showItem.key) {
            "partnerid" -> {
                val intent = Intent(activity, CustomerManage::class.java)
                intent.putExtra("choice", true)
                intent.putExtra("title", "往来单位列表")
                // Order of checks matters: a discount bill gets 0 before the order type is looked
                // at; type 3 keeps 4, type 4 gets 3, any other editable bill gets 3, and all else
                // stays 4.
                var custtype = 4
                if (billData.hasDiscount()) {
                    custtype = 0
                } else if (billData.orderTypeId == 3) {
                    custtype = 4
                } else if (billData.orderTypeId == 4) {
                    custtype = 3
                } else if (billData.isBillEditable()) {
                    custtype = 3
                }
                intent.putExtra("custtype", custtype)
                intent.putExtra("includestop", 0)
                startActivityForCode(intent, 0)
            }

            "outstockid" -> {
                val intent = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )

                intent.putExtra("callno", 62)
                intent.putExtra("title", "仓库选择列表")
                // Stopped entries are included only for order type 1002.
                intent.putExtra("includestop", if (billData.orderTypeId == 1002) 1 else 0)
                intent.putExtra("inorout", 1)
                intent.putExtra("ordertypeid", billData.orderTypeId)
                startActivityForCode(intent, 1)
            }

            "storeid" -> {
                val intent = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )
                intent.putExtra("callno", 62)
                intent.putExtra("title", "仓库选择列表")
                intent.putExtra(
                    "includestop",
                    if (intArrayOf(1002).contains(billData.orderTypeId)
                    ) 1 else 0
                )
                // Same chooser as the out-stock field, but inorout is 2 and the request code is 0.
                intent.putExtra("inorout", 2)
                intent.putExtra("ordertypeid", billData.orderTypeId)
                startActivityForCode(intent, 0)
            }

            "staffid" -> {
                val intent = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )
                intent.putExtra("callno", 63)
                intent.putExtra("title", "职员选择列表")
                intent.putExtra("includestop", 0)
                startActivityForCode(intent, 0)
            }

            "departid" -> {
                val intent = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )
                intent.putExtra("callno", 64)
                intent.putExtra("title", "部门选择列表")
                intent.putExtra("includestop", 0)
                startActivityForCode(intent, 0)
            }

            "vipCard" -> {
                val cardInent = Intent(
                    activity,
                    MemberShipCheck::class.java
                )
                cardInent.putExtra("ordertypeid", billData.orderTypeId)
                cardInent.putExtra("orderdate", billData.orderDate)
                cardInent.putExtra("departid", billData.departId)
                startActivityForCode(cardInent, 0)
            }

            "settleid" -> {
                val intent = Intent(
                    activity,
                    CustomerManage::class.java
                )
                intent.putExtra("choice", true)
                intent.putExtra("title", "结算单位列表")
                // The stock check comes first, so a stock order that also has a discount still
                // gets 4.
                var custtype = 4
                if (billData.isStockOrder()) {
                    custtype = 4
                } else if (billData.hasDiscount()) {
                    custtype = 0
                } else {
                    custtype = 3
                }
                intent.putExtra("custtype", custtype)
                intent.putExtra("includestop", 0)
                startActivityForCode(intent, 1)
            }

            "deliveryadd" -> {
                // A partner must be chosen first; for a payable bill the payer id is passed
                // instead of partnerId.
                if (billData.partnerId <= 0) {
                    DialogUtils.showMessage(context, "请先选择往来单位")
                } else {
                    val intent = Intent(
                        activity,
                        DeliveryAddChoose::class.java
                    )
                    intent.putExtra("title", "送货人地址列表")
                    intent.putExtra(
                        "partnerid",
                        if (billData.canPayBill()) billData.getPayerId() else billData.partnerId
                    )
                    var vipno = 0
                    val fieldMap = billData.getFieldMap()
                    // The card id from the field map goes through toInt before being sent as
                    // vipNo.
                    vipno = toInt(fieldMap.get("卡ID"))

                    intent.putExtra("vipNo", vipno)
                    startActivityForCode(intent, 1)
                }
            }

            "deliveryman" -> {
                val intent = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )
                intent.putExtra("callno", 63)
                intent.putExtra("title", "送货人选择列表")
                intent.putExtra("includestop", 0)
                startActivityForCode(intent, 1)
            }

            "auditid" -> {
                val intent = Intent(
                    activity,
                    EDchoiceActivility::class.java
                )
                intent.putExtra("callno", 98)
                intent.putExtra("ordertypeid", billData.orderTypeId)
                intent.putExtra("title", "审核人选择")
                startActivityForCode(intent, 0)
            }

            "accountid" -> {
                // Without amount permission, discount and stock bills are refused here; other bill
                // types pass this check.
                if (!canViewAmount && (billData.hasDiscount() || billData.isStockOrder())) {
                    DialogUtils.showMessage(context, R.string.author_forbidden)
                    return
                }
                // The account chooser opens only after the session's flow 0 emits amounts, and the
                // subscription is tied to this fragment's lifecycle. No session or no flow means
                // the tap does nothing; a flow error shows an error dialog.
                val session = billData.getSession()
                if (session != null) {
                    val outputFlow: FlowWarp<BillAmounts>? = session.queryFlow(0)
                    if (outputFlow != null) {
                        outputFlow.subscribe(getLifecycle(), Consumer<BillAmounts> { amounts ->
                            //多账号判断
                            val intent = Intent(
                                activity, AccountChoose::class.java
                            )
                            intent.putExtra("ordertypeid", billData.orderTypeId)
                            intent.putExtra("partnerid", billData.partnerId)
                            if (billData.isStockOrder()) {
                                // Stock orders allow several accounts only with both amount and
                                // cost permission; other bills allow them only when there is no
                                // discount.
                                intent.putExtra("multiAccount", canViewAmount && canViewCost)
                            } else {
                                intent.putExtra("multiAccount", !billData.hasDiscount())
                            }
                            // payorin is 1 for type 3 and 0 for type 4; any other type gets 0 when
                            // the bill is editable and 1 otherwise.
                            when (billData.orderTypeId) {
                                3 -> intent.putExtra("payorin", 1)

                                4 -> intent.putExtra("payorin", 0)

                                else -> {
                                    val isInStock = billData.isBillEditable()
                                    intent.putExtra("payorin", if (isInStock) 0 else 1)
                                }
                            }
                            intent.putExtra("calculate", amounts.totalDisMoney.toDouble())
                            intent.putExtra("isEmpty", billData.details.isEmpty())
                            // Only PayType 0 rows with a payment amount above zero are sent,
                            // wrapped in ParcelableList so they can travel in the intent.
                            val accounts: MutableList<Any?> = ArrayList()
                            for (acc in billData.rows) {
                                if (toInt(acc["PayType"]) == 0 && parse(acc["支付金额"]).toDouble() > 0.0) {
                                    accounts.add(acc)
                                }
                            }
                            intent.putExtra("accounts", ParcelableList(accounts))
                            startActivityForCode(intent, 0)
                        }, Consumer<Throwable> { error -> DialogUtils.showError(context, error) })
                    }
                }
            }

            "orderno" -> {
                // The tapped view is cast to TextView; an empty order number makes the presenter
                // hide, and a non-empty one does nothing.
                val textview = view as TextView
                if (TextUtils.isEmpty(textview.text.toString())) {
                    basePres.hide()
                }
            }

            else -> super.onItemClick(view, showItem)
        }
    }

    /**
     * Starts from the superclass answer. paymoney is editable only when super allows it and the
     * amount is visible: stock orders need both cost and amount permission, other bills amount
     * permission. notes is editable even if super says no, unless formState turns on automatic
     * summaries. Every other key returns super's answer unchanged.
     */
    override fun isItemEditable(showItem: BillShownItem): Boolean {
        val editable = super.isEditable(showItem)
        val key = showItem.key
        if (key == "paymoney") {
            val hidden = if (billData.isStockOrder()) !canViewCost || !canViewAmount else !canViewAmount
            if (!editable || hidden) {
                return false
            }
        } else {
            if (key != "notes") {
                return editable
            }
            if (toBoolean(formState["录入单据时单据自动生成摘要"])) {
                return false
            }
        }
        return true
    }

    /**
     * Shows the activity's loading state with the given flag; nothing happens when the context is
     * not a BaseActivity.
     */
    override fun setEditable(editable: Boolean) {
        val baseActivity: BaseActivity? = context as? BaseActivity
        baseActivity?.showLoading(editable)
    }

    // 按单据设置筛选并排列显示项
    override fun isEditable(): Boolean {
        // Builds the adapter's items and always returns false; with no context nothing is built.
        // Saved entries for this bill type are taken two at a time as title and flag, and only
        // pairs whose flag is true keep a copy of the matching shown item, in saved order. E.g.
        // [A, true, B, false, C, true] keeps copies of A and C; a title that matches no item is
        // dropped.
        val context = context
        if (context != null) {
            val prefs = PrefsHelper.getBookPreferences(context, billData.orderTypeId)
            val masterSetting = prefs.getString("bill_setting_master", "")
            var items: List<BillShownItem> = getShowItems()
            if (!masterSetting.isNullOrEmpty()) {
                val data = JSONArray(masterSetting)
                val details = JsonArrays.toListOfLists(data)
                val customDefault: MutableList<BillShownItem> = ArrayList()
                for (pair in details.chunked(2).filter { it.size > 1 && toBoolean(it[1]) }) {
                    val title = pair[0]
                    val shownItem: BillShownItem? = items.firstOrNull { shown -> shown.title == title }
                    val itemCopy: BillShownItem? = shownItem?.copy()
                    if (itemCopy != null) {
                        customDefault.add(itemCopy)
                    }
                }
                items = customDefault
            }

            // Each kept key is marked editable on delegateItem and passed to basePres.setMessage,
            // in list order.
            for (it in items) {
                delegateItem.markEditable(it.key)
                val epkey = it.key
                basePres.setMessage(epkey)
            }
            // In staging builds the departid item is removed before the list is shown.
            if (BuildFlags.isStaging) {
                val mc = items.toMutableList()
                mc.removeAll(DepartIdFilter)
                adapter.setItems(mc)
            } else {
                adapter.setItems(items.toMutableList())
            }
        }
        return false
    }


    /**
     * Must come before any other call: billData and delegateItem both become the presenter's
     * billView. The cast to BillPresenter5 is unchecked.
     */
    override fun setPresenter(p: P) {
        basePres = p as BillPresenter5<G>
        billData = basePres.billView
        delegateItem = basePres.billView
    }

    /**
     * true schedules hiding the loading state, false hides it at once.
     */
    override fun setSelectable(selectable: Boolean) {
        val baseActivity: BaseActivity? = context as? BaseActivity
        if (selectable) {
            baseActivity?.scheduleHideLoading()
        } else {
            baseActivity?.hideLoading()
        }
    }

    /**
     * Permissions are merged into formState so ValueLookup and the auto-summary check can read
     * them; amountVisible starts equal to canViewAmount, and the item list is then rebuilt through
     * isEditable.
     */
    override fun showBillData(permission: ConfigLoader.PermissionMap) {
        formState.putAll(permission)

        canViewAmount = permission["查看金额权限"] == true
        canViewCost = permission["查看成本权限"] == true

        amountVisible = canViewAmount
        isEditable()
    }

    /**
     * 清空编辑焦点，隐藏键盘
     */
    override fun refreshView() {
        val baseActivity: BaseActivity? = activity as? BaseActivity
        baseActivity?.clearFocusAndHideKeyboard()
    }

    override fun onActivityResult(i1: Int, i2: Int, data: Intent?) {
        // Missing extras become an empty bundle, so the presenter never gets null.
        val bundle = data?.extras ?: Bundle()
        // The presenter gets the request code, the result code, -1 and the bundle; the superclass
        // handles the result only when the presenter returns false.
        if (!basePres.handleResult(i1, i2, -1, bundle)) {
            super.onActivityResult(i1, i2, data)
        }
    }

    /**
     * 标题
     */
    final override fun getKeys(): List<String> {
        // Returns the titles, not the keys, of every show item, including those left out by saved
        // settings.
        return getShowItems().map { item ->
            item.title
        }
    }


    override fun getShownItem(key: String): BillShownItem? {
        // First adapter item with the key, or null; items removed by the saved settings or the
        // staging filter are not found.
        return adapter.items.firstOrNull { item -> item.key == key }
    }

    override val files: List<File>
        get() {
            return billSetting?.existingFiles ?: emptyList()
        }

    /**
     * Titles of the show items that are present in the adapter, in getShowItems order rather than
     * adapter order.
     */
    final override fun getLabels(): Array<String> {
        return getShowItems().filter { item ->
            adapter.items.any { shown -> shown.key == item.key }
        }.map { item ->
            item.title
        }.toTypedArray()
    }

    override fun onRefresh() {}

    /**
     * Predicate that removeAll uses to drop the departid item in staging builds.
     */
    object DepartIdFilter : Function1<BillShownItem, Boolean> {
        override operator fun invoke(it: BillShownItem): Boolean {
            return it.key == "departid"
        }
    }

    inner class ItemViewHolder(private val context: Context, view: View) :
        RecyclerListAdapter.ItemHolder<BillShownItem>(
            view
        ) {

        /**
         * The first call builds the photo popup, later calls reuse it. If parentLayout exists the
         * popup replaces its contents; otherwise, 100 ms later, the root is widened to the screen
         * width if needed and bind runs again, repeating until the layout is there.
         */
        override fun bind(adapter: RecyclerListAdapter<BillShownItem>, position: Int, item: BillShownItem) {

            if (billSetting == null) {
                val builder = PopupBuilder(context, 4).addTitle(item.title)
                var orderId = 0
                // orderId is assigned inside the condition so the thumbnail loop can use it;
                // thumbnails are added only for a positive bill id on a bill that is not flagged.
                if ((billData.getValue2("单据ID", 0) as Int).also { orderId = it } > 0 &&
                    !billData.isFlagged
                ) {
                    val orderTypeId = billData.orderTypeId
                    // Four thumbnail addresses, indices 1 to 4, each built from the order id,
                    // order type, index and user id joined with commas.
                    for (i in 1..4) {
                        builder.addThumb(
                            StringUtils.buildUrl(
                                "BSImageBill.api",
                                StringUtils.join(arrayOf(orderId, ',', orderTypeId, ',', i, ',', BaseApplication.getUserID()))
                            )
                        )
                    }
                }
                // After this billSetting is non-null, so later binds skip the build.
                billSetting = builder.build().setCancelable(true).createWindow()
            }
            if (getView()?.findViewById<View?>(R.id.parentLayout) != null) {
                parentFragmentManager.beginTransaction().replace(R.id.parentLayout, billSetting!!).commit()
            } else {
                // 布局未就绪时延迟重试
                rootView.postDelayed({
                    val layoutParams =
                        rootView.layoutParams
                    if (layoutParams.width != resources.displayMetrics.widthPixels) {
                        layoutParams.width =
                            resources.displayMetrics.widthPixels
                        rootView.layoutParams = layoutParams
                    }
                    bind(adapter, position, item)
                }, 100L)
            }
        }
    }
}
