package app.bill

import android.text.InputFilter
import android.text.Spanned

/**
 * Input filter of a number field: an edit is kept only when the resulting text is empty or a
 * number (a decimal one when decimal is true, else a whole one).
 */
class NumberFilter(private val decimal: Boolean) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()).toString()
        val regex = if (decimal) allowedFloatRegex else allowedIntRegex
        return if (result.isEmpty() || regex.matches(result)) null else ""
    }
}
