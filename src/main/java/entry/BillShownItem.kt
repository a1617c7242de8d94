/*
 * Describes how one bill field is shown and edited: the key that holds its value, its label, the
 * key that holds its display text, a bit flag that combines a view, show and click type, and
 * optional formula and permission expressions. Items round-trip through a JSONArray or a Parcel,
 * but both carry only the first five properties, so authKey and clickAuth come back as empty
 * strings. onActivityResult writes a picker screen's result into the form through FormBinder. The
 * companion holds the built-in detail item definitions and builds the ordered list of detail
 * titles for a given bill from its editability and orderTypeId.
 */
package entry

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.bill.BillValueLookup
import app.bill.FormBinder
import app.bill.FormulaDelegate
import app.bill.OrderInfo
import com.fensatra.pro.R
import app.order.hasLongFlags
import org.json.JSONArray
import unnamed.JsonArrays
import app.util.AppUtils
import app.util.BuildFlags
import app.util.ConfigLoader
import app.util.ParcelableList

/**
 * 单据控件类型
 * @property key 字段名
 * @property title 字段名称
 * @property showFormula 显示公式
 * @property typeFlag 控件类型flag (ViewType or ShowType or ClickType)
 */
data class BillShownItem(
    val key: String,
    val title: String,
    val showKey: String,
    val typeFlag: Flag,
    val showFormula: String = "",
    val authKey: String = "", // 权限公式
    val clickAuth: String = "" // 权限公式 - 点击时侯判断
) : Parcelable {

    // 由 toJsonArray() 的结果还原
    constructor(array: JSONArray) : this(
        JsonArrays.getString(array, 0), // key
        JsonArrays.getString(array, 1), // title
        JsonArrays.getString(array, 2), // showKey
        Flag(JsonArrays.getLong(array, 3)), // flag
        JsonArrays.getString(array, 4) // formula
    )

    /**
     * Reads values in exactly the order writeToParcel writes them: key, title, showKey, flag as a
     * long, then formula. authKey and clickAuth fall back to their "" defaults, and each `!!`
     * throws if a null string was read.
     */
    constructor(source: Parcel) : this(
        source.readString()!!, source.readString()!!, source.readString()!!,
        Flag(source.readLong()), source.readString()!!
    )

    /**
     * Returns the first ClickType constant, in declaration order, that hasLongFlags reports as
     * present in typeFlag. first throws NoSuchElementException when none match, so check
     * isClickAble before calling.
     */
    fun clickType(): ClickType {
        return ClickType.values().first { hasLongFlags(typeFlag.flag, it.flag) }
    }

    /**
     * Computed once, when the object is built, which holds because typeFlag is a val. When it is
     * true, clickType() has a match and will not throw.
     */
    val isClickAble = ClickType.values().any { hasLongFlags(typeFlag.flag, it.flag) }

    /**
     * Overrides the data-class equality so that only the five serialized properties are compared.
     * Two items that differ only in authKey or clickAuth are therefore equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as BillShownItem
        if (key != other.key) return false
        if (title != other.title) return false
        if (showKey != other.showKey) return false
        if (typeFlag != other.typeFlag) return false
        if (showFormula != other.showFormula) return false
        return true
    }

    /**
     * Hashes the same five properties that equals compares, with the usual multiplier of 31, so
     * equal items always give equal hashes.
     */
    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + showKey.hashCode()
        result = 31 * result + typeFlag.hashCode()
        result = 31 * result + showFormula.hashCode()
        return result
    }

    /**
     * Picks the bundle keys by the picker's requestCode and writes them through the delegate,
     * usually the ID to key and the display name to showKey. Returns true when the code is handled
     * and false for an unknown code or a missing multi-select payload. resultCode is never read,
     * and billData is used only for code 66.
     */
    fun onActivityResult(
        billData: OrderInfo,
        delegate: FormBinder,
        resultCode: Int,
        requestCode: Int,
        bundle: Bundle
    ): Boolean {
        when (requestCode) {
            62 -> {
                // IDs arrive as strings and are converted by AppUtils.toInt, with "" passed when
                // the bundle lacks the key. After a warehouse is chosen, "货位管理名称" is overwritten
                // with an empty string.
                delegate.writeValue(null, key, AppUtils.toInt(bundle.getString("仓库ID", "")))
                delegate.writeValue(null, showKey, bundle.getString("名称", ""))
                delegate.writeValue(null, "货位管理名称", "")
            }

            63 -> {
                delegate.writeValue(null, key, AppUtils.toInt(bundle.getString("职员ID", "")))
                delegate.writeValue(null, showKey, bundle.getString("职员信息", ""))
            }

            64 -> {
                delegate.writeValue(null, key, AppUtils.toInt(bundle.getString("s_ID", "")))
                delegate.writeValue(null, showKey, bundle.getString("部门名称", ""))
            }

            1 -> {
                delegate.writeValue(null, key, AppUtils.toInt(bundle.getString("往来单位ID", "")))
                delegate.writeValue(null, showKey, bundle.getString("名称", ""))
            }

            98 -> {
                delegate.writeValue(null, key, AppUtils.toInt(bundle.getString("职员ID", "")))
                delegate.writeValue(null, showKey, bundle.getString("职员名称", ""))
            }

            66 -> {
                // The price goes through toBigDecimal before it is stored as a double.
                delegate.writeValue(null, key, AppUtils.toBigDecimal(bundle.getString("price", "")).toDouble())
                // The config key ends with the bill's orderTypeId. For example, orderTypeId 1
                // reads "…存入到1", and if that value converts to 2, the branch below writes "手工选择"
                // plus priceName into "备注2". A value of 0 or less skips the remark.
                val remarkIndex =
                    AppUtils.toBigDecimal(ConfigLoader.getValueCache()["将进货单、销售单的价格提取来源存入到" + billData.orderTypeId]).toInt()
                if (remarkIndex > 0) {
                    // The remark is written only for bill types 0 and 1, even when the config
                    // value is positive.
                    if (billData.orderTypeId == 1 || billData.orderTypeId == 0) {
                        delegate.writeValue(null, "备注" + remarkIndex, "手工选择" + bundle.getString("priceName"))
                    }
                }
            }

            12 -> {
                // Unlike the other pickers, this branch writes the display name before the ID.
                delegate.writeValue(null, showKey, bundle.getString("goodsname", ""))
                delegate.writeValue(null, key, AppUtils.toInt(bundle.getString("goodsno", "")))
            }

            142 -> {
                // If the "select" list or its items are missing, the method returns false before
                // any field is written.
                val parcelList = bundle.getParcelable<ParcelableList<Map<String, Any?>>>("select") ?: return false
                val items = parcelList.items ?: return false
                // Joins the 名称 of each selected map with commas. For example, maps named A and B
                // give "A,B".
                val namesBuilder = StringBuilder()
                for (map in items) {
                    if (namesBuilder.isEmpty()) {
                        namesBuilder.append(map["名称"])
                    } else {
                        namesBuilder.append(',')
                        namesBuilder.append(map["名称"])
                    }
                }
                delegate.writeValue(null, showKey, namesBuilder.toString())
                val idsBuilder = StringBuilder()
                for (map in items) {
                    if (idsBuilder.isEmpty()) {
                        idsBuilder.append(map["机构ID"])
                    } else {
                        idsBuilder.append(',')
                        idsBuilder.append(map["机构ID"])
                    }
                }
                delegate.writeValue(null, showKey, namesBuilder.toString())
                // Here key receives a comma-joined ID string, such as "3,7", rather than the
                // single int that the other branches store.
                delegate.writeValue(null, key, idsBuilder.toString())
            }

            110 -> {
                // The scan result always goes to the fixed "序列号" field, whatever this item's key
                // is.
                delegate.writeValue(null, "序列号", bundle.getString("result", ""))
            }

            113 -> {
                delegate.writeValue(null, showKey, bundle.getString("货位名称", ""))
                // The location ID is converted to an int, in the same way as the other ID pickers.
                delegate.writeValue(null, key, AppUtils.toInt(bundle.getString("货位ID", "")))
                delegate.writeValue(null, showKey, bundle.getString("货位名称", ""))
            }

            else -> {
                // An unrecognised request code leaves the form untouched and tells the caller it
                // was not handled.
                return false
            }
        }
        // Reached only by handled codes. A code-142 bundle with no selection has already returned
        // false.
        return true
    }

    /**
     * Caches the formula delegate per item. It is created lazily by parser() and never reset.
     */
    private var _parse: FormulaDelegate<Any>? = null

    /**
     * The first call's binder, lookup and default build the cached delegate. Later calls return
     * that same instance, ignore their own arguments, and cast it to whatever R the caller asks
     * for.
     */
    @Suppress("UNCHECKED_CAST")
    fun <R : Any> parser(delegate: FormBinder, convert: BillValueLookup, default: R): FormulaDelegate<R> {
        if (_parse == null) {
            _parse = FormulaDelegate(showFormula, showKey, delegate, convert, default)
        }
        return _parse as FormulaDelegate<R>
    }

    /**
     * Same lookup as clickType(), over ShowType. It throws if no ShowType bit is set, which is the
     * case for the CheckedBox entries below because they carry only a view type.
     */
    fun showType(): ShowType {
        return ShowType.values().first { hasLongFlags(typeFlag.flag, it.flag) }
    }

    /**
     * Positions 0 to 4 must match the JSONArray constructor. The flag is stored as a long so that
     * all of its bits survive.
     */
    fun toJsonArray(): JSONArray {
        val array = JSONArray()
        array.put(key) // key 0
        array.put(title) // title 1
        array.put(showKey) // showKey 2
        array.put(typeFlag.flag) // typeFlag 3
        array.put(showFormula) // showFormula 4
        return array
    }

    /**
     * Prints viewType() instead of the raw flag, so it throws when no ViewType bit is set.
     */
    override fun toString(): String {
        return "BillShownItem(key='$key', title='$title', showKey='$showKey', typeFlag=${viewType()}, showFormula='$showFormula')"
    }

    /**
     * Returns the first ViewType whose bits hasLongFlags finds in typeFlag. It throws
     * NoSuchElementException when none match.
     */
    fun viewType(): ViewType {
        return ViewType.values().first { hasLongFlags(typeFlag.flag, it.flag) }
    }

    /**
     * The write order must stay in step with the Parcel constructor. authKey and clickAuth are not
     * written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(title)
        dest.writeString(showKey)
        dest.writeLong(typeFlag.flag)
        dest.writeString(showFormula)
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BillShownItem> = object : Parcelable.Creator<BillShownItem> {
            override fun createFromParcel(source: Parcel): BillShownItem {
                return BillShownItem(source)
            }

            // Returns an array of nulls of the requested size, as Parcelable.Creator expects.
            override fun newArray(size: Int): Array<BillShownItem?> {
                return Array(size) { null }
            }
        }

        // 系统定义单据字段的展示规则
        @JvmField
        val SYSTEM_DETAIL_ITEMS = arrayOf(
            BillShownItem("名称", "名称", "名称", ViewType.Text + ShowType.NORMAL_TEXT),
            BillShownItem("商品编码", "编码", "商品编码", ViewType.Text + ShowType.NORMAL_TEXT),
            BillShownItem(
                "数量",
                "数量",
                "数量",
                ViewType.InputText + ShowType.NUMBER,
                authKey = "[允许修改数量]"
            ),
            BillShownItem(
                "单位ID",
                "单位",
                "单位名称",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.UNIT,
                authKey = "[允许修改单位]"
            ),
            BillShownItem(
                "单价",
                "单价",
                "单价",
                ViewType.InputText + ShowType.PRICE + ClickType.PRICE,
                authKey = "[允许修改单据单价]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')", clickAuth = "[允许修改单据单价]&&[允许选择价格类型]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')"
            ),
            BillShownItem(
                "单价",
                "零售价",
                "零售单价",
                ViewType.Text + ShowType.PRICE,
                showFormula = "if([商品零售价]) { [单价] } else {'***'}"
            ),
            BillShownItem("金额", "金额", "金额", ViewType.Text + ShowType.MONEY),
            BillShownItem(
                "金额",
                "零售金额",
                "零售金额",
                ViewType.Text + ShowType.MONEY,
                showFormula = "if([商品零售价]) { [金额] } else {'***'}"
            ),
            BillShownItem("规格", "规格", "规格", ViewType.Text + ShowType.NORMAL_TEXT),
            BillShownItem("型号", "型号", "型号", ViewType.Text + ShowType.NORMAL_TEXT),
            BillShownItem(
                "仓库ID",
                "仓库",
                "仓库名称",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK,
                showFormula = "if([仓库ID]>0) {[仓库名称]} else if([outstockid]>0)  {[outstock] }else {[stock]}"
            ),
            BillShownItem(
                "货位ID",
                "货位",
                "货位名称",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.TRAY
            ),
            BillShownItem(
                "货位ID1",
                "货位(入)",
                "货位名称1",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.TRAY,
                clickAuth = "[inTray]"
            ),
            BillShownItem(
                "货位ID",
                "货位(出)",
                "货位名称",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.TRAY,
                clickAuth = "[outTray]"
            ),
            BillShownItem(
                "折扣",
                "折扣",
                "折扣",
                ViewType.InputText + ShowType.DISCOUNT,
                authKey = "[允许修改折扣]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')"
            ),
            BillShownItem(
                "折后单价",
                "折后单价",
                "折后单价",
                ViewType.InputText + ShowType.PRICE,
                authKey = "[允许修改折后单价]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')"
            ),
            BillShownItem(
                "折后金额",
                "折后金额",
                "折后金额",
                ViewType.InputText + ShowType.MONEY,
                authKey = "[允许修改折后金额]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')"
            ),
            BillShownItem("税率", "税率", "税率", ViewType.InputText + ShowType.TAX, authKey = "[允许修改税率]"),
            BillShownItem(
                "含税单价",
                "含税单价",
                "含税单价",
                ViewType.InputText + ShowType.PRICE,
                authKey = "[允许修改含税单价]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')"
            ),
            BillShownItem(
                "含税金额",
                "含税金额",
                "含税金额",
                ViewType.InputText + ShowType.MONEY,
                authKey = "[允许修改含税金额]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')"
            ),
            BillShownItem(
                "应计成本费用",
                "应计成本费用",
                "应计成本费用",
                ViewType.InputText + ShowType.MONEY,
                authKey = "(![选赠品时将单价和金额清零]||![赠品])&&![商品属性]&&[允许修改应计成本费用]&&[查看成本权限]&&[查看金额权限]"
            ),
            BillShownItem(
                "运费税金",
                "运费税金",
                "运费税金",
                ViewType.InputText + ShowType.MONEY,
                authKey = "(![选赠品时将单价和金额清零]||![赠品])&&![商品属性]&&[允许修改运费税金]&&[查看成本权限]&&[查看金额权限]"
            ),
            BillShownItem(
                "库存数量",
                "库存数量",
                "可用数量",
                ViewType.Text + ShowType.NUMBER
            ),
            BillShownItem(
                "可用数量",
                "可用数量",
                "可用数量",
                ViewType.Text + ShowType.NUMBER
            ),
            BillShownItem("条码", "条码", "条码", ViewType.Text + ShowType.NORMAL_TEXT),
            BillShownItem("notes", "备注", "notes", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("批号", "批号", "批号", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem(
                "出厂日期",
                "出厂日期",
                "出厂日期",
                ViewType.Text + ShowType.DATA + ClickType.DATE
            ),
            BillShownItem(
                "保质期截止日期",
                "截止日期",
                "保质期截止日期",
                ViewType.Text + ShowType.DATA + ClickType.DATE
            ),
            BillShownItem("批次单据编号_ID", "批次单号", "批次单据编号_Code", ViewType.Text + ShowType.NORMAL_TEXT),
            BillShownItem(
                "保质期",
                "保质期",
                "显示保质期",
                ViewType.Text + ShowType.NORMAL_TEXT,
                showFormula = "[保质期]+[保质期单位]"
            ),
            BillShownItem(
                "成本价",
                "成本价",
                "显示成本",
                ViewType.Text + ShowType.COST_PRICE,
                showFormula = "if([查看成本权限]&&[查看金额权限]) {[成本金额]/[数量]} else { '***' }"
            ),
            BillShownItem(
                "成本金额",
                "成本金额",
                "显示成本金额",
                ViewType.Text + ShowType.MONEY,
                showFormula = "if([查看成本权限]&&[查看金额权限]) { [成本金额] } else {'***'}"
            ),
            BillShownItem("赠品", "赠品", "赠品", ViewType.CheckedBox.toFlag(), clickAuth = "[允许修改赠品]"),
            BillShownItem(
                "批次赠送标识",
                "库存赠品",
                "批次赠送标识",
                ViewType.CheckedBox.toFlag()
            ),
            BillShownItem("备注1", "备注1", "备注1", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("备注2", "备注2", "备注2", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("备注3", "备注3", "备注3", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("序列号", "序列号", "序列号", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.SERIAL),
            BillShownItem("源单据编号", "源单号", "源单据编号", ViewType.Text + ShowType.NORMAL_TEXT),
        )

        /**
         * Holds no main-section items. Callers iterating it get an empty array.
         */
        @JvmField
        val SYSTEM_MAIN_ITEMS = arrayOf<BillShownItem>()

        /**
         * Starts from the detail titles in a string-array resource, then adds, inserts or removes
         * titles. The strings it adds match title values in SYSTEM_DETAIL_ITEMS, such as "库存赠品" or
         * "零售金额". The returned list is freshly built and mutable.
         */
        @JvmStatic
        fun getBillShowDetails(
            context: Context,
            billDate: OrderInfo
        ): MutableList<String> {
            // The resource array gives the base order, and every later insert is placed relative
            // to it.
            val array = context.resources.getStringArray(R.array.xsd_detail_items)
            val allItems = array.toMutableList()

            // Editable bills only drop five titles. Every orderTypeId branch applies only to bills
            // that are not editable.
            if (billDate.isEditable()) {
                // 可编辑单据不显示以下字段
                allItems.removeAll(
                    arrayOf(
                        "序列号", "备注1", "备注2", "备注3", "源单号"
                    )
                )
            } else {
                if (billDate.orderTypeId == 1) {
                    // Inserts right after "赠品". If "赠品" is absent, indexOf returns -1 and the
                    // insert lands at index 0.
                    allItems.add(allItems.indexOf("赠品") + 1, "库存赠品")
                } else if (billDate.orderTypeId == 14) {
                    allItems.add(allItems.indexOf("赠品") + 1, "库存赠品")
                } else if (billDate.orderTypeId == 0) {
                    // addAll appends at the end, so these cost columns come after all the resource
                    // titles.
                    allItems.addAll(arrayOf("成本价", "成本金额", "应计成本费用", "运费税金"))
                } else if (billDate.orderTypeId == 3) {
                    allItems.addAll(arrayOf("成本价", "成本金额", "应计成本费用", "运费税金"))
                } else if (billDate.orderTypeId == 119) {
                    // removeAll drops every copy of each listed title and ignores titles that are
                    // not present.
                    allItems.removeAll(
                        arrayOf(
                            "单价", "金额", "折扣",
                            "折后单价", "折后金额", "税率", "含税单价", "含税金额",
                            "赠品", "仓库", "库存数量",
                            "备注1", "备注2", "备注3",
                            "批号", "出厂日期", "截止日期",
                            "批次单号", "原单据编号", "保质期", "源单号"
                        )
                    )
                    // "零售金额" goes right after "零售价". If "零售价" is missing, the -1 index puts it
                    // first.
                    allItems.add(allItems.indexOf("零售价") + 1, "零售金额")
                } else if (billDate.orderTypeId == 4) {
                    allItems.add(allItems.indexOf("赠品") + 1, "库存赠品")
                    allItems.removeAll(arrayOf("源单号"))
                } else if (billDate.orderTypeId == 7) {
                    // In non-local builds the removal right after this drops "货位(入)" and "货位(出)"
                    // again, so only 金额, 成本价, 成本金额 and 库存赠品 remain added. Local builds keep all
                    // six.
                    allItems.addAll(arrayOf("金额", "成本价", "成本金额", "货位(入)", "货位(出)", "库存赠品"))
                    if (!BuildFlags.isLocal) {
                        allItems.removeAll(
                            arrayOf(
                                "折后单价", "折后金额", "折扣",
                                "税率", "含税单价", "含税金额",
                                "批次单号", "赠品", "货位", "货位(入)", "货位(出)", "仓库"
                            )
                        )
                    } else {
                        allItems.removeAll(
                             arrayOf(
                                 "折后单价", "折后金额", "折扣",
                                 "税率", "含税单价", "含税金额",
                                 "批次单号", "赠品", "货位", "仓库"
                             )
                        )
                    }
                } else if (billDate.orderTypeId == 1002) {
                    // Replaces the resource list completely with these 14 titles. In non-local
                    // builds the filter below then removes "货位" and "序列号", which leaves 12.
                    allItems.clear()
                    allItems.addAll(
                        arrayOf(
                            "名称", "编码", "规格",
                            "型号", "数量", "货位", "序列号",
                            "条码", "备注", "批号", "出厂日期",
                            "截止日期", "批次单号", "库存赠品"
                        )
                    )
                } else { // 其他订单类型的关闭源单号
                    // Covers every other non-editable type, which only lose "源单号".
                    allItems.removeAll(arrayOf("源单号"))
                }
            }
            // Runs for editable and non-editable bills alike. It drops "序列号" and every title
            // containing "货位", such as "货位(入)".
            if (!BuildFlags.isLocal) {
                allItems.removeAll {
                    it == "序列号" || it.contains("货位")
                }
            }
            // Returns the edited list itself, so callers may keep changing it.
            return allItems
        }
    }

}
