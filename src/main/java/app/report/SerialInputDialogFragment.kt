/*
 * Collects serial numbers in a dialog, either as one value (typed or filled in from a barcode
 * scan) or as a range built from start and end sections wrapped in a prefix and postfix. On
 * confirm, the fields are uppercased and the single value and the range are validated separately.
 * Whatever passes is merged into one list for the result listener, with the single value first.
 * Range expansion counts the start section upward, position by position, within digits or within
 * letters until it passes the end section. Errors go to the optional error reporter, and if
 * nothing validates, a fresh dialog replaces this one.
 */
package app.report

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import loader.TagHelper
import app.util.AppUtils
import app.util.ConfigLoader
import com.fensatra.pro.R
import java.util.Locale

class SerialInputDialogFragment : DialogFragment(), View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Starts at 1, and newInstance overwrites it before the dialog is built.
     */
    private var serialLength = 1
    /**
     * Because this is lazy, it reads serialLength on first use, so serialLength must be set before
     * any validation runs.
     */
    private val maxLength by lazy {
        val key = "序列号长度（0表示不限定长度）${this.serialLength}"
        // A result of 0 or below turns off the exact-length checks in both validators.
        AppUtils.toInt(ConfigLoader.getValueCache()[key])
    }
    @SuppressLint("InflateParams")
    private fun createDialog(): Dialog {
        val context = requireContext()
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.add_new_serial, null, false)
        val startInput = view.findViewById<EditText>(R.id.start)
        val endInput = view.findViewById<EditText>(R.id.end)
        // sn is lateinit and is assigned only here, and the scan handler in onClick writes into
        // it, so a scan needs a dialog that has already been built.
        sn = view.findViewById(R.id.singleSer_Num)
        val prefixInput = view.findViewById<EditText>(R.id.prefix)
        val postfixInput = view.findViewById<EditText>(R.id.postfix)
        view.findViewById<ImageView>(R.id.barCodeScan).setOnClickListener(this)
        startInput.onFocusChangeListener = this
        endInput.onFocusChangeListener = this
        sn.onFocusChangeListener = this
        prefixInput.onFocusChangeListener = this
        postfixInput.onFocusChangeListener = this

        builder.setView(view)
        builder.setPositiveButton(R.string.confirm) { dialog, _ ->
            val result = mutableListOf<String>()
            // Clearing focus fires onFocusChange, so the field still being edited is also
            // uppercased.
            val focus = view.findFocus()
            focus?.clearFocus()
            val singleSerial = sn.text.toString().uppercase(Locale.CHINA)
            // isAppend is false, so an empty single field stays silent because the range may be
            // what the user filled in.
            var singleSerialOk = validateOne(singleSerial, false)
            if (singleSerialOk) {
                result.add(singleSerial)
            }
            val startText = startInput.text.toString().uppercase(Locale.CHINA)
            val endText = endInput.text.toString().uppercase(Locale.CHINA)
            val prefixText = prefixInput.text.toString().uppercase(Locale.CHINA)
            val postfixText = postfixInput.text.toString().uppercase(Locale.CHINA)
            // The message about an empty range is shown only when the single field is empty too,
            // so leaving both blank gives one complaint.
            var listOk =
                validateRange(prefixText, postfixText ,startText,endText, singleSerialOk.not() && singleSerial.isEmpty())
            if (listOk){
                val list = generateSequence(
                    prefixInput.text.toString().uppercase(Locale.CHINA),
                    postfixInput.text.toString().uppercase(Locale.CHINA),
                    startInput.text.toString().uppercase(Locale.CHINA),
                    endInput.text.toString().uppercase(Locale.CHINA)
                )
                result.addAllTo(list)
            }
            if (singleSerialOk || listOk){
                resultListener?.onResult(result)
            }
            // The rebuilt dialog inflates a new view, so the rejected input does not carry over. A
            // detached fragment reports null instead.
            if (singleSerialOk.not() && listOk.not()){
                dialog.dismiss()
                if (activity == null) {
                    resultListener?.onResult(null)
                } else {
                    createDialog().show()
                }
            }
        }
        // Clears the guard flag so the scan button can open the scanner again.
        scannerFragment.setOnDismissListener {
            scannerOpen = false
        }
        builder.setNegativeButton(R.string.cancel, null)
        return builder.create()
    }


    private lateinit var sn: TextView
    private var scannerOpen = false
    private var errorReporter: TagHelper? = null
    fun setErrorReporter(reporter: TagHelper?) {
        this.errorReporter = reporter
    }

    private var resultListener: ResultListener? = null
    fun setResultListener(listener: ResultListener?) {
        this.resultListener = listener
    }
    private val scannerFragment = ScanDialogFragment()

    override fun onClick(v: View) {
        if (v.id == R.id.barCodeScan) {
            if (isAdded && !isDetached) {
                // The handler is replaced on each click. Each scan overwrites the single field and
                // restarts scanning, so the scanner stays open until it is dismissed.
                scannerFragment.setResultHandler {
                    sn.text = it.text.trim().uppercase(Locale.CHINA)
                    scannerFragment.restartScan()
                    return@setResultHandler false
                }
                // Both checks are needed because show() commits asynchronously, and a fast second
                // tap can still see isAdded as false.
                if (scannerFragment.isAdded.not() && scannerOpen.not()) {
                    scannerOpen = true
                    scannerFragment.show(childFragmentManager, "scanner")
                }
            }
        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // The cast holds because createDialog registers only TextView-based views as listeners.
        v as TextView
        v.text = v.text.toString().uppercase(Locale.CHINA)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return createDialog()
    }

    private fun generateSequence(
        startPrefix: String,
        endPostfix: String,
        startSection: String,
        endSection: String
    ): List<String> {
        val result = ArrayList<String>()
        // An empty start section gives an empty list. The first character chooses digit mode or
        // letter mode.
        if (startSection.isNotEmpty()) {
            val startCharArray = startSection.toCharArray()
            generateSequenceRecursive(
                startPrefix,
                endPostfix,
                result,
                startCharArray,
                0,
                endSection,
                startCharArray[0].isDigit()
            )
        }
        return result
    }

    // Walks every value from the start section up to the end section, one position at a time.
    private fun generateSequenceRecursive(
        startPrefix: String,
        endPostfix: String,
        result: ArrayList<String>,
        startCharArray: CharArray,
        position: Int,
        endSection: String,
        first: Boolean
    ) {
        // A position may run to the maximum character once an earlier position is already below
        // the end. For example, with start "08" and end "12", position 1 under a leading '0' runs
        // up to '9', but under a leading '1' it stops at '2', which yields 08, 09, 10, 11, 12.
        val value = if (first) '9' else 'Z'
        var endChar = endSection[position]
        for (index in 0 until position) {
            if (startCharArray[index] < endSection[index]) {
                endChar = value
                break
            }
        }

        // Non-final positions recurse into the next one for each of their own values, so the last
        // position varies fastest.
        if (position < startCharArray.lastIndex) {
            val charValue = if (first) '0' else 'A'
            do {
                generateSequenceRecursive(
                    startPrefix,
                    endPostfix,
                    result,
                    startCharArray,
                    position + 1,
                    endSection,
                    first
                )
                // The child position has just run one past its limit, so it is reset to the lowest
                // character before the next pass.
                startCharArray[position]++
                startCharArray[position + 1] = charValue
            } while (startCharArray[position] <= endChar)

        } else {
            val value = StringBuilder()
            // The loop leaves the last character one past endChar. The caller resets it, or for a
            // one-character section the array is not used again.
            while (startCharArray[position] <= endChar) {
                value.delete(0, value.length)
                value.append(startPrefix)
                value.append(String(startCharArray))
                value.append(endPostfix)
                val svalue = value.toString()
                // A value over 120 characters is reported but still added.
                if (svalue.length > 120){
                    errorReporter?.showError("生成序列号长度大于120",null)
                }
                result.add(svalue)
                ++startCharArray[position]
            }
        }
    }

    /**
     * Appends the elements and returns the receiver itself.
     */
    private fun <E> MutableList<E>.addAllTo(elements: List<E>): MutableList<E> {
        addAll(elements)
        return this
    }

    /**
     * The rules are checked in order, and the first one that fails reports its message and returns
     * false.
     */
    private fun validateOne(serial: String, isAppend: Boolean): Boolean {
        return if (serial.isEmpty()) {
            if (isAppend) {
                errorReporter?.showError("请输入单个序列号或起始结束序列号内容", null)
            }
            false
        } else if (serial.contains(',')) {
            errorReporter?.showError("序列号不得包含逗号", null)
            false
        } else if (maxLength > 0 && serial.length != maxLength) {
            errorReporter?.showError("系统设置限定序列号必须为${maxLength}位", null)
            false
        } else if (serial.length > 120) {
            errorReporter?.showError("序列号长度过长", null)
            false
        } else {
            true
        }
    }

    private fun validateRange(
        prefix: String,
        postfix: String,
        startSection: String,
        endSection: String,
        isAppend: Boolean
    ): Boolean {
        // Every check below can assume both sections are non-empty.
        return if (!startSection.isNotEmpty() || !endSection.isNotEmpty()) {
            if (isAppend) {
                errorReporter?.showError("请录入起始和结束序列号信息", null)
            }
            false
        } else if (startSection.contains(',') || endSection.contains(',')) {
            errorReporter?.showError("序列号不得包含逗号", null)
            false
        } else if (prefix.contains(',')) {
            errorReporter?.showError("前缀不得包含逗号", null)
            false
        } else if (postfix.contains(',')) {
            errorReporter?.showError("后缀不得包含逗号", null)
            false
        } else if (startSection.length != endSection.length) {
            errorReporter?.showError("起始长度和结束长度不一致", null)
            false
        } else if (containsMixedCharTypes(startSection) || containsMixedCharTypes(endSection)) {
            errorReporter?.showError("起始和结束必须全为数字或字母", null)
            false
        } else if (startSection.isNotEmpty() && (startSection[0].isDigit() xor endSection[0].isDigit())) {
            errorReporter?.showError("起始和结束格式不一致", null)
            false
        } else if (getCigCount(endSection, startSection) >= 500) {
            errorReporter?.showError("生成序列号数量大于500", null)
            false
        } else if (prefix.length + startSection.length + postfix.length > 120) {
            errorReporter?.showError("生成序列号长度过长", null)
            false
        } else if (maxLength > 0 && prefix.length + startSection.length + postfix.length != maxLength) {
            errorReporter?.showError("系统设置限定序列号必须为${maxLength}位", null)
            false
        } else {
            // Sections are compared character by character, and the first difference decides.
            // Start "19" against end "20" stops at index 0 as valid, while "21" against "20" fails
            // at index 1. Equal sections pass and produce one value.
            for (i in startSection.indices) {
                when {
                    startSection[i] > endSection[i] -> {
                        errorReporter?.showError("起始数值必须小于等于结束数值", null)
                        return false
                    }

                    startSection[i] < endSection[i] -> {
                        break
                    }

                    i == startSection.lastIndex -> {
                        break
                    }
                }
            }
            true
        }
    }

    private fun containsMixedCharTypes(input: String): Boolean {
        if (input.isNotEmpty()) {
            // Only digit versus non-digit is compared, so "A-" is not mixed but "A1" is.
            val c = input[0].isDigit()
            val count =
                input.toCharArray().filter { it.isDigit() xor c }
            return count.isNotEmpty()
        }
        return false
    }

    companion object {
        @JvmStatic
        fun newInstance(serialLength: Int): SerialInputDialogFragment {
            val fragment = SerialInputDialogFragment()
            fragment.serialLength = serialLength
            return fragment
        }

        // Difference between the two sections, read as numbers in base 10 or 26.
        private fun getCigCount(start: String, end: String): Long {
            // The base is chosen from the first argument's first character. Both strings are
            // assumed to be the same length, which validateRange checks earlier.
            val isDigit = start[0].isDigit()
            val base = if (isDigit) 10 else 26
            val lastIndex = start.length - 1
            val positions = ArrayList<Int>()
            for (i in start.indices) {
                if (start[i] != end[i]) {
                    positions.add(i);
                }
            }
            return positions.map {
                // Each differing position contributes base^(distance from the end) times its
                // character difference. For example, with base 26 and "BA" against "AZ", this is
                // 26*1 + 1*(-25) = 1.
                val n = Math.pow(base.toDouble(), (lastIndex - it).toDouble()).toLong()
                n * (start[it] - end[it])
            }.sum()
        }

        /**
         * The content is null when confirm fails while the fragment has no activity.
         */
        interface ResultListener {
            fun onResult(content: MutableList<String>?)
        }

    }

}
