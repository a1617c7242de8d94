/*
 * Collects receipt lines like the other ReceiptBuilder subclasses and builds an HtmlPrinter over
 * them. Each override calls the base method and narrows the return type, so chains stay typed.
 * build wraps an HtmlRenderer over the current lines unless a writer is given.
 */
package app.printer

import android.annotation.TargetApi
import android.os.Build
import html.HtmlPrinter
import html.HtmlRenderer

@TargetApi(Build.VERSION_CODES.KITKAT)
class HtmlTaskBuilder : ReceiptBuilder() {

    /**
     * When a writer is passed, this method does not hand it the lines.
     */
    override fun build(writer: Renderer2?): Printer {
        return HtmlPrinter(writer ?: HtmlRenderer(
                lines = this.lines
        ))
    }

    override fun barCode(value: String, type: BarcodeType, width: Int, height: Int)
            : HtmlTaskBuilder {
        super.barCode(value, type, width, height)
        return this
    }

    override fun addImage(supply: Renderer<ByteArray, CodeBlock>,
                          width: Int, height: Int)
            : HtmlTaskBuilder {
        super.addImage(supply, width, height)
        return this
    }

    override fun text(value: String): HtmlTaskBuilder {
        super.text(value)
        return this
    }


    override fun styledText(value: String, bold: Boolean,
                            doubleWidth: Boolean, underline: Boolean,
                            align: Align)
            :HtmlTaskBuilder{
        super.styledText(value, bold, doubleWidth, underline, align)
        return this
    }

    /**
     * Appends an empty line first, then returns a row builder over it for the caller to fill.
     */
    override fun newLine(flag: Boolean, size: Int): HtmlRowBuilder {
        val line = TextLine(0, flag, size)
        lines.add(line)
        return HtmlRowBuilder(line, this)
    }

    override fun qrCode(value: String, width: Int, height: Int)
            :HtmlTaskBuilder{
        super.qrCode(value, width, height)
        return this
    }
}
