/*
 * Collects receipt content as an ordered list of lines and leaves building the Printer and row
 * builders to its subclasses. Each single-item method wraps one block in a fresh TextLine, appends
 * it and returns this, so calls chain in print order.
 */
package app.printer

sealed class ReceiptBuilder {

    /**
     * Grows with every builder call; getSize reports its count.
     */
    val lines = mutableListOf<TextLine>()

    fun getSize():Int = lines.size

    abstract fun build(writer: Renderer2? = null): Printer

    /**
     * Width and height of -1 are the defaults when no size is given and are stored unchanged in
     * the CodeBlock.
     */
    open fun barCode(
        value: String,
        type: BarcodeType = BarcodeType.Code93,
        width: Int = -1,
        height: Int = -1,
    ): ReceiptBuilder {
        val line = TextLine()

        line.items.add(
            CodeBlock(
                content = value,
                type = TypeElement(type),
                width = width,
                height = height,
            )
        )

        lines.add(line)
        return this
    }

    open fun addImage(
        supply: Renderer<ByteArray, CodeBlock>,
        width: Int,
        height: Int,
    ): ReceiptBuilder {

        val line = TextLine()

        // Image blocks carry empty content and EmptyElement; the bytes come from supply, e.g.
        // BuilderDefaults.bytesSupplier returns an empty array.
        line.items.add(
            CodeBlock(
                content = "",
                type = EmptyElement,
                supply = supply,
                width = width,
                height = height,
            )
        )

        lines.add(line)
        return this
    }

    open fun text(value: String): ReceiptBuilder {

        val line = TextLine()

        line.items.add(TextBlock(value))

        lines.add(line)
        return this
    }

    open fun styledText(
        value: String,
        bold: Boolean = false,
        doubleWidth: Boolean = false,
        underline: Boolean = false,
        align: Align = Align.LEFT
    ): ReceiptBuilder {

        // Style flags default to off and alignment to LEFT, matching BuilderDefaults.defaultStyle.
        val line = TextLine()

        line.items.add(
            TextBlock(
                value,
                TextStyle(
                    bold,
                    doubleWidth,
                    underline
                ),
                align
            )
        )

        lines.add(line)
        return this
    }

    open fun qrCode(
        value: String,
        width: Int = -1,
        height: Int = -1,
    ): ReceiptBuilder {

        val line = TextLine()

        line.items.add(
            CodeBlock(
                content = value,
                type = QrCodeType,
                width = width,
                height = height,
            )
        )

        lines.add(line)
        return this
    }

    /** A new row; index is the line whose columns it lines up with (-1 none). */
    fun line(wrapped: Boolean = false, index: Int = -1): LineBuilder = newLine(wrapped, index)

    /**
     * line() passes its index argument into the height position here.
     */
    abstract fun newLine(
        wrapped: Boolean = false,
        height: Int = -1,
    ): LineBuilder

}
