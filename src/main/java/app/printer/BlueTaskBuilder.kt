/*
 * Collects receipt lines and builds a printer for them through BondHelper. Each add method appends
 * one or more TextLine entries to the inherited lines list and returns the builder, so calls
 * chain. build runs last: unless a writer is given, it hands that list, with the font type and
 * charset, to a PrinterConfig.
 */
package app.printer

import printer.BondHelper
import printer.PrinterConfig
import java.nio.charset.Charset

open class BlueTaskBuilder(private var address: String) : ReceiptBuilder() {
    var printer: Printer? = null
        private set
    var fontType = BondHelper.PrinterType.Type58
    var charset: Charset = Charset.forName("GBK")
    var lineSpacing: Int = 1 // copies

    override fun build(writer: Renderer2?): Printer {
        // Returns printer when it is set; otherwise each call makes a new one, taking its copy
        // count from lineSpacing.
        return printer ?: BondHelper.create().apply {
            copies = lineSpacing
            address = this@BlueTaskBuilder.address
            printerWriter = writer ?: PrinterConfig(
                type = this@BlueTaskBuilder.fontType, charset = this@BlueTaskBuilder.charset, lines = this@BlueTaskBuilder.lines
            )
        }
    }

    fun withFontType(type: BondHelper.PrinterType): BlueTaskBuilder {
        this.apply {
            fontType = type
        }
        return this
    }

    /**
     * These overrides only narrow the return type, so chained calls keep this builder's methods.
     */
    override fun barCode(value: String, type: BarcodeType, width: Int, height: Int): BlueTaskBuilder {
        super.barCode(value, type, width, height)
        return this
    }

    override fun qrCode(value: String, width: Int, height: Int): BlueTaskBuilder {
        super.qrCode(value, width, height)
        return this
    }

    override fun addImage(supply: Renderer<ByteArray, CodeBlock>, width: Int, height: Int): BlueTaskBuilder {
        super.addImage(supply, width, height)
        return this
    }

    override fun text(value: String): BlueTaskBuilder {
        super.text(value)
        return this
    }

    override fun styledText(
        value: String, bold: Boolean, doubleWidth: Boolean, underline: Boolean, align: Align
    ): BlueTaskBuilder {
        super.styledText(value, bold, doubleWidth, underline, align)
        return this
    }

    /**
     * This form leaves finish() to the caller, while the lambda form below calls it after func.
     */
    override fun newLine(flag: Boolean, size: Int): BlueRowBuilder {
        val line = TextLine(0, flag, size)
        lines.add(line)
        return BlueRowBuilder(line, this)
    }

    /**
     * Adds one line holding a single raw block rendered by supply; outData defaults to an empty
     * array.
     */
    fun command(
        supply: Renderer<ByteArray, RawBlock>, outData: ByteArray = ByteArray(0)
    ): BlueTaskBuilder {
        val line = TextLine()
        line.items.add(RawBlock(supply, outData))
        lines.add(line)
        return this
    }

    fun newLine(flag: Boolean = false, size: Int = -1, func: (BlueRowBuilder.() -> Unit)): BlueTaskBuilder {
        val line = TextLine(0, flag, size)
        lines.add(line)
        val rowBuilder = BlueRowBuilder(line, this)
        rowBuilder.func()
        rowBuilder.finish()
        return this
    }

    /**
     * Each call adds a whole new line rather than a character within the current one.
     */
    fun addChar(c: Char): BlueTaskBuilder {
        val line = TextLine()
        line.items.add(TextBlock(c.toString(), align = Align.FILL))
        lines.add(line)
        return this
    }

    /**
     * Adds count such lines, so 3 gives three lines; a zero or negative count adds none.
     */
    fun addSpaces(count: Int): BlueTaskBuilder {
        for (i in 0 until count) {
            addChar(' ')
        }
        return this
    }

    // The forms the report printer writes these by.
    fun addText(value: String, bold: Boolean, doubleWidth: Boolean, underline: Boolean, align: Align) =
        styledText(value, bold, doubleWidth, underline, align)

    fun addLine(value: String) = text(value)

    /** A line filled with c. */
    fun addDivider(c: Char) = addChar(c)

    /** count blank lines. */
    fun feed(count: Int) = addSpaces(count)

    /**
     * cloud hands args to the connector's command and returns what that gives.
     */
    companion object {
        /** The builder of a cloud printer: the request's fields, then the receipt. */
        fun cloud(connector: PrinterConnector, args: Renderer<ByteArray, RawBlock>): BlueTaskBuilder =
            connector.command(args)
    }
}
