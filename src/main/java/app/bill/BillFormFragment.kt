/*
 * Builds and binds the header form of a bill. getShowItems assembles the ordered field list,
 * adding fields depending on online mode, order-type flags, permissions and the build flag. The
 * "pricerate" spinner depends on a price-column list fetched by SQL code 179 and cached in
 * mapList. The first bind starts the fetch, and the success handler stores the rows and refreshes
 * the fields. Choosing a price is checked against permissions before it is written to billView.
 * Printing and the point fields get their own handling, and every other key falls through to
 * BillFragment.
 */
package app.bill

import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import app.api.FormRequestBody
import app.util.AppUtils
import app.util.BuildFlags
import app.util.DialogUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.SqlDataResponse
import entry.ViewType

class BillFormFragment : BillFragment<BillObserver>(), BillMapper {
    /**
     * Price-column rows with "FieldCaption" and "FieldIniCaption" keys. The field stays null until
     * loadPriceList succeeds, and it stays null after a failed load, so the next pricerate bind
     * tries again.
     */
    private var mapList: List<Map<String, String>>? = null

    /**
     * The order of this list is the display order. Fixed fields come first, then optional payment
     * fields, then audit and delivery fields, with invoice and business-type spinners spliced in
     * near the top when the build flag is set.
     */
    override fun getShowItems(): List<BillShownItem>
        {
            return arrayListOf(
                BillShownItem(
                    "orderdate",
                    "单据日期",
                    "orderdate",
                    ViewType.Text + ShowType.DATA + ClickType.DATE,
                    authKey = "[允许修改单据日期]"
                ),
                BillShownItem(
                    "orderno",
                    "单据编号",
                    "orderno",
                    ViewType.InputText + ShowType.NORMAL_TEXT,
                    authKey = "[允许修改单据编号]"
                ),
                BillShownItem(
                    "partnerid",
                    "往来单位",
                    "partner",
                    ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
                ),
                BillShownItem(
                    "staffid",
                    "经手人",
                    "staff",
                    ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
                ),
                BillShownItem(
                    "outstockid",
                    "出库仓库",
                    "outstock",
                    ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
                ),
                BillShownItem(
                    "settleid",
                    "结算单位",
                    "settle",
                    ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
                ),
                BillShownItem(
                    "departid",
                    "部门",
                    "depart",
                    ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART
                ),
                BillShownItem(
                    "pricerate",
                    "默认价格",
                    "pricerate",
                    ViewType.Spinner + ShowType.NORMAL_TEXT
                ),
                BillShownItem(
                    "alreadypay",
                    "此前应收",
                    "alreadypay",
                    ViewType.Text + ShowType.MONEY
                ),
                BillShownItem(
                    "alreadyprepay",
                    "此前预收",
                    "alreadyprepay",
                    ViewType.Text + ShowType.MONEY
                ),
                BillShownItem(
                    "arrivedate",
                    "收款日期",
                    "arrivedate",
                    ViewType.Text + ShowType.DATA + ClickType.DATE
                ),
                BillShownItem(
                    "accountid",
                    "收款账户",
                    "account",
                    ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ACCOUNT
                ),
                BillShownItem(
                    "paymoney",
                    "收款金额",
                    "paymoney",
                    ViewType.InputText + ShowType.MONEY
                ),

                BillShownItem(
                    "vipCard",
                    "会员卡",
                    "memcardno",
                    ViewType.Text + ShowType.NORMAL_TEXT + ClickType.VIP
                )
            ).also {
                // Every permissions lookup here must hold a Boolean, because the "as Boolean"
                // casts throw on a missing or null entry. The point fields are offered only when
                // all five conditions hold.
                val permit = !BaseApplication.isOffMode() &&
                        AppUtils.toBoolean(bill.orderTypeMap["积分类型"]) &&
                        !(permissions["销售立账类型"] as Boolean) &&
                        permissions["允许兑换积分"] as Boolean &&
                        permissions["允许积分抵现"] as Boolean

                if (permit) {
                    it.addAll(
                        listOf(
                            BillShownItem(
                                "pointmoney",
                                "积分抵现",
                                "pointmoney",
                                ViewType.InputText + ShowType.MONEY
                            ),
                            BillShownItem(
                                "pointvalue",
                                "积分兑换",
                                "pointvalue",
                                ViewType.InputText + ShowType.INT
                            )
                        )
                    )
                }

                // Stored-value payment has the same online, order-type and ledger-type conditions
                // as the point fields, but it needs no point permission.
                if (BaseApplication.isOffMode().not()
                    && AppUtils.toBoolean(bill.orderTypeMap["储值类型"])
                    && (permissions["销售立账类型"] as Boolean).not()
                ) {
                    it.add(
                        BillShownItem(
                            "cardpayvalue",
                            "储值支付",
                            "cardpayvalue",
                            ViewType.InputText + ShowType.MONEY
                        )
                    )
                }

                // These are appended after any optional payment fields, so their position shifts
                // by zero to three entries depending on the checks above.
                it.addAll(
                    listOf(
                        BillShownItem(
                            "auditid",
                            "审核人",
                            "audit",
                            ViewType.Text + ShowType.NORMAL_TEXT,
                            authKey = "[操作员可以选择审核人]"
                        ),
                        BillShownItem(
                            "deliveryman",
                            "收货人",
                            "deliveryman",
                            ViewType.InputText + ShowType.NORMAL_TEXT
                        ),
                        BillShownItem(
                            "deliveryadd",
                            "收货地址",
                            "deliveryadd",
                            ViewType.InputText + ShowType.NORMAL_TEXT + ClickType.ADDRESS
                        ),
                        BillShownItem(
                            "deliveryMobile",
                            "收货人手机",
                            "deliveryMobile",
                            ViewType.InputText + ShowType.NORMAL_TEXT
                        ),
                        BillShownItem(
                            "deliveryPhone",
                            "收货人电话",
                            "deliveryPhone",
                            ViewType.InputText + ShowType.NORMAL_TEXT
                        ),
                        BillShownItem(
                            "notes",
                            "摘要",
                            "notes",
                            ViewType.InputText + ShowType.NORMAL_TEXT
                        ),
                        BillShownItem(
                            "additional",
                            "附加说明",
                            "additional",
                            ViewType.InputText + ShowType.NORMAL_TEXT
                        ),
                        BillShownItem(
                            "pricetracked",
                            "价格跟踪",
                            "pricetracked",
                            ViewType.CheckedBox.toFlag()
                        )
                    )
                )
                // With the flag set, invoice is inserted at index 2 and then business type at
                // index 3. The list then starts orderdate, orderno, invoicePos, bussTypePos,
                // partnerid.
                if (BuildFlags.isLocal) {
                    // The photo field is appended last, so it follows pricetracked.
                    if (!this.bill.isFlagged) {
                        it.add(
                            BillShownItem(
                                "billPhotos",
                                "单据图片",
                                "billPhotos",
                                ViewType.Custom.toFlag()
                            )
                        )
                    }

                    it.add(
                        2,
                        BillShownItem(
                            "invoicePos",
                            "发票类型",
                            "invoiceName",
                            ViewType.Spinner.toFlag()
                        )
                    )

                    it.add(
                        3,
                        BillShownItem(
                            "bussTypePos",
                            "业务类型",
                            "bussTypeName",
                            ViewType.Spinner.toFlag()
                        )
                    )
                } else {
                    // With no spinners for these two fields, fixed values are written straight
                    // into the bill so that it still carries both.
                    billView.writeValue(null, "bussType", 3)
                    billView.writeValue(null, "invoice", 1)
                }
            }
        }

    /**
     * The request carries the current user ID. The subscription is tied to the fragment lifecycle,
     * and rows are turned into string maps before they reach onPriceListLoaded.
     */
    private fun loadPriceList() {
        val formBody = FormRequestBody(BaseApplication.getUserID())
        dataCapture.fetchSqlData(code = 179, params = formBody)
            .map {
                it.toMapList()
            }
            .subscribe(lifecycle, this::onPriceListLoaded, this::onPriceListError)
    }

    private fun onPriceListLoaded(mapList: List<Map<String, String>>) {
        // The rows are stored before the refresh, so a later bindSpinner call for pricerate takes
        // the adapter branch instead of fetching again.
        this.mapList = mapList
        refreshFields()
    }

    private fun onPriceListError(e: Throwable) {
        DialogUtils.showError(context, e)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // For a bill with a non-empty category, printing waits for the price callback and
            // ignores both of its arguments. Otherwise it prints at once.
            R.id.print -> if (bill.category.length > 0) {
                presenter.setPriceCallback { _: Double, _: Boolean ->
                    presenter.print()
                }
            } else {
                presenter.print()
            }
            else -> super.onClick(v)
        }
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        // Items are refreshed before the base class handles the click.
        refreshItems()
        super.onItemClick(view, showItem)
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        if (showItem.key == "pricerate") {
            // On the first bind the spinner gets no adapter. It is bound only on a later call,
            // after the list has loaded.
            if (mapList == null) {
                loadPriceList()
            } else {
                // Position 0 is the system-default entry, followed by the captions of all rows
                // except the last. A 5-row list gives 5 entries: the default plus 4 captions.
                val adapter =
                    ArrayAdapter<String>(requireContext(), R.layout.spinneritem, R.id.textView).apply {
                        add("按系统设置")
                        // the last entry of the list is not offered
                        addAll(mapList!!.dropLast(1).map { it["FieldCaption"] })
                    }
                spinner.adapter = adapter
                // The stored index is restored without animation before the listener is attached,
                // so this restore does not write a value back.
                spinner.setSelection(billView.selectedIndex, false)
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        val index: Int
                        val caption = adapter.getItem(position)
                        // The caption is mapped back to its row by the first matching
                        // FieldCaption, and that row's FieldIniCaption is then looked up in the
                        // customer_price array. The default entry matches no row, so its tag is
                        // null, indexOf gives -1 and coerceAtLeast turns that into 0.
                        val field = mapList!!.firstOrNull { it["FieldCaption"] == caption }
                        val tag = field?.get("FieldIniCaption")
                        val tags = resources.getStringArray(R.array.customer_price)
                        index = 0.coerceAtLeast(tags.indexOf(tag))
                        // Index 0 is always allowed. Indexes 1 to 10 need the preset-price
                        // permission with that number. Index 11 also needs the cost-view
                        // permission. Any other index needs the product permission named after its
                        // tag.
                        val valid = index == 0 || when (index) {
                            in 1..10 -> permissions["商品预设售价$index"] as Boolean
                            11 -> permissions["商品${tags[index]}"] as Boolean &&
                                    permissions["查看成本权限"] as Boolean
                            else -> permissions["商品${tags[index]}"] as Boolean
                        }
                        // A disallowed choice shows a message and moves the spinner back to the
                        // default entry.
                        if (!valid) {
                            DialogUtils.showMessage(context, "你没有权限选择此价格")
                            spinner.setSelection(0, true)
                        }
                        // A disallowed choice is stored as 0, so the bill never holds an index the
                        // user is not permitted to use.
                        billView.writeValue(
                            null, showItem.key, if (valid) index else 0
                        )
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
            }
        } else {
            super.bindSpinner(spinner, showItem)
        }
    }

    override fun bindValue(value: TextView, showItem: BillShownItem) {
        // Values are right-aligned and vertically centred for every key, including those passed to
        // the base class.
        value.gravity = Gravity.END or Gravity.CENTER
        val setText = ViewBinder<TextView> { tv: TextView?, key: String?, value: Any? ->
            tv!!.text = value.toString()
        }
        val setMoney = ViewBinder<TextView> { tv: TextView?, key: String?, value: Any? ->
            tv!!.text = AppUtils.formatMoney(value)
        }
        // The point fields use the same binder both to display the value and as the text formatter
        // for the key, so money stays formatted and the point count shows as plain text.
        when (showItem.key) {
            "pointmoney" -> {
                billView.bindField(showItem.key, value, setMoney)
                billView.registerTextFormatter(showItem.key, setMoney)
            }
            "pointvalue" -> {
                billView.bindField(showItem.key, value, setText)
                billView.registerTextFormatter(showItem.key, setText)
            }
            else -> super.bindValue(value, showItem)
        }
    }
}
