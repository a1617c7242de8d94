/*
 * Keeps per-key hooks and bound Android views for a form whose values a subclass stores through
 * readValue and writeValue. bindTextView and bindCheckBox register a view under a key, tag it with
 * its ViewBinder and attach listeners that write edits back. setValue runs the key's after hooks,
 * and notifyBound redraws the bound view. setValue, both bind methods and clearAll lock the
 * OrderInfo class object, so they exclude each other across all instances.
 */
package app.bill

import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import app.order.has
import app.order.removeMapKeys
import app.order.showInputAndSelectAll
import util.checkDefaultNumberRange
import util.isEmpty
import util.parseDecimal
import app.util.toBoolean
import app.util.toInt
import util.toIntOrDefault
import java.math.BigDecimal

abstract class FormBinder : BeforeJudgeRegistry {

    /**
     * Holds one before check per key, replaced on each regBeforeJudge call; like the other
     * registries it is skipped by serialization that honours transient.
     */
    @Transient
    private val beforeHooks = mutableMapOf<String, Function2<Any?, Any?, Boolean>>()
    /**
     * After hooks run in the order added. addAfter appends to a key's list, and clearAfter empties
     * the list but keeps the key, so hasAfterHooks stays true.
     */
    @Transient
    private val afterHooks = mutableMapOf<String, MutableList<Function2<Any?, Any?, Unit>>>()
    @Transient
    private val interceptors = mutableMapOf<String, Function2<Any?, Any?, Any?>>()
    /**
     * Maps each key to at most one view, and binding a view removes its older keys, so a view also
     * sits under one key.
     */
    @Transient
    private val views = mutableMapOf<String, View>()
    @Transient
    private val textFormatters = mutableMapOf<String, ViewBinder<TextView>>()

    /**
     * Stores nothing itself; it runs the key's after hooks with (before, value) and then redraws
     * the bound view. value must not be null while hooks exist, because the cast to Any throws on
     * null.
     */
    open fun <V> setValue(name: String, before: V, value: V) {
        synchronized(OrderInfo::class.java) {
            afterHooks[name]?.let { list ->
                for (listener in list)
                    listener.invoke(before, value as Any)
            }
            notifyBound(name, value)
        }
    }

    /**
     * view may be null, as getInt and getString pass, and callers here replace a null result with
     * an empty or default value.
     */
    abstract fun <V> readValue(clazz: Class<V>, view: View?, name: String): V
    abstract fun <V : Any> writeValue(view: View?, name: String, value: V)

    /** writeValue under the names some callers use: setValue / this[view, name] = value / setMapValue. */
    fun <V : Any> setValue(view: View?, name: String, value: V) = writeValue(view, name, value)
    operator fun <V : Any> set(view: View?, name: String, value: V) = writeValue(view, name, value)
    fun <V : Any> setMapValue(view: View?, name: String, value: V) = writeValue(view, name, value)

    private fun onCheckedChanged(name: String, compoundButton: CompoundButton, b: Boolean) {
        writeValue(compoundButton, name, b)
    }

    fun bindCheckBox(name: String, box: CheckBox, setChecked: ViewBinder<CheckBox> = checkBoxBinder): FormBinder {
        synchronized(OrderInfo::class.java) {
            // The stored value is read before rebinding, so it takes precedence over the box's
            // current state.
            val any = readValue(Any::class.java, box, name)
            // 移除该视图之前绑定的键
            views.removeMapKeys(views.entries.filter { it.value === box }.map { it.key }.toTypedArray())
            views[name] = box
            box.tag = setChecked
            box.setOnCheckedChangeListener { buttonView, isChecked -> onCheckedChanged(name, buttonView, isChecked) }
            // A stored null with the box checked keeps the box checked and writes true.
            val value = if (any != null) any.toBoolean() else box.isChecked
            box.isChecked = value // 同步视图的选项
            // Setting isChecked after attaching the listener may already write through
            // onCheckedChanged; this call also writes when the state did not change.
            writeValue(box, name, value)
            return this
        }
    }

    fun registerTextFormatter(key: String, listener: ViewBinder<TextView>) {
        textFormatters[key] = listener
    }

    /** The same as registerTextFormatter. */
    fun registerBinder(key: String, listener: ViewBinder<TextView>) = registerTextFormatter(key, listener)

    /** The same as bindTextView. */
    fun bindView(key: String, view: TextView, setText: ViewBinder<TextView> = textBinder,
                 errorBinder: ViewBinder<TextView>? = null): FormBinder =
        bindTextView(key, view, setText, errorBinder)

    /** The same as bindTextView. */
    fun bindField(key: String, view: TextView, setText: ViewBinder<TextView> = textBinder): FormBinder =
        bindTextView(key, view, setText)

    fun bindTextView(key: String, view: TextView, setText: ViewBinder<TextView> = textBinder,
                     errorBinder: ViewBinder<TextView>? = null): FormBinder {
        synchronized(OrderInfo::class.java) {
            val value = readValue(Any::class.java, view, key)
            // Null renders as an empty string, and unlike bindCheckBox nothing is written back to
            // the model.
            setText.bind(view, key, value ?: "")
            views.removeMapKeys(views.entries.filter { it.value === view }.map { it.key }.toTypedArray())
            views[key] = view
            view.tag = setText
            // Only a focusable EditText gets the listener that parses and commits edits.
            if (view is EditText && view.isFocusable) {
                view.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
                    onEditFocusChanged(key, view, errorBinder, setText, v, hasFocus)
                }
            }
            return this
        }
    }

    private fun onEditFocusChanged(name: String, textView: TextView, errorBinder: ViewBinder<TextView>?,
                                   binder: ViewBinder<TextView>, v: View, hasFocus: Boolean) {
        // The requested type follows the inputType flags, with decimal checked before signed. The
        // branches below switch on the runtime type actually returned.
        val orgin: Any? = when {
            (v as EditText).inputType has InputType.TYPE_NUMBER_FLAG_DECIMAL ->
                readValue(Double::class.java, v, name) // 检查多个标志位
            v.inputType has InputType.TYPE_NUMBER_FLAG_SIGNED -> readValue(Int::class.java, v, name)
            else -> readValue(Any::class.java, v, name)
        }
        val text = v.text.toString()
        val value: Any = when (orgin) {
            is Double -> when {
                // If checkDefaultNumberRange returns true, the value becomes zero instead of
                // parsing the text.
                checkDefaultNumberRange(text, v.context, true) -> 0.0
                else -> parseDecimal(text).toDouble()
            }
            is Int -> when {
                checkDefaultNumberRange(text, v.context, true) -> 0
                else -> text.toInt()
            }
            is BigDecimal -> when {
                checkDefaultNumberRange(text, v.context, true) -> BigDecimal.ZERO
                else -> parseDecimal(text)
            }
            else -> v.text.toString()
        }
        // Losing focus commits the edit; gaining focus only selects all text in numeric fields.
        if (!hasFocus) {
            // A stored 2.0 with text parsed to 2.5 differs, so 2.5 is written, read back and
            // formatted. Equal values only rebind the parsed value through the view's binder.
            if (orgin != value) { // 检查到改变值
                writeValue(v, name, value)
                // Rereading shows what writeValue stored, with null shown as empty. The view
                // binder is not rerun on this path; only a formatter registered for name and
                // errorBinder see the value.
                var writeValue = readValue(Any::class.java, textView, name)
                if (writeValue == null) writeValue = ""
                formatText(v, name, writeValue)
                errorBinder?.bind(v, name, writeValue)
            } else {
                binder.bind(v, name, value)
            }
        } else if ((textView as EditText).inputType has InputType.TYPE_CLASS_NUMBER) {
            selectAll(textView)
        }
    }

    fun <V> canSetValue(name: String, beforeValue: V, value: V): Boolean {
        val compare = beforeHooks[name]
        return compare?.invoke(beforeValue, value as Any) ?: true
    }

    /**
     * Only the maps are emptied; views keep their tags and listeners, which still call writeValue.
     */
    fun clearAll() {
        synchronized(OrderInfo::class.java) {
            beforeHooks.clear()
            interceptors.clear()
            afterHooks.clear()
            views.clear()
            textFormatters.clear()
        }
    }

    fun hasAfterHooks(key: String) = afterHooks.containsKey(key)

    protected fun getAfterHooks() = afterHooks

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return readValue(Any::class.java, null, key).toIntOrDefault(defaultValue)
    }

    fun getString(key: String, default: String = ""): String {
        val value = readValue(String::class.java, null, key)
        return value ?: default
    }
    
    protected open fun ensureAfterList(name: String) {
        if (!afterHooks.containsKey(name)) {
            afterHooks[name] = mutableListOf()
        }
    }

    /**
     * Returns value unchanged when no interceptor is registered or the interceptor returns null.
     */
    fun <V> interceptValue(name: String, beforeValue: V, value: V): V {
        val invoke = interceptors[name]?.invoke(beforeValue, value as Any)
        return (invoke ?: value) as V
    }

    fun formatText(view: TextView?, key: String, any: Any) {
        val listener = textFormatters[key]
        listener?.bind(view, key, any)
    }

    companion object {

        /** binder.bindTextView(key, view, setText), in the static form some callers use. */
        @JvmStatic
        fun bindField(binder: FormBinder, key: String, view: TextView, setText: ViewBinder<TextView> = textBinder): FormBinder =
            binder.bindTextView(key, view, setText)

        @JvmField
        val notEqualsPredicate = object : Function2<Any?, Any, Boolean> {
            override fun invoke(p1: Any?, p2: Any): Boolean {
                return p2 != p1
            }
        }

        /**
         * Shows 请选择 for an empty value on a clickable view that is not an EditText, and otherwise
         * value.toString().
         */
        @JvmField
        val textBinder = ViewBinder<TextView> { target, name, value ->
            target.text = if (value.isEmpty()
                    && target.isClickable
                    && target !is EditText) "请选择" else value.toString()
        }

        @JvmField
        val checkBoxBinder = ViewBinder<CheckBox> { target, name, value ->
            target.isChecked = value.toBoolean()
        }
    }

    /**
     * Acts only when the view's tag is a ViewBinder, as the bind methods set. A CheckBox is a
     * TextView, so its binder takes the TextView branch, and only other view types reach the
     * exception.
     */
    fun <V> notifyBound(name: String, value: V) {
        views[name]?.let { view ->
            val tag = view.tag
            if (tag is ViewBinder<*>) {
                when (view) {
                    // off the main thread (e.g. the submit's bill number) the view is bound on it
                    is TextView -> if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) (tag as ViewBinder<TextView>).bind(view, name, value)
                        else view.post { (tag as ViewBinder<TextView>).bind(view, name, value) }
                    else -> throw UnsupportedOperationException("Unsupported bind")
                }
            }
        }
    }

    override fun <V> regBeforeJudge(name: String, before: Function2<V, V, Boolean>): FormBinder {
        beforeHooks[name] = before as Function2<Any?, Any?, Boolean>
        return this
    }

    /**
     * Unlike regBeforeJudge and addIntercept, which replace the entry for a name, this adds
     * another hook.
     */
    open fun <V> addAfter(name: String, after: Function2<V, V, Unit>): FormBinder {
        ensureAfterList(name)
        afterHooks[name]!!.add(after as Function2<Any?, Any?, Unit>)
        return this
    }

    open fun <V> addIntercept(name: String, intercept: Function2<V, V, V>): FormBinder {
        interceptors[name] = intercept as Function2<Any?, Any?, Any?>
        return this
    }

    fun removeView(key: String) = views.remove(key)

    fun clearAfter(key: String) {
        afterHooks[key]?.clear()
    }

    fun selectAll(text: EditText) = text.showInputAndSelectAll()
}
