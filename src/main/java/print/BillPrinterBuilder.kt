/*
 * Turns a bill bundle into a printable receipt. createWriter first loads the permission,
 * allow-flag and content-key caches, then picks a print model and loads that model's saved column
 * layout. prepareBillData then formats every section into pageRows, and the builder emits the head
 * fields, item table, tail, company and extra lines in that order. Output goes to a Bluetooth task
 * builder or an HTML builder, chosen from printType and the hide-date flag. The layout lists,
 * settings and pageRows are per instance and reset on each createWriter call. allowFlags and the
 * two content-key maps are shared in the companion and loaded only while empty.
 */
package print

import android.content.Context
import android.os.Bundle
import app.api.LoaderFactory
import app.api.SqlParams
import app.bill.BillItem
import app.bill.BillOrder
import app.coroutines.awaitFirst
import app.coroutines.awaitOrNull
import app.order.BundleDataSource
import app.order.ItemRow
import app.order.BundleSupply
import app.order.DataSource
import app.util.AppUtils
import app.util.CommonData
import app.util.PermissionListUtil
import app.util.PrefsHelper
import app.printer.Align
import app.printer.BlueTaskBuilder as BlueToothPrinterTaskBuilder
import app.printer.CodeBlock
import app.printer.HtmlTaskBuilder
import app.printer.Printer
import app.printer.RawBlock
import app.printer.ReceiptBuilder
import app.printer.Renderer
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BlueToothPrinterSet
import entry.SqlDataResponse
import formatDecimal
import formatMoney
import formatScaled
import getBooleanValue
import getIntOrElse
import getIntValue
import getStringOrElse
import org.json.JSONException
import org.json.JSONObject
import printer.BondHelper.PrinterType
import toList
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.nio.charset.Charset
import java.util.Date

open class BillPrinterBuilder(
    private val context: BaseActivity,
    val address: String
) : print.Printer {
    /**
     * printType indexes PrinterType.values(). Values 0 to 2 select the Bluetooth builder in
     * createBuilder, and it also sets how many head and tail fields share a line.
     */
    private var printType = 0
    /**
     * Passed as the last argument of every AppUtils.formatString call in formatValue.
     */
    private var erasure = false
    /**
     * viewAmount and viewCost start false and are set only in initPrintData. Until then, any value
     * with flag 8, 4 or 1 prints as "***".
     */
    private var viewAmount = false
    private var viewCost = false
    /**
     * When true, createBuilder returns the HTML builder, and createWriter skips the print date,
     * trailing spaces, cut command and copy count.
     */
    private var hidePrintDate = false
    /**
     * Cached permission results. They are loaded only while the map is empty, so later calls reuse
     * the first answer.
     */
    private val permissions = PermissionListUtil.PermissionMap()
    /**
     * The five layout lists are, in order, head, body, tail, company and extra. loadSavedSettings
     * fills them from indices 0 to 4 of the saved keys.
     */
    private val headGoods = mutableListOf<PrintItem>()
    private val bodyGoods = mutableListOf<PrintItem>()
    private val tailGoods = mutableListOf<PrintItem>()
    private val companyGoods = mutableListOf<PrintItem>()
    private val extraGoods = mutableListOf<PrintItem>()
    /**
     * Encoding given to the Bluetooth builder. A saved "charset" value replaces it.
     */
    private var charset = Charset.forName("GBK")
    /**
     * printCopies is handed to the Bluetooth builder through lineSpacing at the end of
     * createWriter.
     */
    protected var printCopies = 1
        private set
    /**
     * blankLines are fed after the print date. headerBlankLines are added before anything else on
     * the Bluetooth builder. The field default is 2, but both branches of loadSavedSettings fall
     * back to 1.
     */
    private var blankLines = 3
    private var headerBlankLines = 2

    // Sections in order: head, details, items, tail, company, extras
    private val pageRows = ArrayList<List<Map<String, String>>>()

    // flags holds bit flags choosing the decimal format; values the user may not see become "***"
    private fun formatValue(needsCost: Boolean, flags: Int, value: String?): String {
        // With no flag set, shown stays 1, so the value is shown as is, trimmed. For example, the
        // sequence column passes 0.
        var text = value ?: ""
        // Every path assigns shown before use, because the flag-8 branch sets 0 or 1 and its else
        // branch sets 1.
        var shown: Int
        // Each later flag overrides the visibility set by an earlier one, but flag 2 only formats.
        // For example, with flags = 12 (8 | 4), needsCost = false, viewAmount = true and
        // viewCost = false, flag 8 hides the value and flag 4 shows it again.
        if (hasFlag(flags, 8)) {
            // Flag 8 requires both the amount and the cost permission, whatever needsCost is.
            shown = if (viewAmount && viewCost) 1 else 0
            text = AppUtils.formatString(text, 8, erasure)
        } else {
            shown = 1
        }
        if (hasFlag(flags, 4)) {
            // When needsCost is true, the value needs the cost permission as well as the amount
            // permission.
            shown = if (viewAmount && if (needsCost) viewCost else true) 1 else 0
            // Formatting runs even when the value will be hidden. The formatted text is then
            // dropped in favour of "***".
            text = AppUtils.formatString(text, CommonData.MONEYDECIMAL, erasure)
        }
        // With flags 4 and 1 together, both formatting passes run and the price pass runs last.
        if (hasFlag(flags, 1)) {
            shown = if (viewAmount && if (needsCost) viewCost else true) 1 else 0
            text = AppUtils.formatString(text, CommonData.PRICEDECIMAL, erasure)
        }
        // Flag 2 never changes shown, so a value carrying only flag 2 is always visible.
        if (hasFlag(flags, 2)) {
            text = AppUtils.formatString(text, CommonData.NUMBERDECIMAL, erasure)
        }
        // The mask depends only on the last visibility flag checked, as the flag-12 example above
        // shows.
        return if (shown != 0) {
            text.trim()
        } else {
            "***"
        }
    }

    /**
     * Fallback layout, used when no saved JSON can be read. Each section comes from a string-array
     * resource found by name as key plus suffix, and getIdentifier returns 0 when none exists. A
     * missing head array leaves the head empty, and a missing body array uses the generic
     * body_default. The extra section never gets defaults.
     */
    private fun loadDefaultGoods(context: Context, s: String) {
        val identifier = context.resources.getIdentifier(s + "_head_default", "array", context.packageName)
        if (identifier > 0) {
            val list = headGoods
            for (s1 in context.resources.getStringArray(identifier)) {
                list.add(PrintItem(s1, 0))
            }
        }
        val identifier1 = context.resources.getIdentifier(s + "_body_default", "array", context.packageName)
        if (identifier1 > 0) {
            val list = bodyGoods
            for (s1 in context.resources.getStringArray(identifier1)) {
                list.add(PrintItem(s1, 1))
            }
        } else {
            val list = bodyGoods
            val stringArray = context.resources.getStringArray(com.fensatra.pro.R.array.body_default)
            for (s1 in stringArray) {
                list.add(PrintItem(s1, 1))
            }
        }
        // Company defaults are loaded only when a tail array exists for this key. Without it, both
        // the tail and company sections stay empty.
        val identifier2 = context.resources.getIdentifier(s + "_tail_default", "array", context.packageName)
        if (identifier2 > 0) {
            val list = tailGoods
            val stringArray = context.resources.getStringArray(identifier2)
            for (s1 in stringArray) {
                list.add(PrintItem(s1, 2))
            }
            val list1 = companyGoods
            val stringArray1 = context.resources.getStringArray(com.fensatra.pro.R.array.company_default)
            for (s1 in stringArray1) {
                list1.add(PrintItem(s1, 2))
            }
        }
    }

    /**
     * z is hidePrintDate when called from createWriter. The Bluetooth builder is used only for
     * printType 0, 1 or 2 with z false, so values() is indexed only within its three entries.
     * Every other case gets HTML.
     */
    protected open fun createBuilder(data: BillOrder, z: Boolean): ReceiptBuilder {
        val builder: ReceiptBuilder
        if (printType < 3 && !z) {
            val g = BlueToothPrinterTaskBuilder(address)
            builder = g
            g.fontType = PrinterType.values()[printType]
            g.charset = charset
            // Header spacing is added first, so it ends up above every later block.
            g.addSpaces(headerBlankLines)
        } else {
            builder = HtmlTaskBuilder()
        }
        return builder
    }

    /**
     * Adds one section to pageRows, with one map per item from column title to printed text. For
     * each body column, contentKeys gives candidate item keys, and the last entry is also read as
     * the format flags. The first key whose item value is non-empty supplies the value. A title
     * containing 成本 forces the cost permission check.
     */
    protected fun fillGoodsContent(needsCost: Boolean, list: List<BillItem>, contentKeys: Map<String, List<String>> = itemContentKeys) {
        val collection = ArrayList<Map<String, String>>(list.size)
        var index = 0
        for (item in list) {
            // number is the one-based position, so the first item prints as sequence "1".
            val number: Int = index + 1
            val map = mutableMapOf<String, String>()
            for (column in bodyGoods) {
                val keys = contentKeys[column.title] ?: listOf()
                // For example, a key list of ["x", "y", "4"] gives flags 4, and x, y and then "4"
                // are tried as item keys.
                val flags = AppUtils.toInt(keys.lastOrNull())
                var foundKey: String? = null
                for (key in keys) {
                    if (!CommonData.isEmpty(item[key])) {
                        foundKey = key
                        break
                    }
                }
                val value = if (foundKey != null) item[foundKey] else null

                when (column.title) {
                    "名称" -> {
                        var name: String = CommonData.join(value?.toString())
                        if (AppUtils.toBoolean(item["赠品"])) {
                            name = CommonData.join(name, '(', "赠品", ')')
                        }
                        if (!CommonData.isEmpty(item["特价"])) {
                            name = CommonData.join(name, '(', item.getString("特价", ""), ')')
                        }
                        map.put(column.title, name)
                    }

                    "保质期" -> map.put(column.title, CommonData.join(value, item.getString("保质期单位")))
                    "客户名称" -> {
                        // This column reads item[column.title] directly rather than the found key,
                        // and prefixes the row number. For example, row 2 gives "2:" followed by
                        // the value.
                        map.put(column.title, (number.toString() + ":" + item[column.title]).toString())
                    }

                    "序号" -> map.put(column.title, formatValue(needsCost, 0, number.toString()))
                    else -> map.put(column.title, formatValue(needsCost || column.title.contains("成本"), flags, value?.toString()))
                }

            }
            collection.add(map)
            // Keeps index equal to the count of rows already built.
            index = number
        }
        // The row list is in the same order as the input list. createWriter relies on this when it
        // reads pageRows[1][index] and pageRows[2][index] by item position.
        pageRows.add(collection)
    }

    /**
     * Adds one single-map section built from a layout list. Values come from supply, and the first
     * key whose get result is non-null wins. Here an empty string still counts as present, unlike
     * the emptiness test in fillGoodsContent.
     */
    protected fun fillHeadTailContent(needsCost: Boolean, list: List<PrintItem>, supply: DataSource<out Any>, contentKeys: Map<String, List<String>> = mainContentKeys) {
        val map = mutableMapOf<String, String>()
        for (column in list) {
            val keys = contentKeys[column.title] ?: listOf()
            val flags = AppUtils.toInt(keys.lastOrNull())
            // checkCost becomes the needsCost argument of formatValue. It stays true for cost
            // titles, or for any title when needsCost is true.
            var checkCost = true
            var foundKey: String? = null
            for (key in keys) {
                if (supply.get(key) != null) {
                    foundKey = key
                    break
                }
            }
            val value = if (foundKey != null) supply.get(foundKey).toString() else null
            val text: String = when (column.title) {
                "会员卡卡号" -> {
                    // The card number is masked by this permission entry rather than by the flag
                    // bits.
                    val showCardNo = permissions["会员卡--单据显示编号"]
                    (showCardNo as Boolean).let { if (it) value.toString() else "***" }
                }

                "审核人" -> value?.replace("其它职员", "多级审核") ?: ""

                else -> {
                    // Cost titles always get the stricter check, and the others only when needsCost
                    // is true.
                    if (!needsCost && !column.title.contains("成本")) {
                        checkCost = false
                    }
                    formatValue(checkCost, flags, value)
                }
            }
            map[column.title] = text
        }
        // The map is wrapped in a one-element list so every section has the same shape.
        // createWriter reads these sections with first().
        pageRows.add(listOf(map))
    }

    /**
     * Rebuilds pageRows as six sections in a fixed order: head, details, list2 items, tail,
     * company and extras. It writes the derived totals into the bundle before the head and tail
     * are filled, so those fields can show them.
     */
    protected fun prepareBillData(billData: BillOrder) {
        pageRows.clear()
        // For order types 100 and 101, list1 keeps only details whose 显示类型 is empty or 账户明细.
        if (billData.orderTypeId in intArrayOf(101, 100)) {
            val list = mutableListOf<BillItem>()
            for (item in billData.details) {
                if (CommonData.isEmpty(item["显示类型"]) || "账户明细" == item["显示类型"]) {
                    list.add(item)
                }
            }
            billData.list1 = list
        }

        val map = AppUtils.summarizeSales(billData.details)
        var quantity = map["number"]?.toDouble() ?: 0.0
        // A discounted, unpaid bill totals totalmoney, and every other bill totals totaldismoney.
        val amount: BigDecimal = if (billData.hasDiscount() && !billData.isBillPaid()) map["totalmoney"] ?: BigDecimal.ZERO else map["totaldismoney"] ?: BigDecimal.ZERO
        val costAmount = map["cosmoney"] ?: BigDecimal.ZERO
        val amountBeforeDiscount = map["totalmoney"] ?: BigDecimal.ZERO
        val inspectedQuantity = map["yanhuonum"] ?: BigDecimal.ZERO
        val giftAmount = map["gifsmoney"] ?: BigDecimal.ZERO
        val taxedAmount = map["incTaxmoney"] ?: BigDecimal.ZERO
        val itemTotals = AppUtils.summarizeSales(billData.list2)
        quantity += itemTotals["number"]?.toDouble() ?: 0.0
        val itemAmount: BigDecimal = itemTotals["totaldismoney"] ?: BigDecimal.ZERO
        // For example, an amount of 100.00 with list2 items totalling 30.00 gives 70.00 for both
        // 总金额 and 合计金额.
        val total = amount.subtract(itemAmount)
        billData.bundle.apply {
            // The row count covers details plus list2. For example, 3 details and 2 list2 items
            // give "5".
            putString("总条目", (billData.details.size + billData.list2.size).toString())
            putString("总金额", total.formatMoney())
            putString("总数量", quantity.formatDecimal(CommonData.NUMBERDECIMAL))
            // A 未执行数量 already present in the bundle is kept. Otherwise it copies the combined
            // quantity.
            if (!containsKey("未执行数量")) {
                putString("未执行数量", quantity.formatDecimal(CommonData.NUMBERDECIMAL))
            }
            putString("成本金额", costAmount.formatMoney())
            // For example, with a taxed amount of 50 and paid of 20, this gives 70 on a
            // discounted, unpaid bill and 30 otherwise.
            putString(
                "成交金额",
                (if (billData.hasDiscount() && !billData.isBillPaid()) taxedAmount.add(billData.paid) else taxedAmount.subtract(billData.paid)).formatMoney()
            )
            putString("合计金额", total.formatMoney())
            putString("验货总数", inspectedQuantity.formatScaled(CommonData.NUMBERDECIMAL))
            putString("赠品金额", giftAmount.formatMoney())
            putString("折前金额", amountBeforeDiscount.formatMoney())
            putString("含税金额", taxedAmount.formatMoney())
        }
        fillHeadTailContent(billData.isBillPaid() || billData.isStockOrder(), headGoods, BundleSupply(billData.bundle))
        // Detail rows without a warehouse (ID ≤ 0) get customName and primaryId when flag 0 is
        // set, or defaultMenu and fallbackId otherwise. This must happen before fillGoodsContent
        // so warehouse columns see the filled values.
        val warehouseName = if (billData.hasFlag(0)) billData.customName else billData.defaultMenu
        val warehouseId = if (billData.hasFlag(0)) billData.primaryId else billData.fallbackId
        for (row in billData.details.filter { AppUtils.toInt(it["仓库ID"]) <= 0 }) {
            row["仓库名称"] = warehouseName
            row["仓库ID"] = warehouseId.toString()
        }
        val defaultWarehouseName = billData.defaultMenu
        val defaultWarehouseId = billData.fallbackId
        // list2 rows always fall back to defaultMenu and fallbackId, whatever the flag.
        for (row in billData.list2.filter { AppUtils.toInt(it["仓库ID"]) <= 0 }) {
            row["仓库名称"] = defaultWarehouseName
            row["仓库ID"] = defaultWarehouseId.toString()
        }
        fillGoodsContent(billData.isBillPaid() || billData.isStockOrder(), billData.details)
        fillGoodsContent(billData.isBillPaid() || billData.isStockOrder(), billData.list2)
        fillHeadTailContent(billData.isBillPaid() || billData.isStockOrder(), tailGoods, BundleSupply(billData.bundle))
        // The company section reads values from the shared allowFlags map. Its cost check depends
        // only on whether the bill is paid.
        fillHeadTailContent(billData.isBillPaid(), companyGoods, ItemRow(allowFlags))
        // The extra section maps each extra title to itself.
        pageRows.add(
            listOf(
                extraGoods.associateBy({ g -> g.title }, { g -> g.title })
            )
        )
    }

    /**
     * Loads three shared caches, each only while empty. If the server response is null, allowFlags
     * stays empty and the load is retried on the next call.
     */
    protected suspend fun initPrintData() {
        if (permissions.isEmpty()) {
            val granted = PermissionListUtil(context, "ordergoods").toObservable().awaitFirst()
            permissions.putAll(granted)
            // Only an explicit TRUE counts. A missing or non-Boolean entry leaves the permission
            // off.
            viewAmount = java.lang.Boolean.TRUE == granted["查看金额权限"]
            viewCost = java.lang.Boolean.TRUE == granted["查看成本权限"]
        }
        if (allowFlags.isEmpty()) {
            val loader = LoaderFactory.getInstance(context, 1)
            val response: SqlDataResponse? = loader.postData(code = 104, body = SqlParams("", BaseApplication.getUserID())).awaitOrNull()
            response?.toMapList()?.let {
                for (row in it) {
                    // The key is the content text with full-width colons removed and trimmed. The
                    // value is the ifallow text.
                    allowFlags[CommonData.nullToEmpty(row["content"]).replace("：", "").trim()] = CommonData.nullToEmpty(row["ifallow"])
                }
            }
        }
        // Each resource entry has the form "title|key|…|flags". The part before the first "|"
        // becomes the map key, and the remaining parts become the list. The item map is filled
        // under the same emptiness test as the main map.
        if (mainContentKeys.isEmpty()) {
            for (entry in context.resources.getStringArray(com.fensatra.pro.R.array.print_content_main)) {
                val list = entry.split("|")
                mainContentKeys[list[0]] = list.subList(1, list.size)
            }
            for (entry in context.resources.getStringArray(com.fensatra.pro.R.array.print_content_item)) {
                val list = entry.split("|")
                itemContentKeys[list[0]] = list.subList(1, list.size)
            }
        }
    }

    /**
     * Reads the layout JSON stored under the model key. All five arrays are parsed before any list
     * is touched, so a JSONException (an empty string or a missing array) appends only the
     * resource defaults. The lists are appended to, not replaced, so clearSettings must run first.
     */
    protected fun loadSavedSettings(key: String) {
        val s = PrefsHelper.getUserValue(context, key, "")
        try {
            val obj = JSONObject(s)
            val iterable = 0 until 5
            val list = ArrayList<List<PrintItem>>(iterable.count())
            for (i in iterable) {
                val jsonArray = obj.getJSONArray(BlueToothPrinterSet.SAVED_KEYS[i])
                val iterable1 = jsonArray.toList()
                val collection = ArrayList<PrintItem>(iterable1.count())
                for (`object` in iterable1) {
                    collection.add(PrintItem.Companion.fromJson(`object`))
                }
                list.add(collection)
            }
            headGoods.addAll(list[0])
            bodyGoods.addAll(list[1])
            tailGoods.addAll(list[2])
            companyGoods.addAll(list[3])
            extraGoods.addAll(list[4])
            printCopies = obj.getIntOrElse("printNum", 1)
            blankLines = obj.getIntOrElse("blankNum", 3)
            headerBlankLines = obj.getIntOrElse("headerBlankNum", 1)
            printType = obj.getIntValue("printType")
            erasure = obj.getBooleanValue("erasure")
            charset = Charset.forName(obj.getStringOrElse("charset", "GBK"))
        } catch (e1: JSONException) {
            // This fallback path does not touch charset, which keeps its current value.
            loadDefaultGoods(context, key)
            printCopies = 1
            blankLines = 3
            headerBlankLines = 1
            printType = 0
            erasure = false
        }
    }

    /**
     * Empties the layout lists before loadSavedSettings appends to them. headerBlankLines and
     * charset are not reset here.
     */
    protected fun clearSettings() {
        headGoods.clear()
        bodyGoods.clear()
        tailGoods.clear()
        companyGoods.clear()
        extraGoods.clear()
        printCopies = 1
        blankLines = 3
        printType = 0
        erasure = false
    }

    fun setHidePrintDate(z: Boolean) {
        hidePrintDate = z
    }

    /** Renders for the screen: HTML, no print date (the share preview). */
    fun setPreview(preview: Boolean) = setHidePrintDate(preview)

    /**
     * Emits the extra entries whose head equals z. createWriter calls this with true before the
     * head fields and with false after the company section. Each entry produces exactly one
     * output: a QR code of its title, the image file named by its title, a missing-image notice,
     * or styled text.
     */
    protected fun appendGoods(builder: ReceiptBuilder, z: Boolean) {
        val list = extraGoods.filter { it.head == z }
        for (g in list) {
            if (g.qrCode) {
                builder.qrCode(g.title)
                continue
            }
            if (g.image) {
                // The image name is resolved inside the app's external printImages directory.
                val file = File(context.getExternalFilesDir("printImages"), g.title)
                if (file.exists()) {
                    builder.addImage(BillFileReader(file), -1, -1)
                    continue
                }
                builder.text(g.title + "图片已丢失")
                continue
            }
            builder.styledText(g.title, g.bold, g.heighten, false, if (g.center) Align.CENTER else Align.LEFT)

        }
    }

    /**
     * True only when all bits of i1 are set in i. For example, 12 with 4 gives true, and 12 with 1
     * gives false.
     */
    private fun hasFlag(i: Int, i1: Int): Boolean {
        return (i and i1) == i1
    }

    /**
     * The steps run in order: load the caches, clear the layout, pick the model, load its
     * settings, format the sections, then emit them.
     */
    override suspend fun createWriter(bundle: Bundle): Printer {
        val model: BlueToothPrinterSet.PrintModel
        initPrintData()
        val billData = BillOrder(bundle)

        clearSettings()
        // 查找对应的打印模板
        val iterable: Iterable<BlueToothPrinterSet.PrintModel> = BlueToothPrinterSet.printModels
        val string = billData.bundle.getString("modelKey", "")
        if (string.isNullOrEmpty()) {
            // first throws when no model matches the order type id or the bundle's modelKey.
            model = iterable.first { billData.orderTypeId == it.id }
        } else {
            model = iterable.first { it.modelKey == string }
        }

        loadSavedSettings(model.modelKey)
        prepareBillData(billData)
        val builder = createBuilder(billData, hidePrintDate)
        // This is an exact class comparison, so a subclass of the Bluetooth builder would be
        // treated as HTML.
        val isBlue = BlueToothPrinterTaskBuilder::class.java == builder.javaClass
        // On Bluetooth, printType 0 and 1 give 1 field per line and printType 2 gives 2. HTML
        // always puts 3 fields per line.
        val fieldsPerLine = if (isBlue) this.printType / 2 + 1 else 3
        appendGoods(builder, true)
        pageRows.first().first().let {
            // For example, 5 head fields with fieldsPerLine 2 print as lines of 2, 2 and 1.
            for (chunk in headGoods.chunked(fieldsPerLine)) {
                builder.line().let { r ->
                    for (column in chunk) {
                        r.styledText(column.title + ":" + it[column.title], column.bold, column.heighten, false, if (column.center) Align.CENTER else Align.LEFT)
                    }
                    r.line()
                }
            }
        }
        if (isBlue) {
            (builder as BlueToothPrinterTaskBuilder).addChar('=')
        }
        // An out-of-range printType, such as 3 or above on the HTML path, falls back to the last
        // type, which allows 10 columns.
        val paperType = PrinterType.values().getOrElse(printType) { PrinterType.values().last() }
        val maxColumns = when (paperType) {
            PrinterType.Type58 -> 5
            PrinterType.Type80 -> 7
            PrinterType.Type110 -> 10
        }
        // The argument is true when the body column count fits the paper limit. For example, 6
        // columns on Type58 (limit 5) passes false.
        builder.line(bodyGoods.size <= maxColumns).let { r ->
            for (column in bodyGoods) {
                r.text(column.title)
            }
        }
        // headerIndex is the position of the header line. Each item row passes it to line().
        val headerIndex = builder.getSize() - 1
        if (isBlue) {
            (builder as BlueToothPrinterTaskBuilder).addChar('-')
        }
        if (billData.orderTypeId == 14) {
            builder.styledText("出库仓库", align = Align.CENTER)
        }
        // pageRows[1] holds one map per detail, so indexing by the detail position stays in range.
        for ((index, _) in billData.details.withIndex()) {
            builder.line(index = headerIndex).let { r ->
                pageRows[1][index].let {
                    for (column in bodyGoods) {
                        var text = it[column.title]
                        if (text == null) {
                            text = ""
                        }
                        r.text(text)
                    }
                }
            }
        }
        if (billData.orderTypeId == 14) {
            builder.styledText("入库仓库", align = Align.CENTER)
        }
        for ((index, _) in billData.list2.withIndex()) {
            builder.line(index = headerIndex).let { r ->
                pageRows[2][index].let {
                    for (column in bodyGoods) {
                        var text = it[column.title]
                        if (text == null) {
                            text = ""
                        }
                        r.text(text)
                    }
                }
                // Only list2 rows get this extra line() call after their cells.
                r.line()
            }
        }
        if (isBlue) {
            (builder as BlueToothPrinterTaskBuilder).addChar('=')
        }
        // Sections 3 and 4 are the tail and company maps built by prepareBillData.
        pageRows[3].first().let {
            for (chunk in tailGoods.chunked(fieldsPerLine)) {
                builder.line().let { r ->
                    for (column in chunk) {
                        r.styledText(column.title + ":" + it[column.title], column.bold, column.heighten, false, if (column.center) Align.CENTER else Align.LEFT)
                    }
                    r.line()
                }
            }
        }
        pageRows[4].first().let {
            for (chunk in companyGoods.chunked(fieldsPerLine)) {
                builder.line().let { r ->
                    for (column in chunk) {
                        r.styledText(column.title + ":" + it[column.title], column.bold, column.heighten, false, if (column.center) Align.CENTER else Align.LEFT)
                    }
                    r.line()
                }
            }
        }
        appendGoods(builder, false)
        // Inside this block hidePrintDate is false unless a subclass overrides createBuilder,
        // because a true value already selected HTML.
        if (isBlue && !hidePrintDate) {
            builder.text("打印日期:" + CommonData.dateFormat.format(Date()))
            val blueBuilder = builder as BlueToothPrinterTaskBuilder
            blueBuilder.addSpaces(blankLines)
            // ESC/POS paper cut command
            blueBuilder.command(object : Renderer<ByteArray, RawBlock> {
                override fun render(t: RawBlock): ByteArray {
                    return byteArrayOf(29, 86, 66, 100)
                }
            })
            blueBuilder.lineSpacing = printCopies
        }
        return builder.build()
    }

    /**
     * Reads the whole image file each time it renders, ignoring its argument. use closes the
     * stream.
     */
    private class BillFileReader(private val file: File) : Renderer<ByteArray, CodeBlock> {
        override fun render(codeBlock: CodeBlock): ByteArray {
            return FileInputStream(file).use { it.readBytes() }
        }
    }

    /**
     * Shared by all instances and filled by initPrintData. Reads of allowFlags from other code see
     * the same map.
     */
    companion object {
        @JvmField
        val allowFlags = mutableMapOf<String, String>()
        private val mainContentKeys = mutableMapOf<String, List<String>>()
        private val itemContentKeys = mutableMapOf<String, List<String>>()
    }
}
