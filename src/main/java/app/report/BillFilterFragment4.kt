/*
 * Builds a search-filter form for bill queries: a date-range row, spinners and text fields whose
 * values live in two holders, billData for the dates and delegateItem for the other filters. Dates
 * come from a date picker, a range popup or the reset button. Every write to the dates fires the
 * after-hooks that DateRangeHolder registers, and those hooks redraw the row. The filters are
 * restored from per-user preferences in onViewCreated and saved again in onDestroyView. The search
 * button checks permissions from a loaded map before it opens the order list with a copy of the
 * fragment arguments.
 */
package app.report

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import app.adapter.RecyclerListAdapter
import app.adapter.RecyclerListAdapter.ItemHolder
import app.bill.BillOrder
import app.bill.BillValueLookup
import app.bill.ParcelableBundle
import app.bill.startStoreChoose
import app.databinding.FilterBottomBinding
import app.decor.DatePopup
import app.util.BuildFlags
import app.util.ConfigLoader
import app.util.ConfigLoader.PermissionMap
import app.util.DialogUtils
import app.util.PrefsHelper
import app.util.StringUtils

import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

import java.text.ParseException
import java.util.Calendar
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.YEAR
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

import unnamed.optValue
import unnamed.readString

open class BillFilterFragment4 : BillEditFragment<ParcelableBundle>(), View.OnClickListener {
    protected lateinit var binding2 : FilterBottomBinding
    /**
     * Built lazily on the first onSearchReset; a chosen range is written into billData, which
     * triggers the date row's refresh hooks.
     */
    val filterDialog by lazy {
        DatePopup.create()
                .apply {
                    setClickListener(createClickListener { start, end, _ ->
                        billData.writeValue(null, "startdate", start)
                        billData.writeValue(null, "enddate", end)
                    })
                    setContentLayout(this@BillFilterFragment4.context, R.layout.popdate)
                    contentView.findViewById<View>(R.id.custom).setVisibility(View.VISIBLE)
                }
    }
    private val paramProvider by lazy { FilterParamProvider() }
    /** Closes the date range popup. */
    fun dismissFilterDialog() = filterDialog.dismiss()
    /** The form's filter values (the same holder as delegateItem). */
    val billParams: ParcelableBundle get() = delegateItem
    /**
     * attr is the bound being set and ringAttr the opposite bound it is checked against.
     */
    private fun showDatePicker(attr:String, ringAttr:String, isStart:Boolean) {
        DialogUtils.pickDate(context,"") { time -> saveDate(isStart, this, attr, ringAttr, time) }
    }
    /**
     * Refuses a date that would invert the range, shows a message and keeps the old value;
     * otherwise stores it formatted.
     */
    private fun saveDate(isStart:Boolean, frg: BillFilterFragment4, attr:String, ringAttr: String, calender:Calendar) {
        val pickDate = calender.time
        try {
            val inst = Calendar.getInstance(Locale.CHINA)
            val s = StringUtils.dateFormat.format(pickDate)
            // If the opposite bound is unset, the picked date itself is the fallback, so the
            // comparison cannot find a conflict.
            val time = StringUtils.dateFormat.parse(frg.billData.getString(ringAttr, s)) as Date
            inst.time = time
            // A start date may not lie after the end date, nor an end date before the start date
            val conflict =  if (isStart) {
                // Compares by year and then day of year, so times within a day are ignored; e.g. a
                // start on day 40 against an end on day 35 of the same year is a conflict.
                calender[YEAR] > inst[YEAR] || calender[YEAR] == inst[YEAR] && calender[DAY_OF_YEAR] > inst[DAY_OF_YEAR]
            } else {
                calender[YEAR] < inst[YEAR] || calender[YEAR] == inst[YEAR] && calender[DAY_OF_YEAR] < inst[DAY_OF_YEAR]
            }
            if (conflict) {
                DialogUtils.showMessage(frg.context, "起始结束时间冲突")
                return
            }
        } catch (ignore: ParseException) {
            // An unparsable opposite bound skips the check, and the picked date is still saved
            // below.
            ignore.printStackTrace()
        }
        frg.billData.writeValue(null, attr, StringUtils.dateFormat.format(pickDate))
    }

    /**
     * Joins the chosen labels and their mapped codes into comma lists, e.g. with the first and
     * third of three labels selected, shows gets "A,C" and codes gets the two codes. It writes
     * nothing when the dialog is cancelled or nothing is picked, so earlier values stay.
     */
    private fun saveTypeChoice(frg:BillFilterFragment4, showItem: BillShownItem, typeList:Array<String>, select:BooleanArray, cancelled:Boolean) {
        if (!cancelled) {
            val (shows,codes) = StringBuffer() to StringBuffer()
            select.forEachIndexed { i, selected ->
                if (selected) {
                    val show = typeList[i]
                    shows.append(show).append(',')
                    codes.append(StringUtils.typeCodes()[show]).append(',')
                }
            }
            if (shows.isNotEmpty()) {
                // Drops the trailing comma left by the loop.
                shows.deleteCharAt(shows.lastIndex)
                codes.deleteCharAt(codes.lastIndex)
                frg.delegateItem.writeValue(null, showItem.key, codes.toString())
                frg.delegateItem.writeValue(null, showItem.showKey, shows.toString())
            }
        }
    }

    private fun openOrderList(frg:BillFilterFragment4, permissions:PermissionMap) {
        // Copies the arguments so the keys added below do not change this fragment's own bundle.
        val arg = Bundle(frg.requireArguments())
        val title = arg.getString("name","销售订单")
        // billState 1 gives state 0, which needs the draft permission; billState 2 gives state 1,
        // which needs the query permission for the title; other values skip the check.
        val state = arg.getInt("billState",0) - 1
        if (state == 0 && !permissions["业务草稿"]!! || state == 1 && !permissions["${title}查询"]!!) {
            DialogUtils.showMessageRes(frg.context, R.string.author_forbidden)
            return
        }
        arg.putString("ordertypename", title)
        arg.putString("title", "${title}查询")
        val frag = SalesOrderFragment()
        frag.arguments = arg
        (frg.activity as BaseFragmentActivity).showFragment(frag)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The order list opens only after the permission map has loaded.
            R.id.search -> {
                ConfigLoader(this, "ordergoods").loadWithCallback { openOrderList(this, it) }
            }
            R.id.starttime -> showDatePicker("startdate", "enddate", true)
            R.id.endtime -> showDatePicker("enddate", "startdate", false)
            // Sets both bounds to the device's current date and blanks the key and display value
            // of every row, then redraws the whole list.
            R.id.reset -> {
                val date = Date()
                val s = StringUtils.dateFormat.format(date)
                billData.writeValue(null, "startdate", s)
                billData.writeValue(null, "enddate", s)
                adapter.items.forEach { item ->
                    delegateItem.writeValue(null, item.key, "")
                    delegateItem.writeValue(null, item.showKey, "")
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the holders keep what the base class gives them.
        arguments?.let {
            delegateItem = ParcelableBundle(it)
            billData = BillOrder(it)
        }
    }

    @Override
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base view is cast to ViewGroup because the bottom bar is inflated into it and
        // attached there.
        return (super.onCreateView(inflater, container, savedInstanceState) as ViewGroup).apply {
            binding2 = FilterBottomBinding.inflate(inflater, this, true)
        }
    }

    /**
     * Saving before super runs means the holders are still readable when the filters are written
     * out.
     */
    override fun onDestroyView() {
        saveDefaults()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the bottom binding exists; loadDefaults is last so restored values land in
        // holders that are already set up.
        fragmentTitle = "${requireArguments().getString("name")}查询"
        showVane = true
        binding2.startTime.setOnClickListener(this)
        binding2.endTime.setOnClickListener(this)
        // The bar's search and reset buttons also come to onClick. The search clears the focus
        // first, so a value still being typed is stored (FormBinder commits on focus loss) before
        // any form's search reads it.
        binding2.root.findViewById<View>(R.id.search).setOnClickListener { clearSearchFocus(); onClick(it) }
        binding2.root.findViewById<View>(R.id.reset).setOnClickListener(this)
        loadDefaults()
    }

    /**
     * The date row is the only custom row and gets its own layout and holder.
     */
    override fun createCustomHolder(context: Context):ItemHolder<BillShownItem> {
        return View.inflate(context, R.layout.dialog_timefilter, null).let {
            DateRangeHolder(it)
        }
    }

    // Restores the filter values saved by saveDefaults, falling back to the server date
    open fun loadDefaults() {
        // The server date is the fallback for each missing bound; when the stored text is not
        // valid JSON, both bounds fall back to it.
        val s = StringUtils.dateFormat.format(BaseApplication.getServerDate())
        try {
            // The key is the runtime class name, so each subclass keeps its own saved filters.
            JSONObject(PrefsHelper.getUserValue(requireContext(), javaClass.name, "")).apply {
                billData.writeValue(null, "startdate", readString("startdate", s))
                billData.writeValue(null, "enddate", readString("enddate", s))
                optValue("auditstat")?.let { delegateItem.writeValue(null, "auditstat", it) }
                optValue("billState")?.let { delegateItem.writeValue(null, "billState", it) }
            }
        } catch (e: JSONException) {
            billData.writeValue(null, "startdate", s)
            billData.writeValue(null, "enddate", s)
        }
    }

    /**
     * Stores the dates and the two status indexes as one JSON string under the class-name key;
     * with no context nothing is saved.
     */
    protected fun saveDefaults() {
        val sp = context?.let { PrefsHelper.getUserPreferences(it) }
        try {
            sp?.edit()?.also {
                it.putString(javaClass.name, JSONObject().run {
                    put("startdate", billData.getString("startdate", ""))
                    put("enddate", billData.getString("enddate", ""))
                    put("billState", delegateItem.readValue(Int::class.java, null, "billState"))
                    put("auditstat", delegateItem.readValue(Int::class.java, null, "auditstat"))
                    this
                }.toString())
                it.apply()
            }
        } catch (ignore: JSONException) {
        }
    }

    override fun getEvaluator():BillValueLookup {
        return paramProvider
    }

    /**
     * The clicked item is kept in currentItem before any chooser opens; keys not handled here go
     * to the base class.
     */
    override fun onItemClick(v: View, it: BillShownItem) {
        currentItem = it
        when (it.key) {
            "branchid" -> {
                val intent = Intent(context, BranchGroupChoice::class.java)
                intent.putExtra("callno", 142)
                intent.putExtra("queryBranch", 91)
                intent.putExtra("title", "机构选择列表")
                startActivityForCode(intent, 0)
            }
            "stockid" -> {
                startStoreChoose(billData, 1, 1)
            }
            "filterBills" -> {
                // The branches are checked in order, so the staging flag wins over the enabled
                // flag and both win over branch support.
                val billType = when {
                    BuildFlags.isStaging -> arrayOf("销售单", "销售退货单")
                    BuildFlags.enabled -> arrayOf("销售单", "销售退货单", "委托结算单", "零售单")
                    BaseApplication.isBranchSupport() -> arrayOf("销售单", "销售退货单", "销售换货单", "委托结算单", "零售单", "销售发票", "机构发货单", "机构发货退货单")
                    else -> arrayOf("销售单", "销售退货单", "销售换货单", "委托结算单", "零售单")
                }
                DialogUtils.showChoiceDialog(context, billType, { selected, cancelled ->
                    saveTypeChoice(this, it, billType, selected, cancelled)
                }, true)
            }
            else -> {
                super.onItemClick(v, it)
            }
        }

    }

    /**
     * Each spinner's selection is the stored index for its key, or 0 when none is stored.
     */
    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        when (showItem.key) {
            "billState" -> {
                val adapter = ArrayAdapter(
                    requireContext(),
                    R.layout.spinneritem,
                    R.id.textView,
                    resources.getStringArray(R.array.order_status)
                )
                spinner.adapter = adapter
                (delegateItem.readValue(Int::class.java, null, showItem.key) ?: 0).let {
                    spinner.setSelection(it)
                }
            }
            "dateType" -> {
                // The second date label depends on whether the order type id is 6.
                val date = listOf("单据日期", if (billData.orderTypeId == 6) "交货日期" else "到货日期")
                val adapter = ArrayAdapter(
                    requireContext(),
                    R.layout.spinneritem,
                    R.id.textView,
                    date
                )
                spinner.adapter = adapter
                (delegateItem.readValue(Int::class.java, null, showItem.key) ?: 0).let {
                    spinner.setSelection(it)
                }
            }
            "auditStatus" -> {
                ArrayAdapter(
                    requireContext(),
                    R.layout.spinneritem,
                    R.id.textView,
                    resources.getStringArray(R.array.bs_dd_audit_staus)
                ).also {
                    spinner.adapter = it
                }
                (delegateItem.readValue(Int::class.java, null, showItem.key) ?: 0).let {
                    spinner.setSelection(it)
                }
            }
            else -> TODO()
        }
    }

    override fun bindValue(value: TextView, showItem: BillShownItem) {
        super.bindValue(value, showItem)
        // Right-aligns values and resets the typeface after the base binding has set them.
        value.gravity = Gravity.END or Gravity.CENTER
        value.setTypeface(Typeface.DEFAULT)
    }

    /**
     * Indexes follow this list order: index 6 is the billState row, which is removed when the
     * build is not local.
     */
    override fun getShowItems(): List<BillShownItem> {
        return mutableListOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag()),
            BillShownItem("orderno", "单据编号", "orderno",
                ViewType.InputText + ShowType.NORMAL_TEXT
            ),
            BillShownItem("staffid", "经手人", "staff",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("partnerid", "往来单位", "partner",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
            BillShownItem("stockid", "仓库", "stock",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
            BillShownItem("billState", "单据状态", "", ViewType.Spinner.toFlag()),
            BillShownItem("auditStatus", "审核状态", "", ViewType.Spinner.toFlag()),
            BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT)
        ).also {
            if (!BuildFlags.isLocal) {
                it.removeAt(6)
            }
        }
    }

    /**
     * Opens the date range popup anchored to the activity's title view, which requires the host to
     * be a BaseActivity.
     */
    override fun onSearchReset() {
        super.onSearchReset()
        filterDialog.showAt((activity as BaseActivity).findViewById(R.id.title))
    }

    /**
     * Binds the date row from billData, using the server date for unset bounds, and sends taps to
     * onClick as start or end picks.
     */
    inner class DateRangeHolder(view: View) : ItemHolder<BillShownItem>(view) {
        override fun bind(adapter: RecyclerListAdapter<BillShownItem>, position: Int, value: BillShownItem) {
            val name = itemView.findViewById<TextView>(R.id.name)
            val startTime = itemView.findViewById<TextView>(R.id.starttime)
            val endTime = itemView.findViewById<TextView>(R.id.endtime)
            name.text = value.title
            val s = StringUtils.dateFormat.format(BaseApplication.getServerDate())
            startTime.text = billData.getString("startdate", s)
            endTime.text = billData.getString("enddate", s)
            // Register the refresh hooks only once per data object
            if (!billData.hasAfterHooks("startdate")) {
                billData.addAfter<Any?>("startdate") { _,_ ->
                    adapter.notifyItemChanged(position)
                }
                billData.addAfter<Any?>("enddate") { _,_  ->
                    adapter.notifyItemChanged(position)
                }
            }
            startTime.setOnClickListener(this@BillFilterFragment4)
            endTime.setOnClickListener(this@BillFilterFragment4)
        }
    }
    /**
     * Values in formState win over delegateItem, so a field being edited shadows the stored filter
     * for the same key.
     */
    inner class FilterParamProvider : BillValueLookup {
        override fun <T> lookup(key: String, type:Int): T {
            return if (formState.containsKey(key)) {
                this@BillFilterFragment4.formState[key] as T
            } else {
                delegateItem.readValue(Any::class.java, null, key) as T
            }
        }
    }
}
