package html

import android.graphics.Bitmap
import app.printer.BarcodeType

/**
 * Plain text inside an element or an attribute value, written with &, <, > and " escaped.
 * Text takes no styling or pictures of its own: those go on the element around it.
 */
class TextNode(val text: String) : Node {
    override fun appendTo(sb: StringBuilder) {
        text.forEach {
            when (it) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                else -> sb.append(it)
            }
        }
    }

    override fun toString(): String = text

    private fun notOnText(): Nothing = throw UnsupportedOperationException("style the element around the text")

    override fun bold() = notOnText()
    override fun qrCode(v: String, width: Int, height: Int) = notOnText()
    override fun doubleUnderline() = notOnText()
    override fun underline() = notOnText()
    override fun barcode(v: String, type: BarcodeType, width: Int, height: Int) = notOnText()
    override fun image(bitmap: Bitmap, width: Int, height: Int) = notOnText()
}
