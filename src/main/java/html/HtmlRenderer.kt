/*
 * Builds a standalone HTML page from the receipt rows given at construction. render makes each row
 * its own one-row table and adds a head whose style element holds DEFAULT_STYLE plus the strings
 * passed to render, which are CSS rules, not rows. send writes that page as UTF-8. cell maps one
 * block to a td: text gets an alignment class and style calls, code blocks become a barcode, QR
 * code or image, and any other block gives an empty td.
 */
package html

import android.graphics.BitmapFactory
import app.printer.Align
import app.printer.CodeBlock
import app.printer.EmptyElement
import app.printer.QrCodeType
import app.printer.RawBlock
import app.printer.Renderer2
import app.printer.TextBlock
import app.printer.TextLine
import app.printer.TypeElement
import java.io.InputStream
import java.io.OutputStream

/**
 * Renders receipt rows as an HTML page: one full-width table per row, its cells sharing the
 * width by span, styled through the page's style sheet (the given [render] styles come after
 * the defaults, so they win). Raw printer commands have no HTML form and are left out.
 */
class HtmlRenderer(private val lines: List<TextLine>) : Renderer2 {

    /**
     * Nothing is read from input, and the result is always true with an empty message; a failed
     * write surfaces only as the stream's exception.
     */
    override fun send(output: OutputStream, input: InputStream): Pair<Boolean, String> {
        output.write(render().toString().toByteArray(Charsets.UTF_8))
        output.flush()
        return true to ""
    }

    override fun render(lines: List<String>): CharSequence {
        val body = Element("body")
        this.lines.forEach { row ->
            val cells = row.items.filter { it !is RawBlock }
            if (cells.isEmpty()) return@forEach
            // coerceAtLeast(1) keeps the percent division from dividing by zero when every span is
            // 0; each cell then gets 0%.
            val sumSpan = cells.sumOf { it.span }.coerceAtLeast(1)
            val tr = Element("tr")
            // Integer division rounds down: spans 1 and 2 give 100*1/3 = 33 and 100*2/3 = 66, so
            // 99% in all.
            cells.forEach { item -> tr.addChild(cell(item, 100 * item.span / sumSpan, row.wrapped)) }
            body.addChild(Element("table").addChild(tr))
        }
        val style = Element("style", TextNode((listOf(DEFAULT_STYLE) + lines).joinToString("\n")))
        val head = Element("head").addChild(Element("meta").apply {
            addAttribute(Attribute("charset").apply { inner = TextNode("utf-8") })
        }).addChild(style)
        return "<!DOCTYPE html>" + Element("html").addChild(head).addChild(body).toString()
    }

    private fun cell(item: app.printer.Block<*>, percent: Int, wrapped: Boolean): Element {
        val td = Element("td")
        td.addAttribute(Attribute("style").apply {
            // A wrapped row lets text break across lines; otherwise nowrap, together with
            // overflow:hidden on td in DEFAULT_STYLE, clips long text at the cell edge.
            inner = TextNode("width:$percent%;white-space:${if (wrapped) "normal" else "nowrap"}")
        })
        when (item) {
            is TextBlock -> {
                // The class is the align name in lowercase, so it must match a td rule in
                // DEFAULT_STYLE; for example Align.FILL gives class fill, which is aligned left.
                td.addAttribute(Attribute("class").apply { inner = TextNode(item.align.name.lowercase()) })
                // A fill cell repeats its text across the whole cell; the cell clips the rest.
                td.inner = TextNode(if (item.align == Align.FILL) item.content.repeat(FILL_REPEAT) else item.content)
                if (item.style.bold) td.bold()
                if (item.style.doubleWidth) td.doubleUnderline()
                if (item.style.underline) td.underline()
            }
            is CodeBlock -> {
                td.addAttribute(Attribute("class").apply { inner = TextNode("center") })
                when (val type = item.type) {
                    is TypeElement -> td.barcode(item.content, type.type, item.width, item.height)
                    QrCodeType -> td.qrCode(item.content, item.width, item.height)
                    EmptyElement -> {
                        val bytes = item.bytes
                        // decodeByteArray returns null for bytes it cannot decode; the cell then
                        // stays empty instead of failing the page.
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let {
                            td.image(it, item.width, item.height)
                        }
                    }
                }
            }
            else -> Unit
        }
        return td
    }

    companion object {
        /**
         * Number of copies a FILL cell writes; overflow:hidden shows only what fits in the cell.
         */
        private const val FILL_REPEAT = 200
        private const val DEFAULT_STYLE =
            "table{width:100%;border-collapse:collapse;table-layout:fixed}" +
                "td{padding:0;overflow:hidden;vertical-align:top}" +
                "td.left{text-align:left}td.center{text-align:center}td.right{text-align:right}" +
                "td.fill{text-align:left}" +
                "bold{font-weight:bold}double{font-size:2em}underline{text-decoration:underline}" +
                "img{max-width:100%}"
    }
}
