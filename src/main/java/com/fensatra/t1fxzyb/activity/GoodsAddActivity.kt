/*
 * Creates a new goods record or edits an existing one: it collects the master fields, a unit and
 * price table, and photos, then submits them. onCreate loads the system config and then the goods
 * config, merging the two. onSystemConfigLoaded stores the merged map and then runs loadDefaults,
 * which builds the spinners, the unit rows and the photo fragment. It also fills the fields in
 * edit mode, or requests a next code in add mode. The toolbar action validates the input, sends
 * one positional parameter list and chains the photo uploads. Spinner listeners and the category
 * result set the fields costMethod, serialManagement, goodsType and parentId, which the submit
 * reads.
 */
package com.fensatra.t1fxzyb.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import api.ApiFactory
import api.FileBody
import api.RequestParams
import com.fensatra.pro.R
import app.util.CommonData
import app.util.ConfigLoader
import common.ConvertUtils
import common.InputHelper
import common.Platform
import common.UiUtils
import databinding.ActivityGoodsAddBinding
import databinding.LayoutGoodsCostBinding
import entry.BaseResponse
import entry.SqlDataResponse
import java.io.File
import app.report.ScanDialogFragment as ImageLoader
import app.report.PopupBuilder
import app.report.UnitSelectFragment
import androidx.activity.result.contract.ActivityResultContracts.GetContent as PhotoPicker
import app.report.PhotoFragment as PhotosViewFragment
import flow.FlowWarp.Companion as Stream
import tools.CommonHelper

/**
 * 货品新增页。
 * 该页面负责三类输入能力：
 * 1. 录入商品主数据
 * 2. 维护多单位与价格
 * 3. 上传商品图片
 */
class GoodsAddActivity : BaseActivity(), View.OnClickListener {

   /**
    * Holds the value to submit, not the spinner position: positions 0 and 1 stay as they are, and
    * position 2 becomes 3.
    */
   private var costMethod = 0 //成本算法
   /**
    * Equals the serial spinner position; the listener resets it to 0 when auxiliary unit rows
    * exist.
    */
   var serialManagement = 0 // 序列号管理
   /**
    * Stays 0 in add mode; in edit mode loadDefaults reads it from the "goodsid" extra. It is the
    * first save parameter and part of each thumbnail URL.
    */
   private var goodsId = 0 //商品id
   /**
    * Set from the "父类ID" extra in edit mode or from the category picker result; it is sent with
    * the save and used for the next-code request.
    */
   private var parentId = 0 //父类id
   /**
    * Mirrors the goods-type spinner position; position 1 disables the cost and serial spinners.
    */
   private var goodsType = 0 //商品属性
    /**
     * Assigned in onCreate before any other code reads it; it is never null, because missing
     * extras become an empty Bundle.
     */
    lateinit var bundle: Bundle
    /**
     * Read from the "edit" extra; it picks the title, whether the category can be changed, and
     * which branch of loadDefaults runs.
     */
    private var isEdit = false
    /**
     * 是否创建商品前检测是否有重复的条码
     */
    private var barcodeRepeatAllowed = false

    /**
     * 存储服务器上已有的商品图片序号
     */
    private val photoSequenceList: MutableList<Int> = mutableListOf()
    /**
     * Filled by onSystemConfigLoaded before loadDefaults runs; loadDefaults casts its "启用序列号"
     * entry to Boolean, so that entry must be present.
     */
    val permissionMap : ConfigLoader.PermissionMap = ConfigLoader.PermissionMap()
    private val photoPicker = PhotoPicker()

    /**
     * Passing Platform.isFull as attachToParent puts this layout into headLayout only on the full
     * platform. Elsewhere its spinners still exist and are still written to, but they are never
     * shown.
     */
    private val bindingLazy = lazy {
        LayoutGoodsCostBinding.inflate(layoutInflater, binding.headLayout, Platform.isFull)
    }
    private val layoutManagerLazy = lazy {
        LinearLayoutManager(this)
    }
    /**
     * After loadDefaults, row 0 is the price header, row 1 is the base unit, and any later rows
     * are auxiliary units.
     */
    private val unitAdapterLazy = lazy {
        PriceTableAdapter(this)
    }

    /**
     * Assigned at the end of loadDefaults; uploadPhotos reads it, so a save depends on the config
     * having loaded first.
     */
    private lateinit var photosViewFragment: PhotosViewFragment

    lateinit var binding: ActivityGoodsAddBinding
    private fun getUnitAdapter(): PriceTableAdapter = unitAdapterLazy.value
    fun getLayoutManager() = layoutManagerLazy.value

    /** The unit list the price rows pick a unit from (shown in a dialog). */
    val unitList by lazy { UnitSelectFragment() }
    private fun getBindingLayout() = bindingLazy.value
    val imageLoader: ImageLoader = ImageLoader()

    // 只有编辑态才去拉取详情权限
    private fun loadGoodsDetailPermissions() {
        // onSystemConfigLoaded calls loadDefaults first, so goodsId already holds the edit id when
        // this request goes out.
        if (isEdit) {
            capture.query(
                mkey = 190,
                params = RequestParams(
                    goodsId,
                    ConvertUtils.toInt(bundle.getString("成本算法")),
                    ConvertUtils.toInt(bundle.getString("商品属性")),
                    BaseApplication.getUserID()
                )
            ).subscribe(lifecycle, ::applyPermissions, ::showRequestError)
        }
    }

    // 编辑时根据服务端返回的变更权限再次收紧成本算法和商品属性的可编辑性。
    private fun applyPermissions(response: SqlDataResponse) {
        // Only the first returned row is read, so the response must hold at least one row.
        val map = response.toMapList()[0]
        val changeable = ConvertUtils.toBoolean(map["成本算法变更"])
        // Each result is ANDed with the current state, so a spinner that is already disabled (for
        // example by goodsType 1) stays disabled.
        binding.goodsTypeSpinner.isEnabled = binding.goodsTypeSpinner.isEnabled && ConvertUtils.toBoolean(map["属性变更"])
        getBindingLayout().costMethodSpinner.isEnabled = getBindingLayout().costMethodSpinner.isEnabled && changeable
    }

    // 请求失败直接弹统一报错
    private fun showRequestError(e: Throwable) {
        UiUtils.showError(this, e)
    }

    /**
     * 根据当前已有最大编码自动生成下一个编码。
     * @param maxCode 当前最大编码
     * @param currentCode 末位既不是字母也不是数字时返回的编码
     * @return 要填充的新的编码
     */
    private fun generateNextCode(maxCode: String, currentCode: String): String {
        // Steps the last character and carries leftward. For example, "A09" becomes "A10", "AZ"
        // becomes "BA" and "99" becomes "100". A last character that is neither a digit nor a
        // regex match returns currentCode unchanged.
        val last = maxCode.lastOrNull()
        val isNum = Regex("[a-z|A-Z]")
        // On an empty string last is null and "" does not match the single-character regex, so
        // recursion stops here and returns the carry passed in.
        if (!(last != null && Character.isDigit(last)) && !isNum.matches(last?.toString() ?: "")) {
            return currentCode
        }
        val lastChar = last!!
        // Char plus 1 is the next code point: '9' gives ':', 'Z' gives '[' and 'z' gives '{', and
        // each of these triggers the carry branch.
        val next = lastChar + 1
        return if (!Character.isLetter(next) && !Character.isDigit(next)) {
            // 末位进位：前面部分递归加一，末位回到起始字符
            CommonData.stringAppend(
                generateNextCode(maxCode.take(maxCode.lastIndex), if (Character.isDigit(lastChar)) "1" else ""),
                if (Character.isDigit(lastChar)) '0' else if (Character.isUpperCase(lastChar)) 'A' else 'a'
            )
        } else {
            // No carry: the prefix is kept and only the last character is replaced. For example,
            // "A01" becomes "A02".
            maxCode.take(maxCode.lastIndex) + next
        }
    }

    /**
     * Only the positive button finishes; dismissing the dialog keeps the page open.
     */
    private fun showExitConfirm() {
        UiUtils.showConfirm(this, "是否退出当前商品编辑或新增页面?") { _, _ ->
            finish()
        }
    }

    private fun setupViews() {
        // In edit mode the category view gets no listener, so the parent class cannot be changed.
        binding.category.setOnClickListener(if (isEdit) null else this)
        val pickerAction = InputHelper(this)
        binding.name.addTextChangedListener(TextWatcherImpl(pickerAction, this))
        // The list gets its manager and adapter here, before loadDefaults adds any rows.
        binding.unitList.setLayoutManager(getLayoutManager())
        binding.unitList.setAdapter(getUnitAdapter())
    }

    /**
     * Loads the "ordergoods" config and copies the system config into it, so on a shared key the
     * system value wins.
     */
    private fun loadSystemConfig(activity: GoodsAddActivity, systemConfig: ConfigLoader.PermissionMap) = ConfigLoader(activity, "ordergoods")
            .load()
            .map { goodsConfig ->
                goodsConfig.apply {
                    putAll(systemConfig)
                }
            }

    /**
     * Order matters: permissions and the barcode flag are set before loadDefaults reads them.
     * Detail permissions are requested last, so applyPermissions can tighten the enabled states
     * that loadDefaults set.
     */
    private fun onSystemConfigLoaded(config: ConfigLoader.PermissionMap) {
        permissionMap.putAll(config)
        barcodeRepeatAllowed = ConvertUtils.toBoolean(config["商品条码不允许重复"])
        loadDefaults()
        loadGoodsDetailPermissions()
    }

    private fun showConfigError(e: Throwable) {
        UiUtils.showError(this,e)
    }

    // 主表保存后再单独上传图片，图片请求基于服务端回传的商品号和图片序号；
    // 已不在当前图片里的旧序号以负的商品号提交。
    private fun uploadPhotos(saveResponse: SqlDataResponse) = saveResponse.toMapList().let { list ->
        val re = ConvertUtils.toInt(list[0]["Re"])
        require(re >= 0) {
            list[0]["Mess"] ?: "提交失败"
        }
        // Slot i of the fragment maps to server picture sequence i + 1.
        val sequence = photosViewFragment.existingFiles
        // Starts with every server sequence; each slot that still exists removes its number. For
        // example, server [1,2,3] with two slots leaves {3} to delete.
        val deleteIndexList = photoSequenceList.toMutableSet()
        (sequence.mapIndexedNotNull { i, file ->
            deleteIndexList.remove(i + 1)
            // A stored photo not taken anew (its slot's file is empty) stays as it is.
            if (!file.isFile) return@mapIndexedNotNull null
            // Uploads the original with flag 0, then a 480x640 compressed copy with flag 1, and
            // then deletes both local files.
            capture.upload(
                params = RequestParams(re, i + 1, 0).setShowLoading(false),
                files = FileBody(file)
            ).concatMap {
                // The compressed copy goes next to the source, named by the current milliseconds.
                File(file.parent, "${System.currentTimeMillis()}.jpg").let { targetFile ->
                    CommonHelper.compressImage(file, targetFile, Point(480, 640))
                        .concatMap {
                            capture.upload(
                                params = RequestParams(re, i + 1, 1).setShowLoading(false),
                                files = FileBody(targetFile)
                            ).map { response ->
                                targetFile.delete()
                                file.delete()
                                response
                            }
                        }
                }
            }
        } + deleteIndexList.map {
            // A deletion is sent as the negated goods number with the sequence and an empty file
            // body.
            capture.upload(
                params = RequestParams(-re, ConvertUtils.toInt(it)).setShowLoading(false),
                files = FileBody(File(""))
            )
        }).let { uploads ->
            if (uploads.isNotEmpty()) {
                // The uploads run one after another. Each one starts only after the previous
                // response passes checkSuccess. The last response is checked by the map after
                // uploadPhotos in onActionViewClick.
                uploads.reduce { acc, next -> acc.concatMap { checkSuccess(it); next } }
            } else {
                // With nothing to upload, the save response itself flows on to checkSuccess.
                Stream.just(saveResponse)
            }
        }
    }

    private fun checkSuccess(response: BaseResponse) = response.requireSuccess()

    private fun onSaveSuccess(saved: Boolean?) {
        UiUtils.showToast(this,"提交成功")
        val intent = Intent()
        // 将商品名称返回给上级页面
        intent.putExtra("name", binding.name.text.toString())
        // Returns code 136 with the entered name under the "name" extra.
        setResult(136,intent)
        hideLoading()
        finish()
    }

    private fun onSaveError(e: Throwable) {
        UiUtils.showError(this, e)
        hideLoading()
    }

    override fun onBackPressed() = showExitConfirm()

    override fun onClick(v: View) {
        // Starts the chooser with callno 76; onActivityResultReceived only accepts result code 76.
        if (v.id == R.id.category) {
            val intent = Intent(this, CustTypeChoose::class.java)
            intent.putExtra("title", "商品分类列表")
            intent.putExtra("callno", 76)
            launchForResult(intent, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras become an empty Bundle, so later get calls fall back to their defaults.
        bundle = intent.extras ?: Bundle()

        isEdit = bundle.getBoolean("edit", false)

        // In edit mode the title is the "名称" extra followed by "编辑".
        titleText = if (isEdit) "${bundle["名称"] ?: ""}编辑" else "商品新增"

        showMoreButton = true
        moreIconRes = R.drawable.ic_baseline_check_32_white

        // capture must exist before setupViews and the config chain, because every request goes
        // through it.
        capture = ApiFactory.create(this, 3)

        setupViews()
        // typeId 1 selects which system config is loaded. concatMap makes the goods config load
        // only after it, so defaults are built once with both.
        val systemConfigLoader = ConfigLoader(this,"systemconfig")
        systemConfigLoader.withTypeId(1)
        systemConfigLoader.load()
            .concatMap { systemConfig: ConfigLoader.PermissionMap ->
            loadSystemConfig(this, systemConfig)
        }.subscribe(lifecycle, ::onSystemConfigLoaded, ::showConfigError)
    }


    @SuppressLint("SetTextI18n")
    override fun onActivityResultReceived(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResultReceived(requestCode, resultCode, data)
        // Any other result code, or null data, is ignored.
        if (resultCode == 76 && data != null) {
            data.extras?.let {
                binding.category.setText(it.getString("商品名称", ""))
                // The selected parent's id is stored, and the code is then regenerated from that
                // parent's largest existing code.
                parentId = ConvertUtils.toInt(it.getString("s_ID")) // 设置父类名称的同时给父类的id赋值
                // 根据所选分类的最大编码生成新编码
                capture.sendRequest(
                    CommonHelper.createSqlHandler(this@GoodsAddActivity, { list, _ ->
                        val maxCode = list[0]["最大编码"] ?: ""
                        // With no existing code, the parent code gets "001" appended. For example,
                        // parent "01" gives "01001". Otherwise maxCode is also passed as the
                        // fallback, so an unsupported last character keeps the code as it is.
                        if(maxCode.isEmpty()){
                            "${list[0]["父类编码"]}001"
                        }else{
                            generateNextCode(maxCode,maxCode)
                        }.let { code->
                            binding.code.setText(code)
                        }
                    }), 156, 2, parentId
                )
            }
        }
    }

    /**
     * 扫描后重新设置条形码的值
     * @param content 返回的扫描之后的内容
     */
    override fun setScannedText(content: String) {
        // findFocus may return null; the is-check rejects null too, so only a focused barCode
        // field inside unitLayout receives the scan.
        binding.unitLayout.findFocus().let {
            if (it is EditText) {
                if (it.id == R.id.barCode) {
                    it.setText(content)
                }
            }
        }
    }

    override fun setupLayout() {
        binding = ActivityGoodsAddBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun setupToolbar() {
        // Keeps the toolbar in the inherited field and sets it as the action bar.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar).also { toolbar = it })
    }

    override fun onActionViewClick() {
        super.onActionViewClick()
        // The local override is empty, so the base behaviour is reached only through this explicit
        // super call.
        super.clearFocusAndHideKeyboard()

        // Checks run in order and stop at the first failure with a toast; an apostrophe in the
        // code or the name is rejected.
        if (binding.code.length() == 0) UiUtils.showToast(this, "请输入商品编码")
        else if (binding.code.text.toString().contains('\'')) UiUtils.showToast(this, "非法录入字符\'")
        else if (binding.name.length() == 0) UiUtils.showToast(this, "请输入商品名称")
        else if (binding.name.text.toString().contains('\'')) UiUtils.showToast(this, "非法录入字符\'")
        else {
            // 获取所有的条码并判断里面是否有重复的
            val allBarCodeTemp = (0..2).filter {
                // Reads the first three unitLayout children that have a barCode. An empty barcode
                // becomes its index, so blanks never count as duplicates. For example, "123", "",
                // "123" gives "123", "1", "123", which has 2 distinct values.
                binding.unitLayout.getChildAt(it)?.findViewById<View>(R.id.barCode) != null
            }.map {
                binding.unitLayout.getChildAt(it)
                    .findViewById<TextView>(R.id.barCode)
                    .text.toString().ifEmpty { "$it" }
            }.distinct()

            // Fewer distinct values than children means a duplicate; the save stops only when
            // barcodeRepeatAllowed is true.
            if (allBarCodeTemp.count() != binding.unitLayout.childCount) {
                if (barcodeRepeatAllowed) {
                    UiUtils.showToast(this, "多个单位的条码相同")
                    return
                }
            }

            // Drops the header row, so index 0 is the base unit and index n is auxiliary unit n.
            val realCount = getUnitAdapter().items.subList(1, getUnitAdapter().items.size)

            realCount.forEachIndexed { index, map ->
                when {
                     // The first invalid row stops the save. The toast names row 0 "基本单位" and row
                     // 2 "辅助单位2".
                     ConvertUtils.toDouble(map["换算率"]) <= 0.0 -> {
                        UiUtils.showToast(
                            this,
                            "请输入${"基本单位".takeIf { index == 0 } ?: "辅助单位$index" }换算率"
                        )
                        return
                    }

                    ConvertUtils.toInt(map["单位ID"]) <= 0 -> {
                        UiUtils.showToast(
                            this,
                            "请选择${"基本单位".takeIf { index == 0 } ?: "辅助单位$index"}单位"
                        )
                        return
                    }
                    else -> {

                    }
                }
            }

            // 从“价格1”开始的价格字段，第11项移到第6项
            val priceKeys = run {
                var started = false
                resources.getStringArray(R.array.goodsPrices).toList().filter {
                    when {
                        started -> {
                            true
                        }
                        "价格1" == it -> {
                            started = true
                            true
                        }
                        else -> false
                    }
                }
            }.toMutableList().apply {
                removeAt(10).apply {
                    add(5,this)
                }
            }

            // Values are positional, so adding or removing one shifts every later value.
            val realParam = mutableListOf<Any>(
                goodsId,                //商品ID
                binding.code.text.toString(),   //编码
                binding.name.text.toString(),   //名称
                binding.mnemonicCode.text.toString(),       // 助记码
                costMethod,             // 成本算法
                binding.alias.text.toString(),    // 别名
                binding.spec.text.toString(),  // 规格
                binding.model.text.toString(),    // 型号
                findViewById<TextView>(R.id.barCode).text.toString()         //基本条码
            ).apply {
                (1..3).map { index ->
                    getUnitAdapter().items.run {
                        // A missing row becomes an empty map, so it still adds a unit id and a
                        // rate and keeps the later positions fixed.
                        if (index in indices) {
                            get(index)
                        } else {
                            mapOf()
                        }
                    }
                }.forEach { map ->
                    add(ConvertUtils.toInt(map["单位ID"]))
                    add(ConvertUtils.toDouble(map["换算率"]))
                }
                add(parentId)
                add(BaseApplication.getUserID())
                // 辅助单位的条码
                (1..2).forEach {
                    // Barcodes of unitLayout children 1 and 2; a missing child gives "".
                    add(binding.unitLayout.getChildAt(it)?.findViewById<TextView>(R.id.barCode)?.text?.toString() ?: "")
                }
                add(serialManagement)
                (1..3).map { index ->
                    getUnitAdapter().items.run {
                        if (index in indices) {
                            get(index)
                        } else {
                            mapOf()
                        }
                    }
                }.forEach { map ->
                    add(StringBuilder().apply {
                        // Each unit row becomes one comma-joined string of its prices in priceKeys
                        // order; deleteCharAt removes the trailing comma.
                        priceKeys.forEach {
                            append(ConvertUtils.toDouble(map[it])).append(',')
                        }
                        deleteCharAt(lastIndex)
                    })
                }
                add(goodsType)
                add("Android")
                add(binding.origin.text.toString())//产地
                add(0)
                add("")
            }

            // The loading indicator is hidden again in onSaveSuccess or onSaveError.
            showLoading(false)

            // Runs the save, then the photo chain, then checks the final response; success and
            // error handlers both hide the loading indicator.
            capture.query(
                mkey = 136,
                params =
                RequestParams(realParam)
            ).concatMap(::uploadPhotos)
                .map(::checkSuccess)
                .catchError {
                error(it)
            }
                .subscribe(lifecycle, ::onSaveSuccess, ::onSaveError)
        }

    }

    // 提交前只调用基类的实现，本页自身不做额外处理
    override fun clearFocusAndHideKeyboard() {}

    /**
     * Called once after the config loads. count is the number of cost-method options, used later
     * to clamp the stored index; it is 1 when not on the full platform.
     */
    fun loadDefaults() {
        // 成本算法、序列号管理、商品属性、单位、商品图片的初始化
        val count: Int
        if (Platform.isFull) {
            count = with(resources.getStringArray(R.array.costMethod)) {
                ArrayAdapter(
                    this@GoodsAddActivity,
                    R.layout.spinneritem,
                    R.id.textView,
                    this
                ).apply {
                    getBindingLayout().costMethodSpinner.adapter = this
                    getBindingLayout().costMethodSpinner.onItemSelectedListener = object :
                        AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // 第三项对应的成本算法值为3
                            costMethod = if (position == 2) 3 else position
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {

                        }
                    }
                }.count
            }

            getBindingLayout().serialNumSpinner.run {
                adapter = with(resources.getStringArray(R.array.serialNumMan)) {
                    ArrayAdapter(
                        this@GoodsAddActivity,
                        R.layout.spinneritem,
                        R.id.textView,
                        this
                    )
                }
                onItemSelectedListener = object :
                    AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // itemCount > 2 means the header, the base unit and at least one auxiliary
                        // unit. A nonzero choice is then undone, and setSelection(0) reports
                        // position 0 back through this listener.
                        serialManagement = position
                        // 单位行数大于2
                        if (getUnitAdapter().itemCount > 2
                        // 且选择了序列号管理
                            && serialManagement != 0
                        ) {
                            UiUtils.showToast(
                                this@GoodsAddActivity,
                                "严格序列号管理和非严格序列号管理不能有辅助单位"
                            )
                            getBindingLayout().serialNumSpinner.setSelection(0)
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {

                    }
                }
                // 按系统参数决定序列号管理是否可选
                isEnabled = permissionMap["启用序列号"] as Boolean
            }
        } else {
            // With count 1 the clamp below always selects cost position 0.
            count = 1
        }
        binding.goodsTypeSpinner.apply {
            val list: List<String> =
                ArrayList(listOf(*resources.getStringArray(R.array.goodsType)))
            adapter = ArrayAdapter(
                this@GoodsAddActivity,
                R.layout.spinneritem,
                R.id.textView,
                list
            )
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Acts only on a real change: serial and cost go back to the first item, and
                    // goods type 1 locks both.
                    if (goodsType != position) {
                        goodsType = position
                        // 商品属性一旦改变，序列号管理和成本算法回到第一项
                        getBindingLayout().serialNumSpinner.setSelection(0)
                        getBindingLayout().costMethodSpinner.setSelection(0)
                        // 第二项商品属性不能修改序列号和成本算法
                        getBindingLayout().serialNumSpinner.isEnabled = position != 1
                        getBindingLayout().costMethodSpinner.isEnabled = position != 1
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        // 第一行为价格表头
        getUnitAdapter().addItem(
            LinkedHashMap<String, String>().apply {
                resources.getStringArray(R.array.goodsPrices).forEach { key ->
                    put(key, key)
                }
            }
        )
        // 商品图片
        val photosBuilder = PopupBuilder(this@GoodsAddActivity, 10).addTitle("商品图片")
        if (isEdit) {
            binding.name.setText(bundle.getString("名称", ""))
            binding.code.setText(bundle.getString("编码", ""))
            binding.mnemonicCode.setText(bundle.getString("助记码", ""))
            binding.spec.setText(bundle.getString("规格", ""))
            binding.model.setText(bundle.getString("型号", ""))
            binding.alias.setText(bundle.getString("别名", ""))
            binding.origin.setText(bundle.getString("产地", ""))

            // Unlike the other extras, the id is read as an Int.
            goodsId = bundle.getInt("goodsid")

            // A stored index beyond the options selects the last one. For example, with 3 options,
            // stored value 3 gives position 2, and the listener turns that back into 3.
            val costIndex = ConvertUtils.toInt(bundle.getString("成本算法"))
            // 成本算法序号超出下拉项数时选最后一项
            getBindingLayout().costMethodSpinner.setSelection(
                if (costIndex >= count) count - 1 else costIndex
            )
            getBindingLayout().serialNumSpinner.setSelection(ConvertUtils.toInt(bundle.getString("序列号管理")))
            goodsType = ConvertUtils.toInt(bundle.getString("商品属性"))
            // Serial stays disabled if the config disabled it, and goods type 1 disables it as
            // well.
            getBindingLayout().serialNumSpinner.isEnabled = getBindingLayout().serialNumSpinner.isEnabled && goodsType != 1
            getBindingLayout().costMethodSpinner.isEnabled = goodsType != 1
            // goodsType is assigned first, so the listener sees no change and keeps the serial and
            // cost selections loaded above.
            binding.goodsTypeSpinner.setSelection(goodsType)
            binding.category.setText(bundle.getString("父类名称", ""))
            parentId = ConvertUtils.toInt(bundle.getString("父类ID"))
            with(bundle) {
                // Comma-separated sequence numbers; empty pieces are dropped, and a non-numeric
                // piece makes toInt throw.
                if (containsKey("图片序号集合")) {// 服务器上已有图片的序号
                    getString("图片序号集合", "")
                        .split(',').asSequence()
                        .filter { it.isNotEmpty() }
                        .map { x -> x.toInt() }.let { sequences ->
                            photoSequenceList.addAll(sequences)
                        }
                }
            }
            photoSequenceList.sort()
            // One thumbnail per stored sequence, in ascending order, addressed by goodsId, the
            // sequence and 1.
            photoSequenceList.map { i ->
                photosBuilder.addThumb(CommonData.getApiUrl("Imge.api", CommonData.stringAppend(goodsId, ',', i, ',', 1)))
            }
            // Base unit row: prices from "价格1" onward are read from extras of the same name, and
            // the rate is fixed at "1".
            getUnitAdapter().addItem(
                run {
                    var started = false
                    resources.getStringArray(R.array.goodsPrices).toList().filter {
                        when {
                            started -> {
                                true
                            }
                            "价格1" == it -> {
                                started = true
                                true
                            }
                            else -> false
                        }
                    }
                }.fold(LinkedHashMap<String, String>()) { map, key ->
                    map.apply {
                        put(key, bundle.getString(key, ""))
                    }
                }.apply {
                    put("单位名称", bundle.getString("单位", ""))
                    put("单位ID", bundle.getString("单位ID", ""))
                    put("条码", bundle.getString("条码", ""))
                    put("换算率", "1")
                }
            )

            // Each auxiliary unit with an id above 0 gets a row. Keys from "换算率" onward are read
            // with the unit prefix, for example "辅助单位1换算率".
            arrayOf("辅助单位1", "辅助单位2").map { unit ->
                ConvertUtils.toInt(bundle.getString("${unit}ID")).takeIf { it > 0 }?.let {
                    // 紧跟着在后面添加   单位名称、换算率、单位ID
                    getUnitAdapter().addItem(run {
                        var started = false
                            resources.getStringArray(R.array.goodsPrices).toList().filter {
                            when {
                                started -> {
                                    true
                                }
                                "换算率" == it -> {
                                    started = true
                                    true
                                }
                                else -> false
                            }
                        }
                    }.fold(LinkedHashMap<String, String>()) { map, key ->
                        map.apply {
                            put(key, bundle.getString(CommonData.stringAppend(unit, key), ""))
                        }
                    }.apply {
                        put("单位名称", bundle.getString(CommonData.stringAppend(unit, "名称"), ""))
                        put("单位ID", bundle.getString(CommonData.stringAppend(unit, "ID"), ""))
                        put("条码", bundle.getString(CommonData.stringAppend(unit, "条码"), ""))
                    })
                }
            }
        }else{ // 设置第一列单位
            // Add mode starts with a single base row at rate 1 and requests a code using parent 1.
            getUnitAdapter().addItem(
                linkedMapOf(
                    "换算率" to "1"
                )
            )
            capture.sendRequest(
                CommonHelper.createSqlHandler(this@GoodsAddActivity, { list, _ ->
                    val maxCode = list[0]["最大编码"] ?: ""
                    if(maxCode.isEmpty()){
                        "${list[0]["父类编码"]}001"
                    }else{
                        generateNextCode(maxCode,maxCode)
                    }.let { code->
                        binding.code.setText(code)
                    }
                }), 156, 2, 1
            )
        }
        // Places the built photo fragment into imageLayout; commitAllowingStateLoss lets the
        // commit go through even after the state has been saved.
        photosBuilder.build().createWindow(true).let { fragment ->
            photosViewFragment = fragment
                supportFragmentManager.beginTransaction().replace(R.id.imageLayout, photosViewFragment).commitAllowingStateLoss()
        }
    }

}
