/*
 * Shows a bill's fields as an editable RecyclerView form. Subclasses supply the rows through
 * getShowItems and the value lookup through getEvaluator. Each row's ViewType picks a holder.
 * Every holder reads and writes through delegateItem, the one FormBinder all rows share.
 * Editability and clickability come from evaluating each row's authKey and clickAuth formulas
 * against that binder. Tapping a selectable row records it in currentItem and opens a chooser, and
 * onResultReceived hands the returned extras back to that row. Rows with a show formula compute a
 * derived value and hook recalculation onto their source key.
 */
package app.report

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType.TYPE_CLASS_NUMBER
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
import android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter.RecyclerListAdapter
import app.adapter.RecyclerListAdapter.ItemHolder
import app.bill.BillBaseFragment
import app.bill.BillValueLookup
import app.bill.FormBinder
import app.bill.FormulaDelegate
import app.bill.ViewBinder
import app.bill.startStoreChoose
import app.bill.startCustomerChoose
import app.bill.startDepartChoose
import app.bill.startStaffChoose
import app.bill.startGoodsChoose
import app.order.getDrawableOrThrow
import app.order.hasIntFlags
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DATE_FORMAT
import app.util.DISCOUNT_SCALE
import app.util.DialogUtils
import app.util.NUMBER_SCALE
import app.util.PRICE_SCALE
import app.util.TAX_SCALE
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import com.fensatra.t1fxzyb.activity.GoodsManage
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import java.math.BigDecimal
import java.util.Date

/**
 * Subclasses must implement getShowItems and getEvaluator. They must also override
 * createCustomHolder if any row uses ViewType.Custom. delegateItem and billData must be assigned
 * before rows bind, because every holder and chooser uses them.
 */
abstract class BillEditFragment<T : FormBinder> : BaseListFragment<BillShownItem>() {
    /**
     * Gates MONEY, PRICE and COST_PRICE display, which shows "***" while false. It also gates
     * editing of PRICE and MONEY rows in isEditable. The formatting lambdas read it each time they
     * run, not once at bind.
     */
    protected var amountVisible = false
    /**
     * Shared form state for every row. Reading it before assignment throws
     * UninitializedPropertyAccessException, so it must be set before the first bind.
     */
    protected lateinit var delegateItem: T
    /** The form's values (the same holder as delegateItem). */
    protected val values: T get() = delegateItem
    /**
     * The row whose tap opened a chooser. It is set just before onItemClick so onResultReceived
     * knows which row receives the result. It is never cleared, so a later result with no new tap
     * goes to the last tapped row.
     */
    protected var currentItem: BillShownItem? = null
    /**
     * Passed to the chooser helpers and to the row's onActivityResult. STOCK and TRAY clicks also
     * read its order type and masked value.
     */
    protected lateinit var billData: BillBaseFragment
    protected var formState: ConfigLoader.PermissionMap = ConfigLoader.PermissionMap()
    /**
     * Holds each (key, showKey) pair that already has a recalculation hook on delegateItem.
     * RecyclerView rebinds rows on every scroll, and this set stops listeners from stacking up.
     */
    private val hookedRows = HashSet<Pair<Any?, Any?>>()


    /**
     * Fills the list with the subclass's rows once the base class has set up the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadItems()
    }

    abstract fun getShowItems(): List<BillShownItem>

    /** Takes the focus off the form, so the row being typed in commits its value and error mark. */
    fun clearErrors() = clearSearchFocus()

    /**
     * getItemViewType turns each row's ViewType flag into an int, and createItemHolder maps that
     * int back to a holder. Any flag other than Text, InputText, Custom or Spinner falls through
     * to the checkbox layout.
     */
    override fun createAdapter(): RecyclerListAdapter<BillShownItem> {
        return object : RecyclerListAdapter<BillShownItem>() {
            override fun getItemViewType(pos: Int): Int {
                // The !! throws if the adapter has no item at this position.
                val item = getItemAt(pos)!!
                return item.viewType().flag.toInt()
            }

            override fun createItemHolder(
                parent: ViewGroup,
                viewType: Int
            ): ItemHolder<BillShownItem> {
                val holder: ItemHolder<BillShownItem> = when {
                    viewType == ViewType.Text.flag.toInt() -> {
                        createTextHolder(parent.getContext())
                    }
                    viewType == ViewType.InputText.flag.toInt() -> {
                        createInputHolder(parent.getContext())
                    }
                    viewType == ViewType.Custom.flag.toInt() -> {
                        createCustomHolder(parent.getContext())
                    }
                    viewType == ViewType.Spinner.flag.toInt() -> {
                        createSpinnerHolder(parent.getContext())
                    }
                    else -> {
                        // Uses the fragment's context rather than the parent's. Because the view
                        // is inflated with a null root, the XML root's layout params are not
                        // applied.
                        val view =
                            View.inflate(this@BillEditFragment.context, R.layout.item_goods_edit_checkbox, null)
                        CheckBoxViewHolder(view)
                    }
                }
                return holder
            }
        }
    }

    open fun createSpinnerHolder(context: Context): ItemHolder<BillShownItem> {
        val view = View.inflate(context, R.layout.item_custom_spinner, null)
        return SpinnerViewHolder(view)
    }

    override fun createLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(this.requireContext())
    }

    /**
     * Throws on the first Custom row unless a subclass overrides it.
     */
    open fun createCustomHolder(context: Context): ItemHolder<BillShownItem> {
        throw NotImplementedError("implemented at child")
    }

    open fun createTextHolder(parent: Context): ItemHolder<BillShownItem> {
        val view = View.inflate(parent, R.layout.item_goods_edit_text, null)
        return TextViewHolder(view)
    }

    open fun createInputHolder(context: Context): ItemHolder<BillShownItem> {
        val view = View.inflate(context, R.layout.item_goods_edit_input, null)
        return InputViewHolder(context, view)
    }

    /**
     * An empty clickAuth, or one equal to authKey, falls back to isEditable. For example, a PRICE
     * row whose two keys match also needs amountVisible. Otherwise only the clickAuth formula,
     * evaluated over delegateItem and run through AppUtils.toBoolean, decides.
     */
    open fun hasClickAuth(item: BillShownItem): Boolean {
        return if (item.clickAuth.isEmpty() || item.authKey == item.clickAuth) {
            isEditable(item)
        } else {
            val formulaDelegate = FormulaDelegate(item.clickAuth, "", delegateItem, getEvaluator(), Any())
            AppUtils.toBoolean(formulaDelegate.calculate())
        }
    }

    /**
     * An empty authKey means always editable, and a false formula means never. With a true
     * formula, PRICE and MONEY rows still follow amountVisible. For example, a true formula on a
     * PRICE row with amountVisible false gives false, while the same formula on a NUMBER row gives
     * true.
     */
    open fun isEditable(item: BillShownItem): Boolean {
        return if (item.authKey.isEmpty()) {
            true
        } else {
            val formulaDelegate = FormulaDelegate(item.authKey, "", delegateItem, getEvaluator(), Any())
            if (AppUtils.toBoolean(formulaDelegate.calculate())) {
                // prices and amounts are only editable while amounts are visible
                if (arrayOf(ShowType.PRICE, ShowType.MONEY).contains(item.showType())) {
                    amountVisible
                } else {
                    true
                }
            } else {
                false
            }
        }
    }

    /**
     * Dispatches on the row's click type. Most branches open a chooser whose result returns
     * through onResultReceived to currentItem, while DATE writes its value directly. Any click
     * type not listed throws NotImplementedError, so a clickable row of another type crashes when
     * tapped.
     */
    open fun onItemClick(v: View, item: BillShownItem) {
        when (item.clickType()) {
            ClickType.PARTNER -> {
                startCustomerChoose(billData, 0)
            }
            ClickType.STAFF -> {
                startStaffChoose(false)
            }
            ClickType.STOCK -> {
                // Order type 7 asks the store chooser for type 2, and every other order type asks
                // for type 1.
                val type = if (billData.orderTypeId == 7) 2 else 1
                startStoreChoose(billData, type)
            }
            ClickType.DEPART -> {
                startDepartChoose(billData)
            }
            ClickType.DATE -> {
                // The picked date is formatted with DATE_FORMAT and written straight into the
                // row's key, so no activity result is involved.
                DialogUtils.showDatePicker(context, "请选择" + item.title) {
                    delegateItem.writeValue(v, item.key, DATE_FORMAT.format(it.time))
                }
            }
            ClickType.GOODS -> {
                // Both GOODS and ORGANIZED launch with request code 0, so onResultReceived tells
                // them apart only through currentItem.
                val intent = Intent(context, GoodsManage::class.java)
                intent.putExtra("choiceMode", true)
                launchActivityForCode(intent, 0)
            }
            ClickType.ORGANIZED -> {
                val intent = Intent(context, BranchGroupChoice::class.java)
                intent.putExtra("callno", 142)
                intent.putExtra("title", "机构选择列表")
                launchActivityForCode(intent, 0)
            }
            ClickType.TRAY -> {
                val type = billData.getMaskedValue(0)
                startGoodsChoose(0, type)
            }
            else -> {
                throw NotImplementedError()
            }
        }
    }

    /**
     * The base version does nothing, which leaves the spinner's entries and selection to an
     * override.
     */
    open fun bindSpinner(spinner: Spinner, item: BillShownItem) {

    }

    /**
     * Each ShowType sets the keyboard type and registers a ViewBinder that formats the key's value
     * whenever delegateItem pushes it to the view. The view shows showKey, which may differ from
     * key when a show formula derives it.
     */
    open fun bindValue(value: TextView, item: BillShownItem) {
        when (item.showType()) {
            ShowType.NORMAL_TEXT -> {
                value.inputType = TYPE_CLASS_TEXT
                value.setSingleLine(false)
                delegateItem.bindView(item.showKey, value)
            }
            ShowType.MONEY -> {
                value.inputType = TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_DECIMAL
                // Any value arrives masked as "***" whenever amountVisible is false, and a value
                // that is already "***" stays masked even when amounts are visible.
                val viewBind = ViewBinder<TextView> { view, _, amount ->
                    val text = if (amountVisible && amount != "***") {
                        AppUtils.formatMoney(amount)
                    } else {
                        "***"
                    }
                    view.text = text
                }
                delegateItem.bindView(item.showKey, value, viewBind)
            }
            ShowType.DISCOUNT -> {
                value.inputType = TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_DECIMAL
                val viewBind = ViewBinder<TextView> { view, _, it ->
                    val text = AppUtils.formatWithScale(it, DISCOUNT_SCALE)
                    view.text = text
                }
                delegateItem.bindView(item.showKey, value, viewBind)
            }
            ShowType.NUMBER -> {
                value.inputType = TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_DECIMAL
                val viewBind = ViewBinder<TextView> { view, _, it ->
                    val text = AppUtils.formatWithScale(it, NUMBER_SCALE)
                    view.text = text
                }
                delegateItem.bindView(item.showKey, value, viewBind)
            }
            ShowType.PRICE -> {
                value.inputType = TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_DECIMAL
                val viewBind = ViewBinder<TextView> { view, _, it ->
                    val text = if (amountVisible && it != "***") {
                        AppUtils.formatWithScale(it, PRICE_SCALE)
                    } else {
                        "***"
                    }
                    view.text = text
                }
                delegateItem.bindView(item.showKey, value, viewBind)
            }
            ShowType.COST_PRICE -> {
                value.inputType = TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_DECIMAL
                val viewBind = ViewBinder<TextView> { view, _, it ->
                    val text = if (amountVisible && it != "***") {
                        // Cost price uses a fixed scale of 8 rather than PRICE_SCALE, but is
                        // masked like price.
                        AppUtils.formatWithScale(it, 8)
                    } else {
                        "***"
                    }
                    view.text = text
                }
                delegateItem.bindView(item.showKey, value, viewBind)
            }
            ShowType.TAX -> {
                value.inputType = TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_DECIMAL
                val viewBind = ViewBinder<TextView> { view, _, it ->
                    val text = AppUtils.formatWithScale(it, TAX_SCALE)
                    view.text = text
                }
                delegateItem.bindView(item.showKey, value, viewBind)
            }
            ShowType.INT -> {
                // Whole numbers only, but negatives are allowed, unlike the decimal types above.
                value.inputType = TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_SIGNED
                val viewBind = ViewBinder<TextView> { view, _, it ->
                    val text = it.toString()
                    view.text = text
                }
                delegateItem.bindView(item.showKey, value, viewBind)
            }
            ShowType.DATA -> {
                value.inputType = TYPE_CLASS_TEXT
                val viewBind = ViewBinder<TextView> { view, _, it ->
                    view.text = if (it is Date) {
                        DATE_FORMAT.format(it)
                    } else {
                        it.toString()
                    }

                }
                delegateItem.bindView(item.showKey, value, viewBind)
            }
            else -> {
            }
        }
        // The derived value is computed and written to showKey at once. When getKeyIndex for the
        // row's key is 0 or less and key differs from showKey, changes to key also trigger a
        // recomputation of showKey through a freshly parsed formula.
        if (item.showFormula.isNotEmpty()) {
            var formulaDelegate = item.parser(delegateItem, getEvaluator(), "")
            delegateItem.writeValue(null, item.showKey, formulaDelegate.calculate())
            if (formulaDelegate.getKeyIndex(item.key) <= 0 && item.key != item.showKey) {
                // HashSet.add returns false for a pair already hooked, so delegateItem gets this
                // listener only on the first bind of each pair.
                if (hookedRows.add(item.key to item.showKey)) delegateItem.addAfter<Any?>(item.key) { _, _ ->
                    //recalculate
                    delegateItem.writeValue(
                        null,
                        item.showKey,
                        item.parser(delegateItem, getEvaluator(), "").calculate()
                    )
                }
                // This hook sits on the local formulaDelegate, which is built again on every bind.
                formulaDelegate.addAfter<Any?>(item.key) { _, _ ->
                    //recalculate
                    delegateItem.writeValue(
                        null,
                        item.showKey,
                        item.parser(delegateItem, getEvaluator(), "").calculate()
                    )
                }
            }
        }
    }

    abstract fun getEvaluator(): BillValueLookup

    /**
     * Replaces every row with a new getShowItems result. Subclasses can call it again to rebuild
     * the form.
     */
    open fun loadItems() {
        adapter.replaceItems(getShowItems())
    }

    /**
     * Acts only when extras are present and a row was tapped. The request code, result code and
     * extras go to that row together with billData and delegateItem, and the row decides how to
     * write them into the form.
     */
    override fun onResultReceived(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onResultReceived(requestCode, resultCode, data)
        if (data != null && data.extras != null) {
            currentItem?.also {
                it.onActivityResult(
                    billData,
                    delegateItem,
                    requestCode,
                    resultCode,
                    data.extras!!
                )
            }
        }
    }


    /**
     * Holder for a typed value. NUMBER rows that are editable get a plus and minus stepper.
     * Clickable rows with click authority get a chevron that opens the chooser. All other rows
     * hide both buttons.
     */
    private inner class InputViewHolder(private val context: Context, view: View) :
        ItemHolder<BillShownItem>(view) {
        override fun bind(
            adapter: RecyclerListAdapter<BillShownItem>,
            position: Int,
            item: BillShownItem
        ) {
            val mName = contentView.findViewById<TextView>(R.id.name)
            val mValue = contentView.findViewById<EditText>(R.id.value)
            val mAdd = contentView.findViewById<ImageView>(R.id.add)
            val mMinus = contentView.findViewById<ImageView>(R.id.minus)
            mName.text = item.title
            val editable = isEditable(item)
            val auth = hasClickAuth(item)
            // Turning focus off makes the field read-only without disabling it. Bold text marks
            // the editable fields.
            mValue.isFocusable = editable
            mValue.isFocusableInTouchMode = editable
            mValue.typeface = if (editable) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            mValue.hint = "输入" + item.title + "信息"

            // typeFlag is tested as a bit flag, so a row whose flag includes the NUMBER bit gets
            // the stepper.
            if (hasIntFlags(item.typeFlag.flag, ShowType.NUMBER.flag) && editable) {
                mAdd.visibility = View.VISIBLE
                mMinus.visibility = View.VISIBLE
                mAdd.setImageDrawable(getDrawableOrThrow(context, R.drawable.ic_baseline_add_24))
                mAdd.setOnClickListener {
                    // A missing value counts as zero. For example, 2.5 becomes 3.5.
                    val count = delegateItem.readValue(BigDecimal::class.java, null, item.key)
                        ?: BigDecimal.ZERO
                    delegateItem.writeValue(null, item.key, count + BigDecimal.ONE)
                }
                mMinus.setOnClickListener {
                    val count = delegateItem.readValue(BigDecimal::class.java, null, item.key)
                        ?: BigDecimal.ZERO
                    delegateItem.writeValue(
                        null,
                        item.key,
                        if (count.toDouble() > 1.0) {
                            count - BigDecimal.ONE
                        } else {
                            BigDecimal.ZERO
                        }
                    )
                }
            } else if (item.isClickAble && auth) {
                mAdd.visibility = View.VISIBLE
                mMinus.visibility = View.GONE
                mAdd.setImageDrawable(
                    getDrawableOrThrow(
                        context,
                        R.drawable.ic_baseline_chevron_right_36
                    )
                )
                mAdd.setOnClickListener {
                    currentItem = item
                    onItemClick(it, item)
                }
            } else {
                mAdd.visibility = View.GONE
                mMinus.visibility = View.GONE
                // Holders are recycled, so a listener left from an earlier row must be removed
                // here.
                mAdd.setOnClickListener(null)
            }
            // Runs after the buttons are set, and sets the keyboard type and value binding for
            // this row.
            bindValue(mValue, item)
        }
    }

    /**
     * Holder for read-only text. It becomes a tappable chevron when the row is clickable and
     * hasClickAuth allows it.
     */
    private inner class TextViewHolder(view: View) : ItemHolder<BillShownItem>(view) {
        override fun bind(
            adapter: RecyclerListAdapter<BillShownItem>,
            position: Int,
            item: BillShownItem
        ) {
            val mName = contentView.findViewById<TextView>(R.id.name)
            val mValue = contentView.findViewById<TextView>(R.id.value)
            mName.text = item.title
            if (item.isClickAble && hasClickAuth(item)) {
                mValue.isEnabled = true
                mValue.typeface = Typeface.DEFAULT_BOLD
                mValue.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_baseline_chevron_right_36,
                    0
                )
                mValue.setOnClickListener {
                    currentItem = item
                    onItemClick(it, item)
                }
            } else {
                // Every property set in the clickable branch is reset here, because a recycled
                // holder may have shown a clickable row before.
                mValue.typeface = Typeface.DEFAULT
                mValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                mValue.setOnClickListener(null)
                mValue.isClickable = false
                mValue.isEnabled = false
            }
            bindValue(mValue, item)
        }
    }

    /**
     * The checkbox is enabled by hasClickAuth, not isEditable, although isEditable still decides
     * when clickAuth is empty. Its state is bound to showKey.
     */
    private inner class CheckBoxViewHolder(view: View) : ItemHolder<BillShownItem>(view) {
        override fun bind(
            adapter: RecyclerListAdapter<BillShownItem>,
            position: Int,
            item: BillShownItem
        ) {
            val mName = contentView.findViewById<TextView>(R.id.name)
            val mValue = contentView.findViewById<CheckBox>(R.id.value)
            mName.text = item.title
            mValue.isEnabled = hasClickAuth(item)
            delegateItem.bindCheckBox(item.showKey, mValue)
        }
    }

    private inner class SpinnerViewHolder(view: View) : ItemHolder<BillShownItem>(view) {
        override fun bind(
            adapter: RecyclerListAdapter<BillShownItem>,
            position: Int,
            item: BillShownItem
        ) {
            val mName = contentView.findViewById<TextView>(R.id.name)
            val mValue = contentView.findViewById<Spinner>(R.id.spinner)
            mName.text = item.title
            // The listener is attached before bindSpinner runs, so selections made by an override
            // are already handled.
            mValue.onItemSelectedListener = SpinnerSelectListener(mValue, item)
            bindSpinner(mValue, item)
        }

        inner class SpinnerSelectListener(private val spinner: Spinner, private val item: BillShownItem) :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Stores the selected index, an Int, under the row's key rather than the entry
                // text.
                delegateItem.writeValue(spinner, item.key, position)
            }

            /**
             * Leaves the stored value unchanged when the selection is cleared.
             */
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }
}
