/*
 * Lets the user edit and store the print layout for one document type and switch between the types
 * listed in printModels. The grid adapter holds every print row plus one marker item per section,
 * and the form fields hold copies, blank lines, printer type, charset and erasure. applyModel
 * loads a layout from private preferences as JSON, or from string-array resources when that fails.
 * saveSettings writes the layout back as JSON under modelKey. Upload and reset first run query
 * 307, which refills idTypeMap, and upload then sends the stored JSON with query 306. Every edit
 * sets adapter.isDirty, and switching type or leaving asks to save first.
 */
package com.fensatra.t1fxzyb.activity

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.adapter.RecyclerListAdapter
import app.adapter.SelectItemAdapter
import app.api.FormRequestBody
import app.decor.DatePopup
import app.decor.RectItemDecoration
import app.decor.SwipeAndDragCallback
import app.util.AppUtils
import app.util.BuildFlags
import app.util.DialogUtils
import app.util.PrefsHelper
import app.util.StringUtils
import com.fensatra.pro.R
import entry.SqlDataResponse
import flow.FlowWarp
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import print.PrintItem
import unnamed.JsonArrays
import databinding.ActivityBinding

class BlueToothPrinterSet : BaseActivity(), View.OnClickListener {
    /**
     * Section marker items for head, body, tail, company and custom, in that order, so index i
     * matches SAVED_KEYS[i] and the type numbers 0..4 used by the rows. Markers carry 5, which no
     * 0..4 filter in saveSettings matches, so markers are never written to the saved JSON.
     */
    private val sections: List<PrintItem> = listOf<PrintItem>(
        PrintItem("表头", 5),
        PrintItem("表体", 5),
        PrintItem("表尾", 5), PrintItem("企业信息", 5),
        PrintItem("自定义", 5)
    )
    /**
     * Maps a row's sID to its iType from the last query 307, filled in fetchPrintConfigs. Upload
     * searches it by value to find the sID for a chosen template type.
     */
    private val idTypeMap: MutableMap<Int, Int> = LinkedHashMap()
    /**
     * Preferences key of the current layout and the resource prefix for default arrays; set only
     * by applyModel.
     */
    private var modelKey = ""
    private var orderTypeId = 1
    private var orderTypeName = ""
    private lateinit var adapter: SelectItemAdapter
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var binding: ActivityBinding

    /**
     * Also makes the printTemplate view visible, which this screen needs.
     */
    override fun setupLayout() {
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())
        binding.getRoot().findViewById<View>(R.id.printTemplate).visibility = View.VISIBLE
    }

    override fun setupToolbar() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    /**
     * With no extras it returns before the grid exists, which is why onBackPressed checks
     * adapter.isInitialized.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = intent.getExtras()
        if (bundle == null) {
            return
        }

        // Missing extras fall back to id 1 and the given name; later the chosen PrintModel
        // overrides both in applyModel.
        orderTypeId = bundle.getInt("ordertypeid", 1)
        orderTypeName = bundle.getString("ordertypename", "销售单")

        titleClickable = true
        showMoreButton = false
        setupRecyclerView()
        // A non-empty modelKey extra wins over ordertypeid. Either way first() throws if no model
        // matches, e.g. an id not in printModels.
        val modelKeyExtra: String = bundle.getString("modelKey", "")
        val model: PrintModel
        if (modelKeyExtra.isEmpty()) {
            model = printModels.first { printModel -> printModel.id == orderTypeId }
        } else {
            model = printModels.first { printModel -> printModel.modelKey == modelKeyExtra }
        }
        applyModel(model)
        bindEvents()
    }

    /**
     * The confirm dialog saves only if the user agrees, and finishes in both branches; with no
     * unsaved changes the normal back handling runs.
     */
    override fun onBackPressed() {
        if (::adapter.isInitialized && adapter.isDirty) {
            DialogUtils.showConfirm(
                this,
                "当前设置尚未保存,是否保存设置",
                { dialog, which ->
                    saveSettings()
                    this.finish()
                },
                { dialog, which ->
                    this.finish()
                }
            )
        } else {
            super<BaseActivity>.onBackPressed()
        }
    }

    protected override fun onTitleClick() {
        super.onTitleClick()
        bottomBar.showAt(titleView)
    }

    /**
     * Handles both bottom buttons; views without a matching id are ignored.
     */
    public override fun onClick(v: View?) {
        when (v?.getId()) {
            R.id.saveAndUpload -> {
                // The upload choice is offered only after saveSettings returns true, which needs
                // rows, unsaved changes and valid values. The chosen index (0 general, 1 custom)
                // is sent as the template type.
                if (saveSettings()) {
                    DialogUtils.showSingleChoice(
                        this, "选择上传类型",
                        arrayOf("通用模板", "自定义模板"), true,
                        { label, which ->
                            if (which >= 0) {
                                var upload: FlowWarp<SqlDataResponse>
                                // With a filled idTypeMap the upload is built at once. Otherwise
                                // query 307 runs first so idTypeMap is filled before
                                // buildUploadRequest looks up the sID.
                                if (idTypeMap.isNotEmpty()) {
                                    // Example: map {12→0, 15→1} and which 1 gives sID 15; if no
                                    // entry has that type, sID is 0.
                                    var sID = idTypeMap.entries.firstOrNull { entry -> entry.value == which }?.key ?: 0
                                    upload = capture.fetchSqlData(
                                        code = 306, params = FormRequestBody(
                                            sID,
                                            which,
                                            orderTypeId,
                                            orderTypeName,
                                            orderTypeName + label,
                                            BaseApplication.getUserID(),
                                            PrefsHelper.getPrivateSpValue(this, modelKey, "")
                                        )
                                    )
                                } else {
                                    // The fetched list itself is unused here; only the side effect
                                    // of refilling idTypeMap matters.
                                    upload = this.fetchPrintConfigs().concatMap { configs ->
                                        buildUploadRequest(which, label)
                                    }
                                }
                                upload.subscribe(
                                    this.getLifecycle(),
                                    { result -> DialogUtils.showMessage(this, "上传成功") },
                                    { err -> DialogUtils.showError(this, err) },
                                )
                            }
                        },
                    )
                }
            }

            // Fetches saved server layouts and lets the user pick one, or the built-in defaults.
            R.id.reset -> {
                fetchPrintConfigs().subscribe(
                    this.getLifecycle(),
                    { result -> this.showConfigPicker(result) },
                    { err -> DialogUtils.showError(this, err) },
                )
            }
        }
    }

    /**
     * Builds the section grid with drag-to-reorder, the two spinners and the popup grid of
     * document types.
     */
    private fun setupRecyclerView() {
        layoutManager = GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false)
        binding.recyclerView.setLayoutManager(layoutManager)

        adapter = SelectItemAdapter(this)
        adapter.setItems(sections)
        // Drag in all four directions with no swipe; each move is delegated to adapter.moveItem,
        // whose result tells ItemTouchHelper whether the move happened.
        val sac: ItemTouchHelper.Callback = object : SwipeAndDragCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
        ) {

            override fun handleSwipe(position: RecyclerView.ViewHolder) {
            }

            override fun canMoveTo(position: RecyclerView.ViewHolder, targetPov: RecyclerView.ViewHolder): Boolean {

                return adapter.moveItem(position.getAdapterPosition(), targetPov.getAdapterPosition())
            }
        }
        val ith = ItemTouchHelper(sac)
        ith.attachToRecyclerView(binding.recyclerView)

        // Items the adapter reports as editable take the whole row of 4 spans; every other item
        // takes 1, so four of them share a row.
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val spanCount: Int
                if (adapter.isEditable(position)) {
                    spanCount = layoutManager.getSpanCount()
                } else {
                    spanCount = 1
                }
                return spanCount
            }
        })
        binding.recyclerView.setAdapter(adapter)
        binding.saveAndUpload.setOnClickListener(this)
        binding.printType.setAdapter(
            ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                resources.getStringArray(R.array.printer_type)
            )
        )
        binding.charset.setAdapter(
            ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                resources.getStringArray(R.array.charsets)
            )
        )

        //初始化单据类型列表
        val rcv = RecyclerView(this)
        rcv.setLayoutManager(androidx.recyclerview.widget.GridLayoutManager(this, 4))
        rcv.addItemDecoration(RectItemDecoration(Rect(10, 0, 10, 5)))
        rcv.setAdapter(pairAdapter)
        bottomBar.setContentView(rcv)

        // Local builds list every model, staging builds only the listed ids, and other builds
        // every model except id 14.
        var shownModels = if (BuildFlags.isLocal) printModels else
            if (BuildFlags.isStaging)
                printModels.filter { printModel ->
                    listOf(0, 1, 3, 4, 101, 7, 1002, 102, 100, 103, 105).contains(printModel.id)
                } else printModels.filter { printModel -> printModel.id != 14 }
        pairAdapter.addAll(shownModels)

        binding.resetButton.setOnClickListener(this)
    }

    /**
     * Runs query 307 for this document type and user and returns the rows as maps. As a side
     * effect it clears and rebuilds idTypeMap from each row's sID and iType, so callers can rely
     * on a fresh map once it emits.
     */
    private fun fetchPrintConfigs(): FlowWarp<List<Map<String, String>>> {
        return capture.fetchSqlData(
            code = 307, params = FormRequestBody(
                orderTypeId, orderTypeName, BaseApplication.getUserID()
            )
        ).map { sdr ->
            var mapList = sdr.toMapList()
            idTypeMap.clear()
            mapList.forEach { k ->
                idTypeMap.put(AppUtils.toInt(k["sID"]), AppUtils.toInt(k["iType"]))
            }
            mapList
        }
    }

    /**
     * Adds the section marker, then its default rows from resources. An empty key adds nothing,
     * not even the marker.
     */
    private fun loadDefaultTemplate(key: String, type: Int) {
        if (StringUtils.isNullOrEmpty(key)) {
            return
        }
        // The marker is added before its rows, so rows follow their own section in the grid.
        adapter.addItem(sections.get(type))
        when (type) {
            1 -> run {
                // Body looks up "<key>_body_default" and falls back to the shared "body_default";
                // head and tail have no fallback and stay empty when the keyed array is missing.
                // Example: key "xsd" tries xsd_body_default, then body_default.
                var resId: Int = resources.getIdentifier(key + "_body_default", "array", packageName)
                if (resId <= 0) {
                    resId = resources.getIdentifier("body_default", "array", packageName)
                }
                if (resId > 0) {
                    addTemplateRows(resources.getStringArray(resId), type)
                }
            }

            0 -> {
                val resId: Int = resources.getIdentifier(key + "_head_default", "array", packageName)
                if (resId > 0) {
                    addTemplateRows(resources.getStringArray(resId), type)
                }
            }

            2 -> {
                val resId: Int =
                    resources.getIdentifier(key + "_tail_default", "array", packageName)
                if (resId > 0) {
                    addTemplateRows(resources.getStringArray(resId), type)
                }
            }

            // Company rows come from one shared array for every type; custom (4) adds only the
            // marker.
            3 -> {
                addTemplateRows(resources.getStringArray(R.array.company_default), type)
            }

            else -> {}
        }
    }

    /**
     * Each string becomes one row tagged with the section type.
     */
    private fun addTemplateRows(rows: Array<String>, type: Int) {
        adapter.addAll(rows.map { title -> PrintItem(title, type) })
    }

    /**
     * Switches the screen to a model and rebuilds the grid from scratch, clearing idTypeMap
     * because it belonged to the previous type.
     */
    private fun applyModel(model: PrintModel) {
        orderTypeId = model.id
        modelKey = model.modelKey
        orderTypeName = model.name
        titleText = model.name + "打印设置"

        var key = modelKey
        adapter.setResourcePrefix(key)
        adapter.clearItems()
        idTypeMap.clear()
        // Stored JSON for this key; any JSONException in applyConfigJson falls through to
        // defaults.
        var userSaved = PrefsHelper.getPrivateSpValue(this@BlueToothPrinterSet, key, "")
        try {
            applyConfigJson(userSaved)
        } catch (e: JSONException) {
            // applyConfigJson may already have added items before throwing, e.g. when printNum is
            // missing, so the grid is cleared again before the defaults are loaded.
            adapter.clearItems()
            for (i in 0..4) {
                loadDefaultTemplate(key, i)
            }
            binding.printNum.setText("1")
            binding.blankNum.setText("3")
            binding.printType.setSelection(0)
            binding.charset.setSelection(0)
        }
    }

    /**
     * Marks the layout dirty on any change to erasure, the spinners or the three number fields. In
     * onCreate this runs after applyModel, so loading initial values does not count as a change.
     */
    private fun bindEvents() {
        binding.erasure.setOnClickListener({ adapter.isDirty = true })

        val onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                adapter.isDirty = true
                // Choosing the WIFI printer entry shows a notice; the selection still stays.
                if (parent.getAdapter().getItem(position) == "WIFI打印机") {
                    DialogUtils.showMessage(
                        this@BlueToothPrinterSet,
                        "该功能需要安装打印支持插件,使用前请先安装打印插件！"
                    )
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        binding.printType.setOnItemSelectedListener(onItemSelectedListener)
        binding.charset.setOnItemSelectedListener(onItemSelectedListener)
        val watcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                adapter.isDirty = true
            }
        }
        binding.printNum.addTextChangedListener(watcher)
        binding.blankNum.addTextChangedListener(watcher)
        binding.headerBlankNum.addTextChangedListener(watcher)
    }

    /**
     * Turns saved rows into items. Rows whose head flag is set go in front of the head marker; all
     * others are appended in order.
     */
    private fun addRowsFromJson(items: JSONArray) {
        (0 until items.length())
            .map { k ->
                JsonArrays.getObject(items, k) {
                    // An element that is not an object is read as a string and wrapped as
                    // {"title": text}, so plain string arrays also load.
                    JSONObject().put("title", JsonArrays.getString(items, k))
                }
            }
            .map { o -> PrintItem.fromJson(o) }
            .forEach { item ->
                if (item.head) {
                    val index = adapter.items.indexOf(sections[0])
                    adapter.insertItem(index, item)
                } else {
                    adapter.addItem(item)
                }
            }
    }

    /**
     * Rebuilds the grid and form from one saved JSON object. printNum, blankNum and erasure are
     * required, so a missing one throws JSONException to the caller. headerBlankNum defaults to 1,
     * printType uses JsonArrays.getInt and charset defaults to GBK.
     */
    private fun applyConfigJson(userSaved: String) {
        val jo = JSONObject(userSaved)
        for (i in 0..4) {
            var hasArr = true
            // A missing section array loads that section's defaults, marker included, and yields
            // an empty array so nothing is added twice.
            val arr = JsonArrays.getArray(jo, SAVED_KEYS[i]) {
                // 缺少该部分时加载默认模板
                hasArr = false
                loadDefaultTemplate(modelKey, i)
                JsonArrays.emptyArray()
            }
            // The marker is added here only for sections present in the JSON; defaults already
            // added their own.
            if (hasArr) {
                adapter.addItem(sections.get(i))
            }
            addRowsFromJson(arr)
        }

        binding.printNum.setText(jo.getInt("printNum").toString())
        binding.blankNum.setText(jo.getInt("blankNum").toString())
        binding.headerBlankNum.setText((JsonArrays.getInt(jo, "headerBlankNum", 1)).toString())
        binding.printType.setSelection(JsonArrays.getInt(jo, "printType"), false)
        binding.erasure.setChecked(jo.getBoolean("erasure"))

        var charsets: Array<String> = resources.getStringArray(R.array.charsets)
        // The saved charset name is matched against the charsets resource array to get the spinner
        // index.
        binding.charset.setSelection(charsets.indexOf(JsonArrays.getString(jo, "charset", "GBK")))
    }

    /**
     * Returns true only when the layout was written. It returns false when there are no rows,
     * nothing changed, a section check fails, the copy count is out of range or JSON building
     * throws.
     */
    private fun saveSettings(): Boolean {
        var models = adapter.items
        if (models.isEmpty() || !adapter.isDirty) {
            return false
        }
        try {
            // Groups rows by type into five arrays in adapter order, so the saved order follows
            // the grid order. Markers, typed 5, are skipped.
            val sections = Array<JSONArray>(5) { k ->
                var result = JSONArray()
                models
                    .filter { item -> item.type == k }
                    .map { item -> item.toJson() }
                    .forEach { json -> result.put(json) }
                result
            }

            val num = AppUtils.toInt(binding.printNum.getText().toString())
            val blankNum = AppUtils.toInt(binding.blankNum.getText().toString())
            val type = binding.printType.getSelectedItemPosition()

            // Head, body and tail each need at least one row; company and custom may be empty.
            if (sections[0].length() == 0
                || sections[1].length() == 0
                || sections[2].length() == 0
            ) {
                DialogUtils.showMessage(this, "表头,表体,表尾并不能为空")
                return false
            }
            // The code accepts copy counts from 1 through 50; e.g. 0 or 51 stops the save.
            if (num < 1 || num > 50) {
                DialogUtils.showMessage(this, "打印数量必须大于0并且小于50")
                return false
            }


            // Keys match those read by applyConfigJson, and charset is stored by name so a
            // reordered resource array still maps back.
            val jo = JSONObject()
            (0..4).forEach { k -> jo.put(SAVED_KEYS[k], sections[k]) }
            jo.put("printNum", num)
            jo.put("printType", type)
            jo.put("blankNum", blankNum)
            jo.put("erasure", binding.erasure.isChecked)
            jo.put("charset", binding.charset.selectedItem)
            jo.put("headerBlankNum", AppUtils.toInt(binding.headerBlankNum.text.toString()))

            // After writing, the dirty flag is cleared so back and type switching no longer
            // prompt.
            PrefsHelper.putUserValue(this, modelKey, jo.toString())
            adapter.isDirty = false
            DialogUtils.showMessage(this, "保存单据打印设置成功")
        } catch (e: JSONException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Binds one document type in the popup grid and highlights the entry whose name equals the
     * current orderTypeName.
     */
    private fun bindItemView(tx: TextView, model: PrintModel) {
        tx.setText(model.name)
        tx.setBackgroundResource(if (model.name == orderTypeName) R.drawable.loginbtn else R.drawable.demobg)
        // Choosing a different type asks to save unsaved changes first; both answers then load the
        // new model. The grid is refreshed to move the highlight and the popup closes.
        tx.setOnClickListener({
            if (modelKey != model.modelKey) {
                if (adapter.isDirty) {
                    DialogUtils.showConfirm(this, "当前设置尚未保存,是否保存设置",
                        { dialog, which ->
                            saveSettings()
                            applyModel(model)
                        }, { dialog, which ->
                            applyModel(model)
                        }
                    )
                } else {
                    applyModel(model)
                }
            }
            pairAdapter.notifyDataSetChanged()
            bottomBar.dismiss()
        })
    }

    /**
     * Lists server layouts by report name, with the default option appended last, so index which
     * maps straight into choices.
     */
    private fun showConfigPicker(choices: List<Map<String, String>>) {
        var labels = choices
            .map { config -> config["报表名称"] ?: "" }.toTypedArray()

        DialogUtils.showSingleChoice(
            this,
            "请选择",
            labels + "默认配置",
            true,
            { label, which ->
                if (which >= 0) {
                    try {
                        if (label == "默认配置") {

                            // Defaults use the model for orderTypeId and reset all form fields,
                            // including erasure.
                            val key = printModels.first { printModel -> printModel.id == orderTypeId }.modelKey
                            adapter.clearItems()
                            for (i in 0..4) {
                                loadDefaultTemplate(key, i)
                            }

                            binding.printNum.setText("1")
                            binding.blankNum.setText("3")
                            binding.erasure.setChecked(false)
                            binding.printType.setSelection(0)
                            binding.charset.setSelection(0)
                            adapter.isDirty = true
                        } else {
                            // The grid is cleared before applying the chosen report content. Both
                            // branches mark the layout dirty, so it still has to be saved locally.
                            adapter.clearItems()
                            applyConfigJson(choices.get(which).get("报表内容") ?: "")
                            adapter.isDirty = true
                        }
                    } catch (e: JSONException) {
                        DialogUtils.showMessage(this, "读取打印配置失败，请重新上传后再试！")
                    }
                }
            }
        )
    }

    /**
     * Sends the locally stored JSON for modelKey with query 306, paired with the sID whose iType
     * equals printType, or 0 when none matches.
     */
    private fun buildUploadRequest(printType: Int, label: String): FlowWarp<SqlDataResponse> {
        val sID = idTypeMap.entries.firstOrNull { entry -> entry.value == printType }?.key ?: 0
        return capture.fetchSqlData(
            code = 306, params = FormRequestBody(
                sID,
                printType,
                orderTypeId,
                orderTypeName,
                orderTypeName + label,
                BaseApplication.getUserID(),
                PrefsHelper.getPrivateSpValue(this, modelKey, "")
            )
        )
    }

    // 返回不满足条件 f 的元素
    @JvmName("filterItems")
    fun Array<String>.filterOut(f: (String) -> Boolean): Array<String> {
        return filterNot { s -> f(s) }.toTypedArray()
    }

    /**
     * One selectable document type: numeric id, display name and the key used for preferences and
     * resource names.
     */
    data class PrintModel(
        val id: Int,
        val name: String,
        val modelKey: String
    )

    /**
     * Popup that holds the document type grid, shown under the title on title click.
     */
    private var bottomBar = DatePopup.create()
    /**
     * Created lazily on first use in setupRecyclerView, after the activity exists.
     */
    private val pairAdapter by lazy {
        object : RecyclerListAdapter<PrintModel>() {
            override fun createItemHolder(parent: ViewGroup, viewType: Int): RecyclerListAdapter.ItemHolder<PrintModel> {
                val tx = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_text, parent, false) as TextView
                tx.setTextSize(14f)
                return object : RecyclerListAdapter.ItemHolder<PrintModel>(tx) {
                    override fun bind(adapter: RecyclerListAdapter<PrintModel>, position: Int, item: PrintModel) {
                        bindItemView(tx, item)
                    }
                }
            }
        }
    }

    companion object {
        @JvmField
        val SAVED_KEYS = arrayOf("head", "body", "tail", "company", "custom")

        /**
         * Builds the models in the map's insertion order. Each name is the key of the first entry
         * in StringUtils.getOrdersList() whose value equals the id, and first() throws if none
         * does.
         */
        val printModels: List<PrintModel> = run {
            val models = mapOf(
                5 to "jhdd",
                6 to "xsdd",
                1 to "xsd",
                4 to "xsthd",
                14 to "xshhd",
                7 to "tjddd",
                101 to "skd",
                100 to "fkd",
                0 to "jhd",
                3 to "jhthd",
                1002 to "pdcjd",
                102 to "xjfyd",
                103 to "ybfyd",
                1003 to "xsdfl",
                105 to "zkd",
                119 to "ckyhd"
            ).mapTo(ArrayList<PrintModel>()) { entry ->
                PrintModel(
                    entry.key,
                    StringUtils.getOrdersList().filter { order -> order.value == entry.key }.entries.first().key,
                    entry.value
                )
            }
            // This model is added by hand with a fixed name, outside the order list lookup.
            models.add(PrintModel(12580, "销售验货单", "xsdyh"))
            models
        }
    }
}
