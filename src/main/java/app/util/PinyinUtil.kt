package app.util

import android.content.Context
import android.icu.text.Transliterator

/** Pinyin of Chinese names, for the shorthand codes (速记码) of new records. */
class PinyinUtil(private val context: Context) {

    private val transliterator: Transliterator by lazy { Transliterator.getInstance("Han-Latin; Latin-ASCII") }

    /**
     * The upper-case first letter of each character's pinyin; letters and digits are kept as
     * they are, anything else is dropped. abbreviation("北京店1") = "BJD1".
     */
    fun abbreviation(name: String?): String {
        val builder = StringBuilder()
        for (c in name.orEmpty()) {
            if (c.code < 128) {
                if (c.isLetterOrDigit()) builder.append(c.uppercaseChar())
            } else {
                val latin = transliterator.transliterate(c.toString()).trim()
                latin.firstOrNull { it.isLetter() }?.let { builder.append(it.uppercaseChar()) }
            }
        }
        return builder.toString()
    }
}
