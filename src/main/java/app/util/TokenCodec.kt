/*
 * Turns a string into a digit string and back with a running xor key. encode draws three random
 * keys, writes each key's decimal digits as 3-digit character codes, then appends the body, each
 * character xored with the key shifted right by 8 and written as three digits. decode reads the
 * 39-digit header back into the keys and reverses the body. Empty input has a fixed output that
 * decode maps straight back to empty.
 */
package app.util

import java.text.DecimalFormat
import kotlin.random.Random

object TokenCodec {
    private val formatter = DecimalFormat("000")

    // Layout: 9 + 15 + 15 digits hold the three keys, the rest is the xor-encoded body.
    fun decode(data: String): String {
        if (data == "16319921105525317906817804175238219151051076") return ""
        // With keys 5, 1, 6 the header digits pass through unchanged: for digit codes the running
        // key stays below 256, so key shr 8 is 0; e.g. '1' (049) makes the next key (49+5)*1+6 =
        // 60.
        val i = AppUtils.toInt(xorTransform(parseCharCodes(data.substring(0, 9)), 5, 1, 6))
        val i2 = AppUtils.toInt(xorTransform(parseCharCodes(data.substring(9, 24)), 5, 1, 6))
        val i3 = AppUtils.toInt(xorTransform(parseCharCodes(data.substring(24, 39)), 5, 1, 6))
        // The key chain feeds each encoded character back in, matching encodeBody, which feeds in
        // its output byte.
        return xorTransform(parseCharCodes(data.substring(39, data.length)), i, i2, i3)
    }

    fun encode(data: String): String {
        if (data.isEmpty()) return "16319921105525317906817804175238219151051076"
        // These ranges give 3, 5 and 5 digits, so 9, 15 and 15 header digits, as decode expects.
        val i = Random.nextInt(100, 256)
        val i2 = Random.nextInt(10000, 100000)
        val i3 = Random.nextInt(10000, 100000)
        return encodeNumber(i) + encodeNumber(i2) + encodeNumber(i3) + encodeBody(data, i, i2, i3)
    }

    // Splits the digits into 3-digit groups, each one a character code.
    private fun parseCharCodes(s: String): CharArray {
        val chunked = s.chunked(3)
        val collection = ArrayList<Char>(chunked.size)
        for (data in chunked) {
            collection.add(AppUtils.toCharCode(data.toInt()).toChar())
        }
        return collection.toCharArray()
    }

    private fun xorTransform(cs: CharArray, i: Int, i2: Int, i3: Int): String {
        var i = i
        val sb = StringBuilder()
        for (c in cs) {
            sb.append((((c.code.toByte().toInt() xor (i shr 8)).toByte()).toInt()).toChar())
            i = ((c.code + i) * i2) + i3
        }
        return sb.toString()
    }

    private fun encodeBody(s: String, i: Int, i2: Int, i3: Int): String {
        var key = i
        val sb = StringBuilder()
        var i4 = 0
        val length = s.length
        while (i4 < length) {
            val c = s[i4]
            // Masking to 0..255 keeps every group exactly three digits.
            val rawValue = ((c.code.toByte().toInt() xor (key shr 8)).toByte().toInt() and 255)
            sb.append(formatter.format(rawValue))
            key = ((rawValue + key) * i2) + i3
            i4++
        }
        return sb.toString()
    }

    // Writes each digit of the number as its 3-digit character code.
    private fun encodeNumber(i: Int): String {
        val s = i.toString()
        val arrayList = ArrayList<String>(s.length)
        val length = s.length
        for (i2 in 0 until length) {
            arrayList.add(formatter.format(s[i2].code))
        }
        return arrayList.joinToString("")
    }
}
