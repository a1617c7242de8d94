/*
 * Appends text blocks to one existing TextLine for chained calls, then hands control back to the
 * owning ReceiptBuilder.
 */
package app.printer

sealed class LineBuilder(
    private val line: TextLine,
    val builder: ReceiptBuilder,
) {
    private val index: Int = line.items.size

    fun text(value: String): LineBuilder {

        line.items.add(TextBlock(value))

        return this
    }

    /**
     * The index argument becomes the block's span, not a position; each call appends to the end of
     * items.
     */
    fun styledText(
        value: String,
        bold: Boolean = false,
        doubleWidth: Boolean = false,
        underline: Boolean = false,
        align: Align = Align.LEFT,
        index: Int = 1
    ): LineBuilder {
        line.items.add(
            TextBlock(
                value,
                TextStyle(bold, doubleWidth, underline),
                align,
                span = index
            )
        )
        return this
    }

    fun addCell(value: String) = text(value)

    /**
     * Alias of finish, returning to the receipt builder.
     */
    fun line(): ReceiptBuilder = finish()

    /** Ends the row and hands back the builder that owns its line. */
    fun finish(): ReceiptBuilder = builder
}
