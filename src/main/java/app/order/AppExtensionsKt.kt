/*
 * Collects small helpers used across the order screens: date and decimal conversion, flag bit
 * tests, map and Bundle key edits, view helpers, search callbacks and image scaling. The internal
 * extensions hold the logic, and most public functions near the end forward to them. Some of those
 * public functions are renamed on the JVM so their static signatures don't clash. mergeProduct
 * folds search results into existing bill rows and turns the rest into new rows. imageLoader reads
 * a file's bounds, decodes a subsampled bitmap and hands it to Bitmap.save, which writes a scaled
 * and rotated JPEG.
 */
@file:JvmName("AppExtensionsKt")

package app.order

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Selection
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import app.bill.BillItem
import loader.DataCallback
import flow.SchedulerType
import app.util.AppUtils
import app.util.StringUtils
import app.util.showToast
import flow.FlowWarp
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The locale only sets week conventions; the time zone is still the device default, and the
 * instant is taken from this date.
 */
internal fun Date.toChinaCalendar(): Calendar {
    val calendar = Calendar.getInstance(Locale.CHINA)
    calendar.time = this
    return calendar
}

/**
 * Appends each item followed by a comma, then drops the last character if the builder holds
 * anything, so [1, 2] gives "1,2" and an empty list with the default builder gives an empty
 * string. Text already in a passed builder stays in front of the result.
 */
internal fun <T> List<T>.joinWithComma(
    builder: StringBuilder = StringBuilder()
): String {
    for (item in this) {
        builder.append(item).append(',')
    }
    if (builder.isNotEmpty()) {
        builder.deleteCharAt(builder.length - 1)
    }
    return builder.toString()
}

internal fun SwitchCompat.bindSwitchPreference(
    preferences: SharedPreferences,
    key: String,
    defValue: Boolean
) {
    // The saved value is set before the listener is attached, so this first assignment isn't
    // written straight back; later toggles are stored with apply, which writes asynchronously.
    isChecked = preferences.getBoolean(key, defValue)
    setOnCheckedChangeListener { buttonView, isChecked ->
        preferences.edit()
            .putBoolean(key, isChecked)
            .apply()
    }
}

/**
 * An empty result goes to warning with a fixed message and a null exception instead of reaching
 * resp, and errors pass their message and exception through. The default warning only shows the
 * message as a toast.
 */
internal fun Context.createSearchCallback(
    resp: (list: List<Map<String, String>>, argv: Array<String>) -> Unit,
    warning: (str: String, ex: Exception?) -> Unit = { str, _ ->
        showToast(str)
    }
): DataCallback = object : DataCallback {
    override fun onResult(
        resultList: List<Map<String, String>>,
        keyword: Array<String>,
        isEmpty: Boolean
    ) {
        if (isEmpty) {
            warning("没有找到合适的内容", null)
        } else {
            resp(resultList, keyword)
        }
    }

    override fun onError(message: String, ex: Exception?) {
        warning(message, ex)
    }
}

/**
 * Lets a BigDecimal be compared with an Int, as in amount > 0. BigDecimal.compareTo ignores scale,
 * so 0.00 compared with 0 gives 0.
 */
internal operator fun BigDecimal.compareTo(int: Int): Int = compareTo(BigDecimal(int))

/**
 * For each pair in keyMap, the value is copied to the new key, so {a=1} with {a=b} becomes {a=1,
 * b=1}. A value already under the new key is overwritten. The same map is returned for chaining.
 */
internal fun <K, V> MutableMap<K, V>.remapKeys(keyMap: Map<K, K>): MutableMap<K, V> {
    for ((oldKey, newKey) in keyMap) {
        // Old keys that are missing are skipped. The old key stays in the map.
        this[newKey] = this[oldKey] ?: continue
    }
    return this
}

/**
 * The !! throws NullPointerException when no colour state list is returned.
 */
internal fun Context.resolveDefaultColor(@ColorRes res: Int): Int {
    return ContextCompat.getColorStateList(this, res)!!.defaultColor
}

internal fun Context.loadDrawableOrThrow(@DrawableRes res: Int): Drawable =
    ContextCompat.getDrawable(this, res) ?: throw IllegalArgumentException("未找到$res 的图片资源")

/**
 * Also falls back to default when the key is present but mapped to null.
 */
internal fun <K, V> Map<K, V>.getOrDef(key: K, default: V): V = get(key) ?: default

/**
 * precision() counts significant digits, so 123456789012345 (15 digits) is bad and 12345678901234
 * is not.
 */
internal fun BigDecimal.bad(): Boolean = precision() > 14

/**
 * Iterates by index and reads childCount on every hasNext, so adding or removing children during
 * iteration shifts what is visited. Each iterator() call starts again at 0, so the result can be
 * iterated more than once.
 */
internal fun ViewGroup.childViews() = object : Iterable<View> {
    override fun iterator(): Iterator<View> = object : Iterator<View> {
        var index = 0

        override fun hasNext(): Boolean = index < childCount

        override fun next(): View = getChildAt(index++)

    }
}

// 合并到已有行；返回未匹配到的结果，键名转换为中文列名
internal fun List<BillItem>.mergeProduct(
    other: List<Map<String, String>>,
    predicate: (entity: BillItem, map: Map<String, String>) -> Boolean,
    addItem: Boolean
): List<BillItem> {
    // Each incoming map is matched to the first row the predicate accepts. A matched map updates
    // that row and yields null, which mapNotNullTo drops. An unmatched map gets the mapped key
    // names added beside its originals and becomes a new row, in input order.
    val keyMap = mapOf(
        "Prod_Name" to "名称",
        "Prod_Code" to "商品编码",
        "Prod_ID" to "商品ID",
        "_Prod_ProdDw" to "单位",
        "Prod_ProdDw" to "单位ID",
        "ProdSpec" to "规格",
        "ProdType" to "型号",
        "BarCode" to "条码",
        "Prod_Number" to "数量",
        "CheckNumber" to "验货数量",
        "_Stor_ID" to "仓库名称",
        "Stor_ID" to "仓库ID",
        "_Ss_ID" to "货位名称",
        "Ss_ID" to "货位ID",
        "SerialNOList" to "序列号",
        "YHSerialNOList" to "已选序列号",
    )
    val data = other.mapNotNullTo(arrayListOf()) { map ->
        val entity = firstOrNull { predicate(it, map) }
        if (entity != null) {
            if (addItem) {
                // Blank parts are removed before rejoining, so "A,,B" becomes "A,B". A missing key
                // leaves serialList null, and nothing is appended.
                val serialList = map["YHSerialNOList"]?.split(',')?.filter(String::isNotEmpty)?.joinWithComma()
                val checkNumber = AppUtils.bigDecimal(map["CheckNumber"])
                // An empty selected list is replaced. Otherwise the new numbers follow a comma, so
                // "X" plus "A,B" gives "X,A,B".
                if (StringUtils.nullToEmpty(entity["已选序列号"]).isEmpty() && !serialList.isNullOrEmpty()) {
                    entity["已选序列号"] = serialList
                } else if (!serialList.isNullOrEmpty()) {
                    val old = entity.getOrDef("已选序列号", "")
                    entity["已选序列号"] = "${old},${serialList}"
                }
                // The incoming check count is added to the row's count: 2 plus 3 stores 5,
                // formatted with StringUtils.NUMBERDECIMAL.
                var number = AppUtils.bigDecimal(entity["验货数量"])
                number = number + checkNumber
                entity["验货数量"] = AppUtils.formatString(number, StringUtils.NUMBERDECIMAL)
                null
            } else {
                // Without addItem the row takes every field of the map. Its selected serials and
                // check count are then replaced by the map's values, and missing ones are stored
                // as empty strings.
                entity.putAll(map)
                entity["已选序列号"] = map["YHSerialNOList"].orEmpty()
                entity["验货数量"] = map["CheckNumber"].orEmpty()
                null
            }
        } else {
            // The cast lets remapKeys write the mapped keys into the incoming map object itself.
            map as MutableMap<String, String>
            map.remapKeys<_, String>(keyMap)
            map
        }
    }
    return data.map { BillItem(it as MutableMap<String, Any>) }
}

internal fun String.toBigDecimal(): BigDecimal {
    return AppUtils.bigDecimal(this)
}

/**
 * Every pair is stored as a String extra, overwriting keys already present. The same Bundle is
 * returned so calls can chain.
 */
internal infix fun Bundle.putAllString(keys: Map<String, String>): Bundle {
    for ((k, v) in keys) {
        putString(k, v)
    }
    return this
}

/**
 * When parse returns null, the result falls back to a Calendar set to the current time.
 */
internal fun String.toCalendar(): Calendar {
    return StringUtils.DATE_FORMAT.parse(this)?.toChinaCalendar() ?: Calendar.getInstance()
}

/**
 * Inside the loop the Bundle member remove(String) is chosen over this extension, so each key is
 * removed once.
 */
internal fun Bundle.remove(keys: Array<String>): Bundle {
    for (k in keys) {
        remove(k)
    }
    return this
}

internal infix fun <K, V> MutableMap<K, V>.remove(keys: Array<K>): MutableMap<K, V> {
    for (k in keys) {
        remove(k)
    }
    return this
}

internal fun Bitmap.save(outPut: File, target: Point, rotation: Int): Bitmap {
    // 原图大小
    var temp = this
    // Scales down only, by the smaller ratio. A 2000x1000 bitmap with target (1000, 800) gives
    // ratios 0.8 and 0.5, so it becomes 1000x500. A ratio of 1 or more keeps the size.
    val scaleW = target.y * 1.0 / temp.height
    val scaleH = target.x * 1.0 / temp.width
    val scale = minOf(scaleW, scaleH).toFloat()
    // 缩放
    if (scale < 1) {
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        temp = Bitmap.createBitmap(temp
            , 0, 0
            , temp.width, temp.height
            , matrix, true
        )
    }
    // 旋转
    if (rotation != 0) {
        val matrix = Matrix()
        // createBitmap with a rotation matrix returns bounds that fit the rotated image, so a 90
        // degree turn swaps width and height.
        matrix.postRotate(rotation.toFloat())
        temp = Bitmap.createBitmap(temp
            , 0, 0
            , temp.width, temp.height
            , matrix, true
        )
    }
    // 保存
    if (!outPut.exists() || temp !== this) {
        // The file is written when it doesn't exist yet or when the bitmap was scaled or rotated.
        // An existing file with an unchanged bitmap is left as it is.
        val fos = FileOutputStream(outPut)
        temp.compress(Bitmap.CompressFormat.JPEG, 80, fos)
        fos.flush()
        fos.close()
    }
    // The result is a new bitmap whenever either step ran; the receiver is not recycled here.
    return temp
}

internal fun File.imageLoader(outPut: File, target: Point): FlowWarp<Bitmap> {
    return FlowWarp.just(this@imageLoader).map { f: File ->
        val options = BitmapFactory.Options()
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(f.absolutePath, options)
        val h = options.outHeight
        val w = options.outWidth
        // The sample size is the larger ceiling ratio. A 4000x3000 file with target (1000, 800)
        // gives ceil(3.75) = 4 and ceil(4) = 4, so 4. BitmapFactory rounds other values down to a
        // power of two, so a ratio of 3 decodes at 2.
        if (h > target.y || w > target.x) {
            val rateH = Math.ceil((h.toFloat() / target.y).toDouble()).toInt()
            val rateW = Math.ceil((w.toFloat() / target.x).toDouble()).toInt()
            options.inSampleSize = rateH.coerceAtLeast(rateW)
        }
        Log.i("image", "${options.outHeight},${options.outWidth} $target ${options.inSampleSize}")
        // Bounds-only mode must be off for the real decode, or decodeFile returns no bitmap.
        options.inJustDecodeBounds = false
        val rotation = StringUtils.getRotation(f.absolutePath)
        val temp = BitmapFactory.decodeFile(f.absolutePath, options)
        // 保存缩放、旋转后的图片，返回解码后的原图
        temp.save(outPut, target, rotation)
        temp
    }.flowOn(SchedulerType.IO)
}

/**
 * A disabled field does nothing. The posted body runs after pending work on the view's queue. If
 * the selection doesn't span the whole text, it selects all and posts the check again, repeating
 * until start is 0 and end is the text length.
 */
internal fun EditText.selectAllIfInput() {
    if (isEnabled) {
        post {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val text = this.text
            if (!imm.isActive(this)) {
                imm.showSoftInput(this, 0)
            }
            if (Selection.getSelectionEnd(text) != text.length || Selection.getSelectionStart(
                    text
                ) != 0
            ) {
                selectAll()
                selectAllIfInput()
            }
        }
    }
}

/**
 * Infix and binds tighter than ==, so this is (this and flag) == flag: it is true only when every
 * bit of flag is set. 0b1011 hasFlags 0b0011 is true, 0b1001 hasFlags 0b0011 is false, and flag 0
 * always gives true.
 */
internal inline infix fun Int.hasFlags(flag: Int): Boolean {
    return this and flag == flag
}

internal inline infix fun Long.hasFlags(flag: Long): Boolean {
    return this and flag == flag
}

/**
 * Clears the bits of flag: 0b1110 clearBy 0b0110 gives 0b1000.
 */
internal inline infix fun Long.clearBy(flag: Long): Long {
    return this and (flag.inv())
}

// The forms of the functions above that callers use.
fun <T> List<T>.join(builder: StringBuilder = StringBuilder()): String = joinWithComma(builder)

fun List<BillItem>.mergeProductRows(
    other: List<Map<String, String>>,
    predicate: (entity: BillItem, map: Map<String, String>) -> Boolean,
    addItem: Boolean
): List<BillItem> = mergeProduct(other, predicate, addItem)

fun EditText.showInputAndSelectAll() = selectAllIfInput()

/**
 * Renamed because the extension above also compiles to a static method taking one EditText.
 */
@JvmName("showInputAndSelectAllOf")
fun showInputAndSelectAll(editText: EditText) = editText.selectAllIfInput()

infix fun Bundle.putAllStrings(keys: Map<String, String>): Bundle = putAllString(keys)

fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun Context.getDrawableCompat(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)

/**
 * A null context fails with NullPointerException, and a missing drawable fails with
 * IllegalArgumentException.
 */
fun getDrawableOrThrow(context: Context?, @DrawableRes id: Int): Drawable = context!!.loadDrawableOrThrow(id)

/**
 * Renamed because the extension also compiles to a static method taking a Context and an Int.
 */
@JvmName("resolveDefaultColorOf")
fun resolveDefaultColor(context: Context, @ColorRes res: Int): Int = context.resolveDefaultColor(res)

fun hasIntFlags(value: Long, flag: Long): Boolean = value hasFlags flag

infix fun Int.has(flag: Int): Boolean = this hasFlags flag

fun <K, V> MutableMap<K, V>.removeMapKeys(keys: Array<K>): MutableMap<K, V> = apply { keys.forEach { remove(it) } }

fun hasLongFlags(value: Long, flag: Long): Boolean = value hasFlags flag

@JvmName("removeMapKeysOf")
fun <K, V> removeMapKeys(map: MutableMap<K, V>?, keys: Array<K>) {
    map?.removeMapKeys(keys)
}

fun createSearchCallback(
    context: Context,
    resp: (list: List<Map<String, String>>, argv: Array<String>) -> Unit
): DataCallback = context.createSearchCallback(resp)

/**
 * Renamed because the extension's static form with both lambdas takes the same parameters.
 */
@JvmName("createSearchCallbackOf")
fun createSearchCallback(
    context: Context,
    resp: (list: List<Map<String, String>>, argv: Array<String>) -> Unit,
    warning: (str: String, ex: Exception?) -> Unit
): DataCallback = context.createSearchCallback(resp, warning)

fun loadScaledBitmap(src: File, dst: File, max: Point): FlowWarp<Bitmap> = src.imageLoader(dst, max)

/**
 * Null becomes an empty string, which this file's String.toBigDecimal parses, since same-package
 * functions take priority over the standard library's.
 */
fun String?.parseDecimal(): BigDecimal = orEmpty().toBigDecimal()

val String?.bigDecimal: BigDecimal
    get() = orEmpty().toBigDecimal()

fun toBigDecimal(value: Any?): BigDecimal = AppUtils.bigDecimal(value)

fun setupSearchCallback(
    context: Context,
    onResult: (list: List<Map<String, String>>, argv: Array<String>) -> Unit
): DataCallback = context.createSearchCallback(onResult)

/** A search callback that shows a progress dialog while the query runs. */
fun Context.showProgress(
    onResult: (list: List<Map<String, String>>, argv: Array<String>) -> Unit
): DataCallback {
    // Every DataCallback member goes to this callback except the two load hooks overridden below.
    val callback = createSearchCallback(onResult)
    // The dialog is built when showProgress is called but is only shown once onLoadStart arrives.
    val dialog = android.app.ProgressDialog(this).apply { setMessage("正在加载…") }
    return object : DataCallback by callback {
        override fun onLoadStart() {
            dialog.show()
        }

        override fun onLoadEnd() {
            // Skips dismiss when the dialog isn't showing, such as for onLoadEnd without a prior
            // onLoadStart.
            if (dialog.isShowing) dialog.dismiss()
        }
    }
}
