/*
 * Shows a bill's goods lines as a list. Each row has fixed fields (name, code, unit, quantity,
 * price) plus extra fields chosen from a saved setting for each order type. loadDefaults fills
 * shownItems from that setting. bindItem then gives each shown item a sub layout and ties its view
 * to a key on the BillEntry through ViewBinder, and edits go back through
 * basePresenter.updateItem. Permission entries and the showPrice, showCost, showAvailable and
 * showStockNum flags decide what is visible, editable or masked as "***". After a line changes or
 * is removed, scrollToItem scrolls to it, and 300 ms later the handler shakes the row and may
 * focus its quantity input.
 */
package app.bill

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.adapter.RecyclerListAdapter
import app.order.childViews
import app.order.showProgress
import app.report.OrderQueryFragment
import app.report.ScanSettingsFragment
import app.util.BuildFlags
import app.util.CommonData
import app.util.DialogUtils
import app.util.Misc
import app.util.ConfigLoader
import app.util.PrefsHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BillActivity
import com.fensatra.t1fxzyb.activity.GoodsBatchFilter
import com.fensatra.t1fxzyb.activity.GoodsSelectListActivity
import com.fensatra.t1fxzyb.activity.SalesHistory
import entry.BillAmounts
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import org.json.JSONArray
import roundTo
import toObjectList

/**
 * P is passed through to BaseDetailFragment and BillController. listType selects which of the
 * bill's goods lists this page shows, and postFix selects this page's variant of permission names.
 */
abstract class BaseBillFragment3<P> : BaseDetailFragment<BillEntry, BillItem, P>(), BillController<P> {
    private val builder = StringBuilder()

    // Shakes the row scrolled to last, then focuses its quantity input when the shake ends
    private val handler =
        Handler(Looper.myLooper()!!) { message: Message ->
            val position = message.arg1
            // A later scrollToItem overwrites shakePosition, so a message posted earlier no longer
            // matches and is ignored; only the newest request shakes a row.
            if (position != shakePosition) return@Handler false

            // getChildAt takes an index among the attached children, so the adapter position is
            // turned into one by subtracting the first visible position. For example, position 12
            // with first visible 10 gives child 2. If the row is not laid out, nothing happens.
            val view = layoutManager.getChildAt(position - layoutManager.findFirstVisibleItemPosition()) ?: return@Handler false
            // The animator is built once, from the first measured row, because its amplitude is a
            // share of that row's width. Later rows reuse it unchanged.
            if (shakeAnimator == null && view.measuredWidth > 0) {
                initShakeAnimator(view.measuredWidth)
            }
            shakeAnimator?.target = view
            // Listeners from the previous shake are dropped so that only the current row is reset
            // and focused when this run ends.
            shakeAnimator?.removeAllListeners()
            shakeAnimator?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {
                    // A newer scrollToItem cancels the shake, and this puts the old row back at x
                    // 0.
                    view.x = 0f
                }

                override fun onAnimationEnd(animation: Animator) {
                    view.x = 0f
                    val item = adapter.getItemAt(position)
                    // Focus is given only if the line is editable for this order type, the
                    // focusInput preference is on, and the fragment is resumed. A page that is no
                    // longer in front therefore never takes focus or opens the keyboard.
                    if (item != null && !item.isReadOnly(billData.orderTypeId) && focusInputEnabled
                        && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                    ) {
                        focusQuantityInput(position, view)
                    }
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            shakeAnimator?.start()
            true
        }

    /**
     * A single animator shared by all rows; each shake points its target at the row being shaken.
     */
    private var shakeAnimator: ObjectAnimator? = null
        private set
    /**
     * Copy of the "focusInput" book preference for this order type (default true), read again on
     * every refresh.
     */
    private var focusInputEnabled = false
    /**
     * Adapter position of the latest scroll request; -1 before any, which no message carries.
     */
    private var shakePosition = -1

    /**
     * Appended to names such as "允许修改数量" and "允许修改单据单价", so a subclass can check its own variant
     * of those permissions. An empty value uses the plain names.
     */
    protected var postFix: String = ""

    /**
     * Records the import type on the bill, then looks for the import map entry whose value equals
     * type. It starts OrderQueryFragment inside BaseFragmentActivity with request code 0, passing
     * the entry's name and the bill header (partner, staff, order type, list 0 store). If no entry
     * matches, it throws NoSuchElementException, so type must be one of the map's values.
     */
    protected fun importBill(type: Int) {
        billData.setMapValue(null, "importBllType", type)
        val intent = Intent(context, BaseFragmentActivity::class.java)
        val importMap = CommonData.getImportMap()
        for ((key, value) in importMap) {
            if (value != null && value.toInt() == type) {
                intent.putExtra("name", key)
                intent.putExtra("importBillId", type)
                intent.putExtra("partnerid", billData.partnerId)
                intent.putExtra("partner", billData.partnerName)
                intent.putExtra("staffid", billData.staffId)
                intent.putExtra("staff", billData.staffName)
                intent.putExtra("ordertypeid", billData.orderTypeId)
                intent.putExtra("storeid", billData.getMaskedValue(0))
                intent.putExtra("stock", billData.getTypeLabel(0))
                // Only list-0 items taken from another bill are passed, as their source lines (volume).
                intent.putExtra(
                    "listIDs",
                    basePresenter.getItemsAt(0).filter { it ->
                        val showItem = it
                        showItem.volume > 0
                    }.map { it.volume.toInt() }.toTypedArray()
                )
                // 1 when the 允许超订单执行 permission is true. Like the other "as Boolean" reads here,
                // this needs a Boolean stored under that key.
                intent.putExtra(
                    "overLimit",
                    if ((permission["允许超订单执行"] as Boolean)) 1 else 0
                )
                intent.putExtra("className", OrderQueryFragment::class.java.canonicalName)
                startActivityForCode(intent, 0)
                return
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Returns without doing anything when the fragment has no context. Otherwise it reads the
     * focus preference again, rebuilds the shown columns through isEditable → loadDefaults (which
     * notifies the adapter), and hides the loading state.
     */
    override fun refresh() {
        val context = context ?: return
        focusInputEnabled =
            PrefsHelper.getBookPreferences(context, billData.orderTypeId).getBoolean(
                    "focusInput", true)
        isEditable()
        hideLoading()
    }

    /**
     * Worked out from billData on every read, so a change to the bill shows up the next time the
     * keys are read.
     */
    override val keys: List<String>
        get() = BillShownItem.getBillShowDetails(
                requireContext(), billData)
    /**
     * Titles of shownItems in their shown order; empty until loadDefaults has run.
     */
    override val labels: Array<String>
        get() = shownItems.map{ it.title }.toTypedArray()
    override fun createAdapter(): RecyclerListAdapter<BillEntry> {
        return createAdapter2()
    }

    /** The key a row is bound to: the cost rows' show keys (taken once, at the first bind) give the line's own 成本价 / 成本金额, so the rows follow a typed price or quantity. */
    protected open fun resolveKey(key: String): String {
        return when (key) {
            "显示成本" -> "成本价"
            "显示成本金额" -> "成本金额"
            else -> key
        }
    }

    protected val shownItems: MutableList<BillShownItem> = ArrayList()

    /**
     * One scanner dialog for the fragment's whole life. Its result handler is set in
     * onViewCreated, and onClick checks isAdded so it is never shown twice.
     */
    private val scanFragment: ScanSettingsFragment = ScanSettingsFragment()

    /**
     * Every row uses the same layout and ItemViewHolder; viewType is not used.
     */
    private fun createAdapter2(): RecyclerListAdapter<BillEntry> {
        return object : RecyclerListAdapter<BillEntry>() {
            override fun createItemHolder(parent: ViewGroup, viewType: Int): RecyclerListAdapter.ItemHolder<BillEntry> {
                val view = LayoutInflater.from(this@BaseBillFragment3.context)
                    .inflate(R.layout.adapter_item_orderbill_detaill, parent, false)
                return ItemViewHolder(view)
            }
        }
    }

    /**
     * An empty authKey always allows the item. Otherwise authKey is a formula evaluated against
     * this line. Names are looked up first in permission, then in the line's own map, then in
     * billData, so a permission name hides a line field with the same name. The result must be a
     * Boolean.
     */
    open fun isAuthorized(showItem: BillShownItem, goodsItem: BillEntry): Boolean {
        return if (showItem.authKey.isNotEmpty()) FormulaExpression(
            showItem.authKey,
            "",
            goodsItem,
            object : BillValueLookup {
                override fun <T : Any?> lookup(name: String, scope: Int): T {
                    return when {
                        permission.containsKey(name) -> permission[name] as T
                        goodsItem.containsKey(name) -> goodsItem.getMapValue<Any>(null, name) as T
                        else -> billData.readValue(Any::class.java, null, name) as T
                    }
                }
            },
            false
        ).evaluate() as Boolean
        else {
            true
        }
    }

    /**
     * Builds the row's popup menu. Tray and serial actions are made visible only when the line
     * supports them. If the holder's position no longer maps to an item, the menu is returned
     * without a click listener.
     */
    open fun showItemMenu(view: View, holder: RecyclerView.ViewHolder): PopupMenu {
        val popupMenu = PopupMenu(view.context, view)
        popupMenu.inflate(R.menu.menu_main)
        val goodsItem =  adapter.getItemAt(holder.adapterPosition)?: return popupMenu
        if (goodsItem.canSelectTray(billData, listType)) {
            popupMenu.menu.findItem(R.id.action_tray).isVisible = true
        }
        if (goodsItem.hasSerial(billData.orderTypeId)) {
            popupMenu.menu.findItem(R.id.action_serial).isVisible = true
        }
        // Entering quantities by unit needs both the quantity permission and an editable line;
        // changing the unit needs only its permission.
        popupMenu.menu.findItem(R.id.multi_unit).isVisible =
            (permission["允许修改数量$postFix"]  as Boolean) && !goodsItem.isReadOnly(billData.orderTypeId)
        popupMenu.menu.findItem(R.id.action_unit).isVisible =
            permission["允许修改单位$postFix"] as Boolean
        popupMenu.setOnMenuItemClickListener { menuItem: MenuItem -> onItemMenuSelected(goodsItem, holder, menuItem) }
        return popupMenu
    }

    /**
     * Returns false in every branch.
     */
    private fun onItemMenuSelected(
        item: BillEntry,
        holder: RecyclerView.ViewHolder,
        menuItem: MenuItem
    ): Boolean {
        when (menuItem.itemId) {
            R.id.action_batch -> showBatchFilter(item, holder.adapterPosition)
            R.id.action_sale_history -> {
                val intent = Intent(context, SalesHistory::class.java)
                intent.putExtra("商品ID", item.goodsId)
                intent.putExtra("title", item.name + "历史售价")
                intent.putExtra("storeId", resolveStoreId(item, billData, listType))
                intent.putExtra("partnerid", billData.partnerId)
                startActivity(intent)
            }

            R.id.action_serial -> showSerialDialog(item, holder.adapterPosition)
            R.id.action_tray -> startGoodsChoose(
                item.goodsId,
                resolveStoreId(item, billData, listType),
                holder.adapterPosition
            )

            R.id.action_unit -> openUnitDialog(item, holder.adapterPosition)
            // Units are fetched once: while the list is empty, a query fills it and the dialog
            // opens from the callback. Later picks use the stored units straight away.
            R.id.multi_unit -> if (item.units.isEmpty()) {
                loadUnits(item) { showUnitDialog(it) }
                return false
            } else {
                showUnitDialog(item)
            }
        }

        return false
    }

    /**
     * Gives the row's quantity field focus once its shake has ended. Nothing happens if the row
     * has no focusable quantity field or its item is gone.
     */
    private fun focusQuantityInput(position: Int, view: View) {
        val quantityInput = view.findViewById<EditText>(R.id.number)
        val item = adapter.getItemAt(position)
        if (quantityInput == null  || !quantityInput.isFocusable || item == null) {
            return
        }
        // A read-only line cannot take a typed quantity. If it still has no serial number, the
        // serial dialog opens instead.
        if (item.isReadOnly(billData.orderTypeId)) {
            if (CommonData.isEmpty(item.serialNo)) {
                showSerialDialog(item, position)
            }
            return
        }
        // Both checks run again before the keyboard is shown, because a newer shake may retarget
        // the animator, and the list may start a layout pass while focus moves.
        if (shakeAnimator?.target == view && !binding.list.isComputingLayout) {
            quantityInput.isFocusableInTouchMode = true
            quantityInput.requestFocus()
            // Selecting everything lets the first key typed replace the old quantity.
            quantityInput.selectAll()
            if (shakeAnimator?.target == view && !binding.list.isComputingLayout) {
                val inputMethodService = context?.getSystemService(Context.INPUT_METHOD_SERVICE)
                val inputMethodManager = if (inputMethodService is InputMethodManager) {
                    inputMethodService
                } else {
                    null
                }
                inputMethodManager?.showSoftInput(quantityInput, 0)
            }
        }
    }

    /**
     * Formats a value by the shown item's type. Money, price and cost price mask themselves as
     * "***" when their flag is off, and a "***" value arriving from bindDetailText is kept as it
     * is. Cost price always uses 8 decimals; other numbers use the scales in CommonData.
     */
    private fun formatValue(item: BillShownItem, value: Any): String {
        return when (item.showType()) {
            ShowType.NORMAL_TEXT -> value.toString()
            ShowType.INT -> Misc.formatString(value, 0, true)
            ShowType.DISCOUNT -> if (value == "***") value.toString() else Misc.formatWithScale(
                value, CommonData.DISCOUNT_DECIMAL
            )

            ShowType.MONEY -> {
                if (!showPrice || value == "***") "***" else Misc.formatString(value)
            }

            ShowType.COST_PRICE -> {
                if (!showCost || !showPrice || value == "***") "***" else Misc.formatWithScale(
                    value, 8
                )
            }

            ShowType.PRICE -> {
                if (!showPrice || value == "***") "***" else Misc.formatWithScale(
                    value, CommonData.PRICEDECIMAL
                )
            }

            ShowType.NUMBER -> if (value == "***") value.toString() else Misc.formatWithScale(
                value, CommonData.NUMBERDECIMAL
            )

            ShowType.DATA -> value.toString()
            ShowType.TAX -> Misc.formatWithScale(value, CommonData.TAXRATEDECIMAL)
        }
    }

    private fun loadUnits(item: BillEntry, callback: (BillEntry) -> Unit) {
        // Unit tag used for the query. It is 2 for a 手工指定 line in order type 4, for list 1, and
        // for stock orders; otherwise it is 1 for order type 3; otherwise it is the bill's own
        // unitTag.
        var unittag = billData.unitTag
        if ((billData.orderTypeId == 4 && "手工指定" == item.mode) || listType == 1 || CommonData.isStockOrder(
                billData.orderTypeId
            )
        ) {
            unittag = 2
        } else if (billData.orderTypeId == 3) {
            unittag = 1
        }
        val sql = listOf(
            65,
            item.goodsId,
            billData.partnerId,
            resolveStoreId(item, billData, listType),
            1,
            1,
            BaseApplication.getUserID(),
            billData.orderTypeId,
            unittag,
            item.stockId,
            item.goodsType,
            item.price,
            item.groupId
        )
        // Each result row becomes (DWID, 换算率 as a double, unit name or ""). The line's units are
        // replaced before the callback runs, inside the showProgress wrapper.
        dataCapture.load(requireContext().showProgress({ items, _ ->
            val newUnits = items.map{ data ->
                Triple(
                    Misc.toInt(data["DWID"]),
                    Misc.toBigDecimal(data["换算率"]).toDouble(),
                    data["单位名称"] ?: ""
                )
            }
            item.setUnits(newUnits)
            callback(item)
        }), sql)
    }

    /**
     * Adds one labelled decimal field per unit, in units order, so child index i in saveUnitChoice
     * matches units[i]. inflate with attachToRoot true returns the container, so the new row is
     * read with getChildAt(index).
     */
    private fun showUnitDialog(item: BillEntry) {
        val container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL
        item.units.forEachIndexed { index, unitData ->
            LayoutInflater.from(context).inflate(R.layout.item_layout_customer, container, true)
            val view = container.getChildAt(index)
            view.findViewById<TextView>(R.id.name).text = unitData.third
            view.findViewById<EditText>(R.id.input_value).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }

        AlertDialog.Builder(requireContext())
            .setView(container)
            .setPositiveButton(R.string.confirm) { _, _ -> saveUnitChoice(container, item) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Turns the amounts typed per unit into the line's current unit: each amount × that unit's
     * rate ÷ item.rate, summed and rounded to NUMBERDECIMAL. Example: units box (12) and piece
     * (1), line unit piece (rate 1). 2 boxes and 3 pieces give 2·12 + 3·1 = 27. With the line in
     * boxes (rate 12), the result is 27 / 12 = 2.25.
     */
    private fun saveUnitChoice(container: LinearLayout, item: BillEntry) {
        var total = 0.0
        container.childViews().forEachIndexed { index, view ->
            total += Misc.toBigDecimal(view.findViewById<EditText>(R.id.input_value).text.toString())
                    .toDouble() * item.units[index].second / item.rate
        }
        item.setMapValue(
            null, "数量", roundTo(
            total, CommonData.NUMBERDECIMAL
        )
        )
        basePresenter.updateItem(item, listType)
        refreshView()
    }

    /**
     * Checks in order that a card has been swiped, that it has a points type, and that goods are
     * selected. Only then does it ask the presenter for the points and show them.
     */
    private fun showPoints() {
        val memberCard = basePresenter.memberCard
        if (memberCard.info.isEmpty()) {
            DialogUtils.showMessage(activity, "你还未刷卡")
        } else if (!Misc.toBoolean(memberCard.info["积分类型"])) {
            DialogUtils.showMessage(activity, "所选会员卡无积分功能，该功能无法使用")
        } else if (adapter.items.isEmpty()) {
            DialogUtils.showMessage(activity, "你还未选择商品")
        } else {
            basePresenter.calculatePoints { points: Double, _: Boolean ->
                showPointsInfo(memberCard.info, points)
            }
        }
    }

    /**
     * The card number is masked unless 会员卡--单据显示编号 allows it.
     */
    private fun showPointsInfo(data: Map<String, String>, amount: Double) {
        val builder = AlertDialog.Builder(
            requireContext()
        )
        val contentView = View.inflate(activity, R.layout.dialog_pointsinfo, null)
        contentView.findViewById<TextView>(R.id.cardno).text = CommonData.stringAppend(
            "卡号",
            ':',
            if ((permission["会员卡--单据显示编号"] as Boolean)) data["卡号"] else "***"
        )
        contentView.findViewById<TextView>(R.id.cardhost).text =
            CommonData.stringAppend("持卡人", ':', data["持卡人"])
        contentView.findViewById<TextView>(R.id.points).text =
            CommonData.stringAppend("有效积分", ':', data["有效积分"])
        contentView.findViewById<TextView>(R.id.orderpoint).text =
            CommonData.stringAppend(
                "本单积分",
                ':',
                Misc.formatString(amount * (if (billData.orderTypeId == 4) -1 else 1))
            )
        contentView.findViewById<TextView>(R.id.times).text =
            "累计消费次数:" + data["累计消费次数"]

        // A negative 消费次数上限 means no limit and is shown as 不限制.
        if (Misc.toInt(data["消费次数上限"]) < 0) {
            contentView.findViewById<TextView>(R.id.limitTimes).text = "消费次数上限:" + "不限制"
        } else {
            contentView.findViewById<TextView>(R.id.limitTimes).text =
                "消费次数上限:" + data["消费次数上限"]
        }
        contentView.findViewById<TextView>(R.id.storedvalue)
            .text = String.format("储值余额:%s", Misc.formatString(data["储值余额"]))
        builder.setView(contentView)
        builder.setNegativeButton("确定", null)
        builder.show()
    }

    private fun openUnitDialog(item: BillEntry, position: Int) {
        startUnitChoose(billData, item, listType, position)
    }

    /**
     * Starts the batch filter for this goods item and store, using the row position as the request
     * code.
     */
    private fun showBatchFilter(item: BillEntry, position: Int) {
        val intent = Intent(context, GoodsBatchFilter::class.java)
        intent.putExtra("goodsid", item.goodsId)
        intent.putExtra("stockid", resolveStoreId(item, billData, listType))
        startActivityForCode(intent, position)
    }

    /**
     * The shake moves translationX between -3% and +3% of the width. For a 1000 px row that is -30
     * to 30 px. Each run lasts 250 ms, and repeatCount 2 with REVERSE gives three runs (750 ms);
     * the last one ends at +30, so onAnimationEnd resets the row.
     */
    private fun initShakeAnimator(width: Int) {
        if (shakeAnimator == null) {
            val animator = ObjectAnimator()
            animator.setFloatValues(-width * 0.03f, width * 0.03f)
            animator.setPropertyName("translationX")
            animator.duration = 250L
            animator.repeatCount = 2
            animator.repeatMode = ValueAnimator.REVERSE
            animator.interpolator = DecelerateInterpolator()
            shakeAnimator = animator
        }
    }

    private fun scrollToItem(position: Int) {
        val layoutParams = binding.bottomSheet.layoutParams
        val behavior = (layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? BottomSheetBehavior<*>
        // 4 is BottomSheetBehavior.STATE_COLLAPSED; collapsing the sheet keeps it from covering
        // the list.
        behavior?.state = 4
        // Cancelling the running shake makes its listener put the previous row back before a new
        // one starts.
        shakeAnimator?.cancel()
        layoutManager.scrollToPosition(position)
        shakePosition = position
        val message = Message.obtain()
        message.arg1 = position
        // The 300 ms delay gives the scroll time to lay out the row before the handler looks for
        // it as a child.
        handler.sendMessageDelayed(message, 300L)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id ?: 0) {
            R.id.singleadd, R.id.multadd -> {
                // hasChanges calls checkOrderState, which shows its own message when it refuses.
                if (!hasChanges()) return

                // Unless the stock order is locked or the order type is 5 or 6, manual adding is
                // refused once any item was taken from another bill (volume).
                if (!billData.isStockOrderLocked() && !intArrayOf(6, 5).contains(billData.orderTypeId)) {
                    val items = basePresenter.getItemsAt(listType)
                    // 检查是否有调单商品
                    if (items.any{ item -> item.volume > 0 }) {
                        DialogUtils.showMessage(context, "明细已存在调单商品，不能手动添加商品！")
                        return
                    }
                }

                val intent = Intent(activity, GoodsSelectListActivity::class.java)

                // The selection screen gets its bill header through CommonData.extras, not the
                // intent; only memcardno goes in the intent. single is true for the single-add
                // button, and fmPov carries the list type.
                val extras = billData.toBundle()
                extras.putBoolean("single", v?.id == R.id.singleadd)
                extras.putInt("fmPov", listType)

                // Stopped goods are included only for order type 1002.
                val includeStop = intArrayOf(1002).contains(billData.orderTypeId)
                extras.putInt("includestop", if (includeStop) 1 else 0)

                CommonData.extras = extras
                intent.putExtra("memcardno", billData.category)
                startActivityForCode(intent, 0)
            }

            R.id.scan -> {
                if (!hasChanges()) return
                scanFragment.setSourceType(billData.orderTypeId)
                // The serial part of the scanner stays hidden unless BuildFlags.isLocal is set and
                // the bill is not in single-scan mode, is not order type 4 or 0, and is not on
                // list 1.
                scanFragment.setSerialHidden( !BuildFlags.isLocal ||
                            billData.isSingleScan || billData.orderTypeId == 4
                            || billData.orderTypeId == 0|| listType == 1)
                if (!scanFragment.isAdded) {
                    scanFragment.show(this.childFragmentManager, "scanner")
                }
            }
            R.id.pointslayout -> showPoints()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each scan result is trimmed and handed to the presenter for the current list. The
        // restart callback first checks that the scanner is still at least CREATED, since it may
        // have been dismissed in the meantime. In single-scan mode the dialog closes after each
        // result.
        scanFragment.setResultHandler { result ->
            basePresenter.handleScan(result.text.trim(), listType) {
                if (scanFragment.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    scanFragment.restartScan()
                }
            }
            if (scanFragment.isSingleScan()) {
                scanFragment.dismiss()
            }
            false
        }
        // With no item animator, row changes and removals appear without the default animations.
        binding.list.itemAnimator = null
        refresh()
    }

    /** Brings the row at the given position into view (as the other goods lists do). */
    override fun showItemCount(count: Int) {
        scrollToItem(count)
    }

    /**
     * Negative positions are ignored. After the row is removed, the list scrolls to the same
     * position, which now holds the following row.
     */
    override fun onItemDeleted(position: Int) {
        if (position >= 0) {
            adapter.removeAt(position)
            scrollToItem(position)
        }
    }

    /**
     * Sub layouts are kept per holder by index. One that the trim loop in bindItem removed (its
     * parent is null) is added back. A new one is inflated into the column with fewer children,
     * the left one on a tie, which keeps the two columns balanced.
     */
    private fun getOrCreateSubLayout(holder: ItemViewHolder, index: Int): LinearLayout {
        var layout = holder.subLayouts.getOrNull(index)
        if (layout?.parent == null) {
            val group: ViewGroup = if (holder.leftLayout.childCount <= holder.rightLayout.childCount) {
                holder.leftLayout
            } else {
                holder.rightLayout
            }
            if (layout != null) {
                group.addView(layout)
            } else {
                LayoutInflater.from(context).inflate(R.layout.goods_custume_input, group, true)
                // inflate with attachToRoot true returns the group, so the new sub layout is taken
                // as its last child.
                layout = group.getChildAt(group.childCount - 1) as LinearLayout
                holder.subLayouts.add(layout)
            }
        }
        return layout!!
    }

    open protected fun bindItem(
        holder: ItemViewHolder,
        adapter: RecyclerListAdapter<BillEntry>,
        position: Int,
        item: BillEntry
    ) {
        holder.priceInput.isEnabled = showPrice
        // item.quantity is what 可用数量 shows. On a special-order list, the quantity turns red when
        // the available amount is less than the line's 数量.
        if (billData.isSpecialOrder(listType) && item.quantity < item.数量) {
            holder.quantityInput.setTextColor(Color.RED)
        } else {
            holder.quantityInput.setTextColor(holder.titleView.textColors)
        }
        // The price is editable only when all of these hold: the line is not a gift that the
        // 选赠品时将单价和金额清零 permission zeroes, it has no 特价, 允许修改单据单价 plus postFix is granted, and
        // prices are shown.
        val shouldEnable =
            (!item.isGift ||  !(permission["选赠品时将单价和金额清零"] as Boolean)) && item.特价.isEmpty()
            && (permission["允许修改单据单价$postFix"] as Boolean) && showPrice
        holder.priceInput.isEnabled = shouldEnable
        bindShownField(holder.priceInput, "单价", item)
        // Registered below as the text formatter for both 单价 and 数量. Any change to either sends
        // the line to the presenter and works out the red warning again.
        val priceBinder = ViewBinder<TextView> { _, _, _ ->
            basePresenter.updateItem(item, listType)
            if (billData.isSpecialOrder(listType) && item.quantity < item.数量) {
                holder.quantityInput.setTextColor(Color.RED)
            } else {
                holder.quantityInput.setTextColor(holder.titleView.textColors)
            }
        }

        val isReadOnly = item.isReadOnly(billData.orderTypeId)

        // Focus needs the quantity permission and a line that is not read-only; Misc.toBoolean is
        // used here instead of a cast.
        holder.quantityInput.isFocusable = Misc.toBoolean(permission["允许修改数量$postFix"]) && !isReadOnly
        holder.quantityInput.isFocusableInTouchMode = Misc.toBoolean(permission["允许修改数量$postFix"])&& !isReadOnly
        if (isReadOnly) {
            // Uses the holder's current adapterPosition, not the bound position, because rows can
            // move after binding.
            holder.quantityInput.setOnClickListener {
                val itemPosition = holder.adapterPosition
                val goodsItem = adapter.getItemAt(itemPosition) ?: return@setOnClickListener
                showSerialDialog(goodsItem, itemPosition)
            }
        } else {
            holder.quantityInput.setOnClickListener(null)
            holder.quantityInput.isClickable = false
        }

        // Name, gift and special price all feed the title view, so a change to any of them
        // rebuilds the combined label.
        bindShownField(holder.titleView, "名称", item)
        bindShownField(holder.titleView, "赠品", item)
        bindShownField(holder.titleView, "特价", item)
        // Rows are numbered from 1.
        holder.numberView.text = (position + 1).toString()
        bindShownField(holder.codeView, "商品编码", item)
        bindShownField(holder.unitView, "单位名称", item)
        bindShownField(holder.quantityInput, "数量", item)
        item.registerTextFormatter("单价", priceBinder)
        item.registerTextFormatter("数量", priceBinder)
        holder.mainLayout.setOnClickListener { openDetail(holder.adapterPosition) }
        holder.moreIcon.setOnClickListener { v -> showItemMenu(v, holder).show() }


        var index = 0

        // index grows once per shown item, so sub layout i always shows shownItems[i].
        for (shownItem in shownItems) {
            //build sub layout
            val subLayout = getOrCreateSubLayout(holder, index++)
            val textView = subLayout.getChildAt(0) as TextView

            val valueView = subLayout.getChildAt(1) as TextView

            val visible = isItemVisible(shownItem, item)

            // Text items and hidden input items become read-only two-line labels; clearing the key
            // listener stops any editing.
            if (shownItem.viewType() == ViewType.Text || !visible) {
                valueView.setBackgroundResource(R.color.transparent)
                valueView.setSingleLine(false)
                valueView.setTextColor(textView.currentTextColor)
                valueView.keyListener = null // Disable edit
                valueView.maxLines = 2
                valueView.ellipsize = TextUtils.TruncateAt.END
            } else if (shownItem.viewType() == ViewType.InputText) {
                valueView.isFocusable = visible
                valueView.isFocusableInTouchMode = visible
                valueView.isEnabled = visible
                valueView.maxLines = 1
                valueView.setBackgroundResource(R.drawable.transparent_blue_line_bottom)
                valueView.imeOptions = EditorInfo.IME_ACTION_NEXT
                // INT fields take signed whole numbers and NORMAL_TEXT takes free text. Every
                // other type takes unsigned decimals.
                val intType = when (shownItem.showType()) {
                    ShowType.INT -> {
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                    }

                    ShowType.NORMAL_TEXT -> {
                        InputType.TYPE_CLASS_TEXT
                    }

                    else -> {
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    }
                }
                valueView.inputType = intType
            }
            textView.text = CommonData.stringAppend(shownItem.title, ':')
            valueView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                holder.codeView.textSize
            )
            textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                holder.codeView.textSize
            )

            bindShownValue(valueView, shownItem, item)
            // A formula value is computed only when the line does not yet have the key. It is
            // stored on the line at the first bind and is not recomputed by later binds.
            if (shownItem.showFormula.isNotEmpty() && !item.containsKey(shownItem.showKey)) {
                item.setMapValue(
                    null, shownItem.showKey, FormulaExpression(
                        shownItem.showFormula,
                        shownItem.showKey,
                        item,
                        object : BillValueLookup {
                            override fun <T : Any?> lookup(
                                name: String, scope: Int
                            ): T {
                                return when {
                                    permission.containsKey(name) -> permission[name] as T
                                    item.containsKey(name) -> item.getMapValue<Any>(null, name) as T
                                    else -> billData.readValue(Any::class.java, null, name) as T
                                }
                            }
                        }, ""
                    ).compile().evaluate()
                )
            }
        }
        // Drop sub layouts left over beyond the shown items, the right column first when both are even
        while (holder.leftLayout.childCount - holder.leftChildCount + holder.rightLayout.childCount - holder.rightChildCount > shownItems.size) {
            // Worked case: if both columns hold 3 children, the right one drops a child; at 3 and
            // 2, the left one does.
            if (holder.leftLayout.childCount == holder.rightLayout.childCount) {
                holder.rightLayout.removeViewAt(holder.rightLayout.childCount - 1)
            } else {
                holder.leftLayout.removeViewAt(holder.leftLayout.childCount - 1)
            }
        }
    }

    /**
     * Keeps the fixed views of a goods row. subLayouts holds every sub layout made for this
     * holder, including detached ones, so they can be reused.
     */
    protected inner class ItemViewHolder(itemView: View) : RecyclerListAdapter.ItemHolder<BillEntry>(itemView) {
        val titleView: TextView
        val codeView: TextView
        val quantityInput: EditText
        val priceInput: EditText
        val unitView: TextView
        val moreIcon: ImageView
        val mainLayout: View
        val leftLayout: LinearLayout
        val rightLayout: LinearLayout
        val numberView: TextView
        val nameView: TextView

        val subLayouts: MutableList<LinearLayout> = ArrayList()
        /**
         * Children the layout already had at creation; the trim loop in bindItem subtracts them,
         * so it counts only added sub layouts.
         */
        val leftChildCount: Int
        val rightChildCount: Int

        override fun bind(
            adapter: RecyclerListAdapter<BillEntry>,
            position: Int,
            item: BillEntry
        ) {
            // Base bindings run first, then the onBindItem hook for the page. The adapter is
            // passed on through an unchecked cast.
            bindItem(this, adapter, position, item)
            @Suppress("UNCHECKED_CAST")
            onBindItem(this, adapter as RecyclerListAdapter<MapExprNode>, position, item)
        }

        init {
            this.titleView = itemView.findViewById(R.id.name)
            this.codeView = itemView.findViewById(R.id.code)
            this.quantityInput = itemView.findViewById(R.id.number)
            this.priceInput = itemView.findViewById(R.id.price)
            this.unitView = itemView.findViewById(R.id.unit)
            this.moreIcon = itemView.findViewById(R.id.more)
            this.mainLayout = itemView.findViewById(R.id.mainLayout)
            this.leftLayout = itemView.findViewById(R.id.leftLayout)
            this.rightLayout = itemView.findViewById(R.id.rightLayout)
            this.numberView = itemView.findViewById(R.id.no)
            this.nameView = itemView.findViewById(R.id.priceName)
            // Text sizes are set before the children are counted. Nothing here adds children to
            // the columns, so the counts show the inflated layout.
            applyTextSize(this)
            leftChildCount = leftLayout.childCount
            rightChildCount = rightLayout.childCount
        }
    }

    /** Called after bindItem for every row, for the pages' own bindings of the row's fields. */
    open fun onBindItem(holder: ItemHolder, adapter: RecyclerListAdapter<MapExprNode>, position: Int, item: MapExprNode) {
    }

    /** The row holder's views under the names the goods pages use. */
    protected val ItemViewHolder.noView: TextView get() = numberView
    protected val ItemViewHolder.numberInput: EditText get() = quantityInput
    protected val ItemViewHolder.moreButton: ImageView get() = moreIcon

    protected open fun applyTextSize(holder: ItemViewHolder) {
        holder.quantityInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.codeView.textSize)
        holder.priceInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.codeView.textSize)
    }

    /**
     * The ViewBinder may be called off the main thread; in that case the text is posted to the
     * view. The data key goes through resolveKey, but the text is formatted with the key as given.
     */
    fun bindShownField(text: TextView, key: String, item: BillEntry) {
        item.bindView(resolveKey(key), text, ViewBinder { v, _, value ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                v.text = bindDetailText(item, key, value)
            } else {
                v.post {
                    v.text = bindDetailText(item, key, value)
                }
            }
        })
    }

    /**
     * Builds a row field's text. Values hidden by showAvailable, showStockNum, showPrice or
     * showCost come out as "***", and unknown keys fall back to value.toString().
     */
    protected open fun bindDetailText(item: BillEntry, key: String, value: Any): CharSequence {
        return when (key) {
            "产地", "型号", "规格", "单位名称" -> value.toString()
            "仓库" -> resolveStockName(item, billData, listType)
            "商品编码" -> {
                CommonData.stringAppend(key, ':', item.商品编码)
            }
            "名称", "赠品", "特价" -> {
                // Plain name when the line is not a gift, has no 特价 and is not marked illegal.
                // Otherwise it appends, in order, a 赠品 mark, the 特价 text and 异常.
                if (!item.isGift && item.特价.isEmpty() && !item.containsKey("illegal")) {
                    item.name
                } else {
                    var label = item.name
                    if (Misc.toBoolean(item["赠品"])) {
                        label = CommonData.stringAppend(label, '(', "赠品", ')')
                    }
                    if (!CommonData.isEmpty(item["特价"])) {
                        label = CommonData.stringAppend(label, '(', item.特价, ')')
                    }
                    if (item.containsKey("illegal")) {
                        label = CommonData.stringAppend(label, "(异常)")
                    }
                    // Everything after the plain name is marked red
                    val string = SpannableString(label)
                    string.setSpan(
                        ForegroundColorSpan(Color.RED),
                        item.name.length,
                        label.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    string
                }
            }
            "可用数量" -> {
                if (showAvailable) Misc.formatWithScale(item.quantity, CommonData.NUMBERDECIMAL) else "***"
            }

            "库存数量" -> {
                if (showStockNum) Misc.formatWithScale(item.stockQuantity, CommonData.NUMBERDECIMAL) else "***"
            }
            "数量" ->{
               // A quantity of zero or less shows as blank, so the field looks empty rather than
               // showing 0.
               if(item.数量 <= 0.0)  "" else Misc.formatWithScale(value, CommonData.NUMBERDECIMAL)
            }
            "单价" ->
                when {
                    !showPrice -> "***"
                    // An empty price shows blank, not a formatted zero.
                    !CommonData.isEmpty(value)  -> Misc.formatWithScale(value, CommonData.PRICEDECIMAL)
                    else -> ""
                }

            "金额", "折后金额" -> {
                if(showPrice)  Misc.formatString(value) else "***"
            }
            "零售金额" -> {
                // 零售金额 shows the line's 金额 field, not the bound value.
                if(showPrice)  Misc.formatString(item.金额) else "***"
            }
            "运费税金" -> {
                if(showPrice)  Misc.formatString(item.运费税金) else "***"
            }
            "应计成本费用" -> {
                if(showPrice)   Misc.formatString(item.应计成本费用) else "***"
            }
            "成本价" ->{
                // The line's 成本价 (per base unit) × rate to 8 decimals, while 退库成本 and 出库成本 use the price scale.
                if(showCost)  Misc.formatWithScale(item.成本价 * item.rate, 8) else "***"
            }
            "退库成本", "出库成本" ->{
                    // Shows price × rate at the price scale for both keys.
                    if(showCost) Misc.formatWithScale(item.price * item.rate, CommonData.PRICEDECIMAL) else "***"
            }
            "成本金额" -> {
                // The line's stored 成本金额, as 退库金额 shows it.
                if(showCost)  Misc.formatString(item.成本金额) else "***"
            }
            "退库金额", "出库金额" ->{
                // Shows the line's stored 成本金额 for both keys, whatever value is bound.
                if(showCost)   Misc.formatString(item.成本金额) else "***"
            }
            else -> value.toString()
        }

    }

    /**
     * Only an EditText with a money, discount, number, price or tax type gets a formatter, which
     * sends edits to the presenter; every other field gets null. The shown text is bindDetailText,
     * keyed by the item's title, and then formatValue.
     */
    private fun bindShownValue(textView: TextView, shownItem: BillShownItem, item: BillEntry) {
        var formatter: ViewBinder<TextView>? = null
        if ((textView is EditText) && arrayOf(
                ShowType.MONEY,
                ShowType.DISCOUNT,
                ShowType.NUMBER,
                ShowType.PRICE,
                ShowType.TAX
            ).contains(shownItem.showType())
        ) {
            val listener = ViewBinder<TextView> { _, _, _ ->
                basePresenter.updateItem(item, listType)
            }
            formatter = listener
        }
        item.bindView(resolveKey(shownItem.showKey), textView, ViewBinder { v, _, value ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                v.text = formatValue(shownItem, bindDetailText(item, shownItem.title, value))
            } else {
                v.post {
                    v.text = formatValue(shownItem, bindDetailText(item, shownItem.title, value))
                }
            }
        }, formatter)
    }

    /**
     * Rules checked in order. notes needs authorization plus the order type's 允许修改…备注 permission
     * when that entry exists. 批号, 出厂日期 and 截止日期 are hidden on special-order lists whatever the
     * authorization. The remaining input items and 序列号 add their own conditions to authorization.
     */
    open fun isItemVisible(showItem: BillShownItem, goodsItem: BillEntry): Boolean {
        val isAuthorized = isAuthorized(showItem, goodsItem)
        return if ("notes" == showItem.key) {
            isAuthorized && (if (permission.containsKey("允许修改" + billData.orderTypeName + "备注")) {
                permission["允许修改" + billData.orderTypeName + "备注"] as Boolean
            } else {
                true
            })
        } else if (arrayOf("批号", "出厂日期", "截止日期").contains(showItem.key)) {
            !billData.isSpecialOrder(listType)
        } else if (showItem.viewType() === ViewType.InputText) {
            if (arrayOf(ShowType.PRICE, ShowType.MONEY).contains(showItem.showType())) {
                // Price and money inputs also need showPrice, must not be a gift zeroed by
                // permission, and must have no 特价. Discount inputs skip the showPrice check, and
                // tax inputs ignore 特价.
                if (!showPrice || !isAuthorized || (goodsItem.isGift && (permission["选赠品时将单价和金额清零"] as Boolean)) || goodsItem.特价
                        .isNotEmpty()
                ) {
                    false
                } else {
                    true
                }
            } else if (showItem.showType() === ShowType.DISCOUNT){
                if (!isAuthorized || (goodsItem.isGift && (permission["选赠品时将单价和金额清零"] as Boolean)) || goodsItem.特价
                        .isNotEmpty()
                ) {
                    false
                } else {
                    true
                }
            } else if (showItem.showType() === ShowType.TAX) {
                if (!isAuthorized || (goodsItem.isGift && (permission["选赠品时将单价和金额清零"] as Boolean))) {
                    false
                } else {
                    true
                }
            } else {
                isAuthorized
            }
        } else if ("序列号" == showItem.key) {
            isAuthorized && goodsItem.hasSerial(
                billData.orderTypeId
            )
        } else {
            var flag: Boolean = isAuthorized
            // For a clickable tray item, canSelectTray alone decides, in place of authorization.
            if (showItem.isClickAble && showItem.clickType() === ClickType.TRAY) {
                flag = goodsItem.canSelectTray(billData, listType)
            }
            (flag)
        }
    }

    /**
     * Calls refreshView, then opens this list's items in BillActivity at the tapped position. The
     * host activity must be a BillActivity.
     */
    open fun openDetail(position: Int) {
        refreshView()
        val billActivity = requireActivity() as BillActivity
        billActivity.showPage(BillActivity.Page.ItemList(basePresenter.getItemsAt(listType), listType), position)
    }

    override fun loadDefaults(): Boolean {
        shownItems.clear()
        val string = PrefsHelper.getBookPreferences(requireContext(), billData.orderTypeId)
            .getString("bill_setting_detail", "")!!
        // The saved setting is a flat array of title / visible pairs
        val titles: List<String> = if (string.isNotEmpty()) {
            // The setting is a flat array of title, visible pairs. Visible titles are kept, except
            // the fixed row fields. Example: ["库存数量", true, "名称", true, "成本价", false] gives
            // ["库存数量"].
            toObjectList(JSONArray(string)).chunked(2).filter {
                it.size > 1 && Misc.toBoolean(it[1]) && !arrayOf<Any?>(
                    "名称", "编码", "数量", "单位", "单价"
                ).contains(it[0])
            }.map { it[0] as String }.toList()
        } else {
            // With no saved setting, 库存数量 and 折后金额 are shown.
            listOf("库存数量", "折后金额")
        }
        shownItems.addAll(titles.mapNotNull { title ->
            val shownItem = BillShownItem.SYSTEM_DETAIL_ITEMS.firstOrNull { it.title == title }?.copy()
            // Titles with no matching system item are logged and dropped.
            if (shownItem == null) {
                Log.e("not found", title)
            }
            shownItem
        }.toMutableList())
        adapter.notifyDataSetChanged()
        // True only when a saved setting existed; refresh reaches this through isEditable.
        return string.isNotEmpty()
    }

    override fun showAmounts(amounts: BillAmounts) {
        binding.countView.text =
            String.format(
                "数量合计:%s",
                Misc.formatWithScale(amounts.getNumber(), CommonData.NUMBERDECIMAL)
            )

        if (showPrice) {
            // On list 0 the amount shown is tax money minus billData.total, for example 500 − 20 =
            // 480. Other lists show tax money alone.
            if (listType == 0) {
                binding.amountView.text = String.format(
                    "成交金额:%s",
                    Misc.formatString(
                        amounts.getTaxMoney()
                            .subtract(billData.total)
                    )
                )
            } else {
                binding.amountView.text =
                    String.format("成交金额:%s", Misc.formatString(amounts.getTaxMoney()))
            }
            summaryBinding.totalMoney.text = CommonData.stringAppend(
                "折前金额",
                ':',
                Misc.formatString(amounts.getTotalMoney())
            )
            summaryBinding.totalDisMoney.text =
                CommonData.stringAppend(
                    "折后金额",
                    ':',
                    Misc.formatString(amounts.getTotalDisMoney())
                )
            summaryBinding.taxMoney.text = CommonData.stringAppend(
                "含税金额",
                ':',
                Misc.formatString(amounts.getTaxMoney())
            )
            summaryBinding.gitsMoney.text = CommonData.stringAppend(
                "赠品金额",
                ':',
                Misc.formatString(amounts.getGitsMoney())
            )
        } else {
            binding.amountView.text =
                CommonData.stringAppend("金额合计", ':', "***")
        }
        // The cost total needs both showPrice and showCost; otherwise it is "***".
        summaryBinding.costMoney.text = CommonData.stringAppend(
            "成本合计金额",
            ':',
            if (showPrice && showCost) Misc.formatString(amounts.getCostMoney()) else "***"
        )
        binding.countLabel.text = "条目数量:" + amounts.getCount()
    }

    /**
     * Negative positions are ignored. A changed row is redrawn and then scrolled to and shaken.
     */
    override fun onItemChanged(position: Int) {
        if (position >= 0) {
            adapter.notifyItemChanged(position)
            scrollToItem(position)
        }
    }

    /**
     * refresh runs after the base class has handled the new permission map, so the columns are
     * rebuilt under it.
     */
    override fun showBillData(permission: ConfigLoader.PermissionMap) {
        super.showBillData(permission)
        refresh()
    }

    /**
     * Returns whatever loadDefaults returns, that is, whether a saved column setting existed.
     */
    override fun isEditable(): Boolean = loadDefaults()

    override fun hasChanges(): Boolean = checkOrderState()

    override fun checkOrderState(): Boolean {
        // The store for the current list counts as set when getMaskedValue gives more than 0. A
        // stock-order-only bill without one is refused, with a message, only when the 进货销售单…
        // permission requires a header store.
        val hasStore = billData.getMaskedValue(listType) > 0
        if (billData.isStockOrderOnly() && !hasStore && (permission["进货销售单，商品选择前必须有表头仓库信息"] as Boolean)) {
            DialogUtils.showMessage(activity, "商品选择前必须有表头仓库信息!")
            return false
        }
        return true
    }

    protected fun showSerialDialog(
        item: BillEntry,
        position: Int
    ) {
        // Opens serial selection for the line within this list, passing the row position on.
        startSerialChoose(billData, item, listType, position)
    }
}
