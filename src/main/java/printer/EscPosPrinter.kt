/*
 * Turns the rows of a receipt into ESC/POS bytes and sends them one row at a time. For each row,
 * send calls printerType.prepareRow, clears buffer, lays the row out through writeRow and writes
 * the buffer to the stream. render instead gives the prepared rows to BillEntry. Layout works in
 * character cells. getColumnRects splits the line width into column ranges, and writeColumn pads
 * and aligns text inside them. position tracks the current cell, so the next column knows how much
 * padding it needs.
 */
package printer

import android.graphics.BitmapFactory
import android.graphics.Rect
import app.printer.Align
import app.printer.Block
import app.printer.CodeBlock
import app.printer.EmptyElement
import app.printer.QrCodeType
import app.printer.RawBlock
import app.printer.TextBlock
import app.printer.TextLine
import app.printer.TypeElement
import html.BillEntry
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset

abstract class EscPosPrinter(printerType: BondHelper.PrinterType, charset: Charset, rows: List<TextLine>): PrinterBase(printerType, charset, rows) {
    /**
     * Collects the bytes of the row being laid out; send clears it before each row and copies it
     * out after.
     */
    protected val buffer = ByteArrayOutputStream()
    /**
     * Current cell on the printed line; writeColumn pads from here to a column's left edge, and
     * advancePosition wraps it back below printerType.lineWidth.
     */
    var position: Int = 0

    protected open fun writeRow(row: TextLine) {
        if (row.wrapped) {
            wrapRow(row)
        } else {
            writeFixedRow(row)
        }
        // writeCell turns styles on for each cell but never off, so the font is reset once after
        // the whole row if any text cell used bold, double width or underline.
        if (row.items.any { item -> item is TextBlock && (item.style.bold || item.style.doubleWidth || item.style.underline) }) {
            // 恢复默认字体设置
            resetFont()
        }
    }

    /**
     * 为满足字符宽度,拆分计算行数.
     *
     * @return 多行的行数
     */
    protected open fun wrapRow(row: TextLine): Int {
        val rects = getColumnRects(row)
        // Number of passes is the largest countLines result over the text columns, e.g. columns 4
        // and 10 cells wide holding six and three cells of text give max(2, 1) = 2. With no text
        // columns it stays 0 and only the final newLine is written.
        val wrapSize = if (row.wrapped) {
            row.items.withIndex().fold(0) { maxValue, (i, column) ->
                if (column is TextBlock) {
                    maxOf(maxValue, countLines(column, rects[i].width()))
                } else {
                    maxValue
                }
            }
        } else {
            0
        }

        // start[i] is the index of the next unprinted character of column i, or -1 once a non-text
        // column has been written and must be skipped in later passes.
        var start = IntArray(row.items.size)
        repeat(wrapSize) {
            row.items.withIndex().forEach { (i, item) ->
                if (start[i] < 0) {
                    return@forEach
                }
                val rect = rects[i]
                if (item is TextBlock) {
                    val maxWidth = rect.width()
                    // 开始位置
                    val pos = start[i]
                    var end = pos
                    var width = 0
                    val text = item.text
                    // Takes characters greedily while they fit, the same rule countLines uses, so
                    // the number of chunks matches wrapSize; e.g. width 4 and "ab中cd" give "ab中"
                    // (1+1+2 cells) and then "cd".
                    while (end < text.length && (width + text[end].charWidth()) <= maxWidth) {
                        width += text[end].charWidth()
                        end++
                    }
                    // A column whose text is used up gets a one-space FILL cell instead, so its
                    // range is still padded and later columns stay aligned.
                    if (width > 0) {
                        writeCell(TextBlock(text.substring(pos, end), item.style, item.align, span = item.span), rect, row.height)
                        // 记录该文本的起始位置
                        start[i] = end
                    } else {
                        // 该列已经没有要显示的文字,用空格填充占位.
                        writeCell(TextBlock(" ", item.style, Align.FILL, span = item.span), rect, row.height)
                    }
                } else if (item is CodeBlock) {
                    // Barcodes and images are written only in the first pass.
                    writeCell(item, rect, row.height)
                    // 不再绘制该条码
                    start[i] = -1
                } else if (item is RawBlock) {
                    // Raw command bytes go out without moving position, so they don't shift the
                    // layout.
                    writeBytes(item.bytes, false)
                    // 不再发送该命令
                    start[i] = -1
                }
            }
        }
        // Only one newLine follows all passes. Each pass continues from position, which
        // advancePosition wraps back to the line start once a pass fills the line width.
        newLine()
        return wrapSize
    }

    // 可见 ASCII 字符占一格,其余字符占两格.
    private fun Char.charWidth(): Int {
        // Characters from space to tilde count one cell; all others, control characters and
        // non-ASCII text alike, count two.
        return if (this in ' '..0x7e.toChar()) {
            1
        } else {
            2
        }
    }

    /**
     * 计算文本按列宽换行后的行数.
     */
    protected fun countLines(column: TextBlock, blockWidth: Int): Int {
        // Starts at 1, so empty text still takes one line. With width 4 and "ab中cd" the sums run
        // 1, 2, 4; "c" would make 5, so a second line starts, and the result is 2.
        var lines = 1
        var sumWidth = 0
        column.text.forEach {
            if (sumWidth + it.charWidth() > blockWidth) {
                sumWidth = 0
                lines++
            }
            sumWidth += it.charWidth()
        }
        return lines
    }

    protected open fun writeFixedRow(row: TextLine) {
        val rects = getColumnRects(row)
        row.items.forEachIndexed { index, item ->
            writeCell(item, rects[index], row.height)
        }
        newLine()
    }

    protected fun getColumnRects(row: TextLine): List<Rect> {
        // row.spacing is used as an index into rows: when it is non-negative and that row has at
        // least as many items, its column ranges are reused, so this row lines up with it.
        if (row.spacing >= 0 && rows[row.spacing].items.size >= row.items.size) {
            return getColumnRects(rows[row.spacing])
        }
        val rects = mutableListOf<Rect>()
        // 有效内容宽
        val validWidth = printerType.lineWidth
        val columns = row.items.size
        // row.height is used as the gap in cells between neighbouring columns.
        val spacing = row.height
        // 可分配的总宽度
        val totalWidth = validWidth - (columns - 1) * spacing
        val sumSpan = row.items.sumOf { it.span }
        // Cells per span unit; e.g. lineWidth 32, spans 1, 2, 1 and a gap of 1 give totalWidth 30,
        // sumSpan 4 and unitWidth 7.5.
        val unitWidth = totalWidth.toDouble() / sumSpan
        var left = 0
        // Columns are split in proportion to span when a span unit gets more than two cells. In
        // the example the ranges are 0..7, 8..23 and 24..32, and the last column always ends at
        // the line width.
        if (unitWidth > 2) {
            row.items.forEachIndexed { index, column ->
                val rect = Rect()
                rect.left = left
                var width = if (index == columns - 1) {
                    validWidth
                } else {
                    (left + unitWidth * column.span).toInt()
                }
                rect.right = width
                left = width + spacing
                rects.add(rect)
            }
        } else {
            // Otherwise a text column takes its natural text width and any other block takes
            // unitWidth truncated, times span. The last column takes what remains of the line.
            row.items.forEachIndexed { index, column ->
                val rect = Rect()
                rect.left = left
                var width = if (column is TextBlock) {
                    column.text.sumOf { it.charWidth() }
                } else {
                    unitWidth.toInt()
                }
                width *= column.span
                if (index == columns - 1) {
                    width = validWidth - left
                }
                rect.right = left + width
                left += width + spacing
                // A start past the line width is wrapped back, so the next column lands on a
                // following printed line.
                if (left > validWidth) {
                    left -= validWidth
                }
                rects.add(rect)
            }
        }
        return rects
    }

    /**
     * 按列的对齐方式将文本写入该列所在区域.
     */
    protected fun writeColumn(column: TextBlock, rect: Rect, vSpace: Int) {
        val text = column.text
        val textWidth = text.toCharArray().sumOf { it.charWidth() }
        val start = rect.left
        // Pads up to the column's left edge. If the cursor is already at or past that edge in
        // mid-line, two spaces separate this text from the previous one.
        if (position < start) {
            writeRepeatedChar(' ', start - position)
        } else if (position >= start && position > 0) {
            writeRepeatedChar(' ', 2)
        }
        // Cells left from the cursor to the right edge, measured after the padding above.
        val width = rect.right - position
        when (column.align) {
            Align.LEFT -> {
                // writeBytes advances position by the encoded byte count, while textWidth counts
                // charWidth cells; the two agree when each non-ASCII character encodes to two
                // bytes.
                writeBytes(text.toByteArray(charset))
                // Text may take vSpace extra cells (the column gap) before it counts as too wide;
                // text that overflows ends the line instead of being padded.
                if (textWidth >= width + vSpace) {
                    // 如果超出限宽,直接换行,不留空格
                    newLine()
                } else {
                    writeRepeatedChar(' ', width - textWidth)
                }
            }
            Align.CENTER -> {
                if (textWidth < width + vSpace) {
                    // An odd leftover cell is not padded; e.g. width 10 and text width 3 give 3
                    // spaces on each side, ending one cell short of the edge, which the next
                    // column's padding covers.
                    val space = (width - textWidth) / 2
                    writeRepeatedChar(' ', space)
                    writeBytes(text.toByteArray(charset))
                    writeRepeatedChar(' ', space)
                } else {
                    writeBytes(text.toByteArray(charset))
                    newLine()
                }
            }
            Align.RIGHT -> {
                if (textWidth < width + vSpace) {
                    writeRepeatedChar(' ', width - textWidth)
                    writeBytes(text.toByteArray(charset))
                } else {
                    writeBytes(text.toByteArray(charset))
                    newLine()
                }
            }
            Align.FILL -> {
                // Repeats the text's characters from the cursor until the right edge is reached,
                // e.g. a one-space text fills the rest of the range with spaces; a two-cell
                // character can end one cell past the edge.
                var i = position
                var j = 0
                while (i < rect.right) {
                    i += text[j % text.length].charWidth()
                    writeRepeatedChar(text[j % text.length], 1)
                    j++
                }
            }
        }
    }

    protected fun writeCell(column: Block<*>, rect: Rect, vSpace: Int) {
        when (column) {
            is TextBlock -> {
                // Style commands are only turned on here; writeRow resets the font after the row.
                if (column.style.bold) {
                    // 加粗
                    boldOn()
                }
                if (column.style.doubleWidth) {
                    // 双倍高宽
                    doubleSizeOn()
                }
                if (column.style.underline) {
                    // 下划线
                    underlineOn()
                }
                writeColumn(column, rect, vSpace)
            }
            is CodeBlock -> {
                when (val type = column.type) {
                    is TypeElement -> writeCodeText(column.content, type.type, column.width, column.height)
                    QrCodeType -> writeQrCode(column.content, column.width, column.height)
                    EmptyElement -> {
                        // EmptyElement marks an image cell: column.bytes is decoded as an encoded
                        // bitmap and printed at the cell's width and height.
                        val image = column.bytes
                        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
                        writeBitmap(bitmap, column.width, column.height)
                    }
                    else -> error("not support yet")
                }
            }
            is RawBlock -> {
                // Raw bytes are sent unchanged and do not advance position.
                writeBytes(column.bytes, false)
            }
        }
    }

    protected fun writeChar(char: Char, moveCursor: Boolean) {
        // ByteArrayOutputStream.write(Int) keeps only the low eight bits of the char code, so this
        // suits single-byte characters.
        buffer.write(char.toInt())
        if (moveCursor) {
            advancePosition(char.charWidth())
        }
    }

    protected fun advancePosition(num: Int) {
        position += num
        // Wraps the cursor to the next line start, e.g. lineWidth 32, position 30 plus 4 gives 34
        // and then 2.
        if (position >= printerType.lineWidth) {
            position %= printerType.lineWidth
        }
    }

    protected fun writeBytes(value: ByteArray, moveCursor: Boolean = true) {
        buffer.write(value)
        if (moveCursor) {
            advancePosition(value.size)
        }
    }

    protected fun writeRepeatedChar(char: Char, times: Int) {
        repeat(times) {
            writeChar(char, true)
        }
    }

    override fun render(styles: List<String>): CharSequence {
        // Rows are prepared the same way as in send before BillEntry renders them with the given
        // styles.
        rows.forEach {
            printerType.prepareRow(it)
        }
        return BillEntry(rows).render(styles)
    }

    var extraLines = 0

    override fun send(stream: OutputStream, inputStream: InputStream): Pair<Boolean, String> {
        rows.forEach {
            printerType.prepareRow(it)
            // Each row is built and written on its own, so a trailing RawBlock can read the
            // printer's reply before the next row goes out.
            buffer.reset()
            writeRow(it)
            stream.write(buffer.toByteArray())
            val command = it.items.lastOrNull()
            if (command is RawBlock) {
                if (command.outData.isNotEmpty()) {
                    // Reads up to outData.size reply bytes into the command's own array, after the
                    // command bytes have been written.
                    inputStream.read(command.outData)
                }
            }
        }
        // The result is always success with an empty message; exceptions from the streams
        // propagate instead.
        return true to ""
    }

    /**
     * Size of the bytes built for the most recent row, since send resets buffer for each row.
     */
    val bufferSize: Int
        get() = buffer.size()

}
