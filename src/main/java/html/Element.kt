/*
 * Builds an HTML tree in memory and turns it into markup. Styling calls such as bold wrap the
 * element's inner content in a named element, while tag and attribute add child elements and
 * attributes. QR codes and barcodes are drawn to bitmaps by app.printer helpers, then embedded
 * through image as an img child holding a PNG data URI. toString walks the tree once through
 * appendTo.
 */
package html

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Base64
import app.printer.BarcodeType
import java.io.ByteArrayOutputStream
import kotlin.math.min

open class Element(val tagName: String, var inner: Node? = null) : Node {
    val attributes = mutableListOf<Attribute>()

    override fun toString(): String {
        return buildString {
            this@Element.appendTo(this)
        }
    }

    override fun bold() {
        this.simpleTag("bold")
    }

    /**
     * Children are written before inner, so wrapped styled content always comes after any added
     * tags.
     */
    private val children = mutableListOf<Node>()

    fun addChild(writer: Node) = apply {
        children.add(writer)
    }

    override fun qrCode(v: String, width: Int, height: Int) {
        // Sizes of zero or less fall back: width 0 becomes 400, then height 0 copies the width;
        // the square side is the smaller, e.g. 400x300 gives 300.
        val w = if (width <= 0) 400 else width
        val h = if (height <= 0) w else height
        val finalSize = min(w, h)
        image(app.printer.renderQrBitmap(v, finalSize, finalSize), finalSize, finalSize)
    }

    override fun doubleUnderline() {
        this.simpleTag("double")
    }

    override fun underline() {
        this.simpleTag("underline")
    }

    override fun barcode(v: String, type: BarcodeType, width: Int, height: Int) {
        val w = if (width <= 0) 400 else width
        val h = if (height <= 0) w else height
        // Only Code128 is told apart; every other type passes false to the renderer.
        image(app.printer.renderBitmap(v, type == BarcodeType.Code128, w, h), w, h)
    }

    fun addAttribute(writer: Attribute) = apply {
        attributes.add(writer)
    }

    /** Wraps this element's content in a [name] element, which the style sheet gives its look. */
    fun simpleTag(name: String) {
        inner = Element(name, inner)
    }

    /** Adds a child [name] element; [body] sets it up and returns its text. */
    fun tag(name: String, body: Element.() -> String): Element {
        val child = Element(name)
        // body runs with the child as receiver before its text is set, so attributes it adds land
        // on the child.
        child.inner = TextNode(child.body())
        addChild(child)
        return child
    }

    /** Adds the attribute [name] with the value [value] returns. */
    fun attribute(name: String, value: () -> String): Attribute {
        val attr = Attribute(name)
        attr.inner = TextNode(value())
        addAttribute(attr)
        return attr
    }

    override fun appendTo(sb: StringBuilder) {
        sb.apply {
            append('<')
            append(tagName)
            attributes.forEach {
                it.appendTo(sb)
            }
            append('>')
            children.forEach {
                it.appendTo(sb)
            }
            inner?.appendTo(sb)
            append("</")
            append(tagName)
            append('>')
        }
    }

    // Embeds the bitmap as a base64 PNG data URI, scaled to the target width when the sizes differ.
    override fun image(bitmap: Bitmap, width: Int, height: Int) {
        tag("img") {
            attribute("src") {
                ByteArrayOutputStream().apply {
                    // Rescales only when the pixel counts differ and the target exceeds 100
                    // pixels; e.g. a 200x200 bitmap asked for at 400x400 scales by 2.
                    if ((bitmap.width * bitmap.height) != (width * height) && (width * height) > 100) {
                        val matrix = Matrix()
                        // One ratio for both axes keeps the bitmap's aspect, so the output height
                        // does not follow the height argument.
                        val ratio = width.toFloat() / bitmap.width.toFloat()
                        matrix.postScale(ratio, ratio)
                        Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.width,
                            bitmap.height,
                            matrix,
                            true
                        ).compress(Bitmap.CompressFormat.PNG, 100, this)
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, this)
                    }
                }.toByteArray().let { "data:image/png;base64," + Base64.encodeToString(it, 0) }
            }
            ""
        }
    }
}
