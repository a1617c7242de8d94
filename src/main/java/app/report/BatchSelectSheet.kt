/*
 * Shows a bottom sheet where the user picks batches of one goods item and sets a quantity for
 * each, then returns the picked rows through a listener. onViewCreated reads the item and the
 * candidate batch rows from the arguments. It loads the "ordergoods" permissions, merges the
 * order-type config over them, and only then fills the adapter, so the editing and cost flags are
 * set before any row binds. Each row holder edits its map's "choice" and "数量" entries in place. On
 * confirm, the checked rows are overlaid on copies of the item map and handed to onInputFinish
 * before the sheet closes.
 */
package app.report

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter.RecyclerListAdapter
import app.adapter.RecyclerListAdapter.ItemHolder
import app.api.LoaderFactory
import app.order.showInputAndSelectAll
import app.util.CommonData
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.ParcelableMap as MapParcelable
import app.util.ParcelableList
import app.util.PrefsHelper
import app.util.formatString
import app.util.toBigDecimal
import app.util.toBoolean
import loader.DataLoader
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fensatra.pro.R
import databinding.BatchBinding
import flow.ApiProvider
import flow.Consumers

class BatchSelectSheet : BottomSheetDialogFragment(), OnClickListener, ApiProvider {
    /**
     * The property's own generated setter would clash with the explicit setOnInputFinish below, so
     * the JvmName gives it a different JVM name.
     */
    @set:JvmName("assignOnInputFinish")
    lateinit var onInputFinish: OnInputFinishListener

    /** Whether cost prices may show at all (a caller can hide them); the cost permission still applies. */
    var showCost = true

    /**
     * This must be called before confirm is tapped, because confirm reads the lateinit listener
     * and would throw if it were never set.
     */
    fun setOnInputFinish(listener: OnInputFinishListener) {
        onInputFinish = listener
    }
    /**
     * Inflated lazily on first access in onCreateView; later accesses return the same binding.
     */
    private val binding: BatchBinding by lazy { BatchBinding.inflate(layoutInflater) }
    private var goodsId = 0
    private var orderTypeId = 0
    private var stockId = 0
    private val pageSize = 20
    private var pageIndex = 1
    /**
     * Lazy, so the inner adapter and its requireContext call run only when onViewCreated first
     * touches it, after the fragment is attached.
     */
    private val batchAdapter: RecyclerListAdapter<MutableMap<String, String>> by lazy { BatchInfoAdapter() }
    /**
     * The goods row passed in; each confirmed result starts as a copy of this map.
     */
    private lateinit var item: MutableMap<String, String>
    private var allowEditQty = false
    private var autoSelectSingleBatch = false
    private var canViewCost = false
    private lateinit var selectList: List<MutableMap<String, String>>
    lateinit var dataCapture: DataLoader

    interface OnInputFinishListener {
        fun onFinish(list: List<Map<String, String>>)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Builds the loader with this sheet as its ApiProvider.
        dataCapture = LoaderFactory.create(this, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without arguments the method returns early, leaving the list empty and the title unset.
        val bundle = arguments ?: return
        goodsId = bundle.getInt("goodsid", 0)
        stockId = bundle.getInt("stockid", 0)
        // The !! throws if the "item" or "select" argument is absent.
        item = bundle.getParcelable<MapParcelable<String, String>>("item")!!.map
        selectList = bundle.getParcelable<ParcelableList<MutableMap<String, String>>>("select")!!.items
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = batchAdapter
        // Defaults to -1 when absent, which matches neither the 14 nor the 1002 special cases.
        orderTypeId = bundle.getInt("ordertypeid", -1)
        // concatMap fetches the order-type config only after the general permissions arrive, and
        // the subscription is tied to this lifecycle.
        ConfigLoader(this, "ordergoods")
            .getPermissions()
            .concatMap { loadOrderTypeConf(it) }
            .subscribe(lifecycle, {
                // order type 14 reads the "out" variant of the edit permission
                allowEditQty =
                    it["允许修改数量" + if (orderTypeId == 14) "out" else ""] as Boolean
                autoSelectSingleBatch =
                    it["录入单据时批次选择如果只有一个批次直接返回"].toBoolean()
                // All three must hold; for example, showCost = false masks cost even when both
                // permissions are granted.
                canViewCost =
                    showCost && it["查看金额权限"].toBoolean() && it["查看成本权限"].toBoolean()
                batchAdapter.addAll(selectList)
            }, {
                // On failure the rows still show, with editing off and cost masked.
                batchAdapter.addAll(selectList)
            })
        // The button for adding a new batch shows only for order type 1002.
        binding.addBatch.visibility =
            if (orderTypeId == 1002) View.VISIBLE else View.GONE
        binding.confirm.setOnClickListener(this)
        binding.addBatch.setOnClickListener(this)
        binding.title.text = item["名称"] + "批次信息"
    }

    private fun loadOrderTypeConf(it: ConfigLoader.PermissionMap) =
        ConfigLoader(this, "order_type_conf")
            .withTypeId(orderTypeId)
            .getPermissions()
            .map { conf -> this.mergeMaps(it, conf) }

    /**
     * Mutates and returns the first map; keys from the order-type config overwrite same-named
     * general permissions.
     */
    private fun mergeMaps(all: ConfigLoader.PermissionMap, it: ConfigLoader.PermissionMap): ConfigLoader.PermissionMap {
        all.putAll(it)
        return all
    }


    /**
     * No loading indicator is shown by this sheet, so this and hideLoading do nothing.
     */
    override fun showLoading() {

    }

    override fun lifecycle(): Lifecycle {
        return lifecycle
    }

    override fun hideLoading() {

    }

    override fun resources(): Resources {
        return resources
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.confirm -> {
                // Clearing focus fires the quantity field's focus-loss listener, which commits the
                // typed text into the row map before the filter below reads it.
                view?.findFocus()?.clearFocus()
                // Keeps only rows whose "choice" entry parses as true.
                val select = batchAdapter.items.filter { it["choice"].toBoolean() }
                // Batch values win over item values on shared keys. For example, item {名称:A, 数量:5,
                // ListID:7} plus batch {批号:B1, 数量:2} gives {名称:A, 数量:2, 批号:B1}.
                val spread =
                    select.map { s ->
                        HashMap(item).apply {
                            putAll(s)
                            remove("ListID")
                            remove("indexID")
                        }
                    }
                onInputFinish.onFinish(spread)
                dismiss()
            }
            R.id.add_batch -> {
                // Opens the batch dialog prefilled with empty fields and the item's 保质期; a
                // returned map is appended already marked as chosen.
                DialogUtils.showBatchDialog(
                    requireContext(), "", "", "", "", item["保质期"], item
                ) { jsonObject ->
                    jsonObject?.let { json ->
                        json["choice"] = true.toString()
                        batchAdapter.addItem(json)
                    }
                }
            }
        }
    }

    inner class BatchInfoAdapter : RecyclerListAdapter<MutableMap<String, String>>() {
        /**
         * Preferences are read once, when the adapter is created, not on each bind.
         */
        private val prefs = PrefsHelper.getUserPreferences(requireContext())

        //        代表是否显示实际数量和可用数量的值
        val isShowStock = prefs.getBoolean("showstock", true)
        /**
         * Available quantity is hidden unless enabled, while actual stock shows by default.
         */
        val isShowAvailable = prefs.getBoolean("isshowvail", false)

        override fun createItemHolder(
            parent: ViewGroup,
            viewType: Int
        ): ItemHolder<MutableMap<String, String>> {
            // Inflated without a parent view.
            return BatchInfoViewHolder(View.inflate(parent.context, R.layout.batchinfoitem, null))
        }

        inner class BatchInfoViewHolder(itemView: View) :
            ItemHolder<MutableMap<String, String>>(itemView) {
            override fun bind(
                adapter: RecyclerListAdapter<MutableMap<String, String>>,
                position: Int,
                data: MutableMap<String, String>
            ) {
                itemView.run {
                    val batchInfoId = findViewById<TextView>(R.id.batchinfoid)
                    val outTime = findViewById<TextView>(R.id.outtime)
                    val shelfLifeTime = findViewById<TextView>(R.id.shelflifetime)
                    val shelfLife = findViewById<TextView>(R.id.shelflife)
                    val available = findViewById<TextView>(R.id.available)
                    val actualImplement = findViewById<TextView>(R.id.stock_number)
                    val warehouseNumber = findViewById<TextView>(R.id.tray_name)
                    val cost = findViewById<TextView>(R.id.cost_price)
                    val qtyInput = findViewById<EditText>(R.id.number)
                    val increase = findViewById<ImageButton>(R.id.add)
                    val decrease = findViewById<ImageButton>(R.id.minus)
                    val choice = findViewById<CheckBox>(R.id.checkBox)
                    batchInfoId.text = CommonData.getString("批号:", data["批号"])
                    outTime.text = CommonData.getString("出厂日期:", data["出厂日期"])
                    shelfLifeTime.text = CommonData.getString("保质期截止日期:", data["保质期截止日期"])
                    shelfLife.text = CommonData.getString("有效天数:", data["有效天数"])
                    warehouseNumber.text = CommonData.getString("货位名称:", data["货位名称"])
                    // The text field and both step buttons follow the merged edit permission.
                    qtyInput.isEnabled = allowEditQty
                    increase.isEnabled = allowEditQty
                    decrease.isEnabled = allowEditQty
                    // Cost is replaced by "***" unless canViewCost is set.
                    cost.text = CommonData.getString(
                        "成本价", ':', if (canViewCost) data["成本价"] else "***"
                    )

                    if (isShowAvailable)
                        available.text = CommonData.getString(
                            "可用数量:", formatString(data["可用数量"], CommonData.NUMBERDECIMAL)
                        )
                    else
                        available.visibility = View.GONE

                    // When stock display is off, the label stays visible with a masked value
                    // rather than being hidden.
                    if (isShowStock)
                        actualImplement.text = CommonData.getString(
                            "实际数量:", formatString(data["实际数量"], CommonData.NUMBERDECIMAL)
                        )
                    else
                        actualImplement.text = "实际数量:***"

                    choice.isChecked = data["choice"].toBoolean()
                    // Toggles only the stored flag, so a row can be checked while its quantity is
                    // empty.
                    choice.setOnClickListener {
                        data["choice"] = (!data["choice"].toBoolean()).toString()
                    }
                    qtyInput.setText(formatString(data["数量"], CommonData.NUMBERDECIMAL))
                    // Parses the field on every focus change. On loss, a positive value is
                    // reformatted and checks the row, while zero or a negative clears the quantity
                    // and unchecks it; for example, typing "0" stores "" and choice false.
                    qtyInput.onFocusChangeListener =
                        View.OnFocusChangeListener { v, hasFocus ->
                            val scrapped = (v as TextView).text.toString().toBigDecimal().toDouble()

                            if (hasFocus) {
                                // On gaining focus, the field selects its text for replacement.
                                qtyInput.showInputAndSelectAll()
                            } else {
                                data["数量"] =
                                    if (scrapped > 0) formatString(scrapped, CommonData.NUMBERDECIMAL) else ""
                                choice.isChecked = scrapped > 0
                                qtyInput.setText(data["数量"])
                                data["choice"] = (scrapped > 0).toString()
                            }
                        }
                    // Adds 1 to the stored quantity rather than the field text; for example, "2"
                    // becomes 3 and the row is checked.
                    increase.setOnClickListener {
                        val num = data["数量"].toBigDecimal().toDouble() + 1
                        data["数量"] = formatString(num, CommonData.NUMBERDECIMAL)
                        choice.isChecked = num > 0
                        data["choice"] = (num > 0).toString()
                        qtyInput.setText(data["数量"])
                    }
                    // Subtracts 1; at zero or below the quantity is stored as empty, so "1"
                    // becomes "" and the row is unchecked, and no negative is ever kept.
                    decrease.setOnClickListener {
                        val num = data["数量"].toBigDecimal().toDouble() - 1
                        if (num > 0) {
                            data["数量"] = formatString(num, CommonData.NUMBERDECIMAL)
                        } else {
                            data["数量"] = ""
                        }
                        choice.isChecked = num > 0
                        data["choice"] = (num > 0).toString()
                        qtyInput.setText(data["数量"])
                    }
                }
            }

        }
    }

}
