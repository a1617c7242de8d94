package printer

import app.printer.BarcodeType
import app.printer.CodeBlock
import app.printer.QrCodeType
import app.printer.TextBlock
import app.printer.TextLine
import app.printer.TypeElement
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset

/**
 * Base of the label writers. A label is written whole into [buffer] before it is sent, in one of
 * two forms: ESC/POS rows ([writeLine] of a row, as a receipt) or label-printer text commands
 * ([beginLabel], [writeItem] per row at [currentY], [finish]). Barcodes of either form go
 * through [writeBarcode]. Sending calls [write], which by default calls [printTo], which by
 * default sends the rows as a receipt; a writer overrides the one it needs.
 */
abstract class LabelWriter(type: BondHelper.PrinterType, charset: Charset, rows: List<TextLine>) :
    EscPosWriter(type, charset, rows) {

    /** Fits each row to the paper before it is written; [encoder] and [writer] are the same. */
    inner class RowEncoder {
        fun append(text: TextLine) = printerType.prepareRow(text)
        fun add(line: TextLine) = append(line)
    }

    protected val encoder = RowEncoder()
    protected val writer get() = encoder

    /** Dot row where the next label command prints. */
    protected var currentY: Int = 0

    /** Bytes written for the label so far. */
    protected val totalLength: Int get() = buffer.size()

    /** An ESC/POS barcode unless a writer draws it its own way. */
    open fun writeBarcode(v: String, type: BarcodeType, width: Int, height: Int) {
        super.writeCodeText(v, type, width, height)
    }

    final override fun writeCodeText(text: String, codeType: BarcodeType, width: Int, height: Int) =
        writeBarcode(text, codeType, width, height)

    override fun send(stream: OutputStream, inputStream: InputStream): Pair<Boolean, String> =
        write(stream, inputStream)

    open fun write(stream: OutputStream, inputStream: InputStream): Pair<Boolean, String> =
        printTo(stream, inputStream)

    open fun printTo(stream: OutputStream, inputStream: InputStream): Pair<Boolean, String> =
        super.send(stream, inputStream)

    /** Writes one row as ESC/POS into the label. */
    protected fun writeLine(text: TextLine) = writeRow(text)

    /** Writes one label command line as it is. */
    protected fun writeLine(command: String) = writeBytes(command.toByteArray(charset), false)

    /** Clears the label image and starts writing at dot row [top]. */
    protected fun beginLabel(top: Int) {
        writeLine("CLS\r\n")
        currentY = top
    }

    /**
     * One row as label commands at [currentY]: text blocks side by side across the label
     * (by span), barcodes by [writeBarcode], QR codes by QRCODE.
     */
    protected fun writeItem(line: TextLine) {
        val sumSpan = line.items.sumOf { it.span }.coerceAtLeast(1)
        var x = LEFT
        line.items.forEach { item ->
            when (item) {
                is TextBlock -> writeLine(
                    "TEXT $x,$currentY,\"TSS24.BF2\",0,1,1,\"${item.content.replace("\"", "\\[\"]")}\"\r\n"
                )
                is CodeBlock -> when (val type = item.type) {
                    is TypeElement -> writeBarcode(item.content, type.type, item.width, item.height)
                    QrCodeType -> writeLine("QRCODE $x,$currentY,M,${if (item.width in 1..10) item.width else 6},A,0,\"${item.content.replace("\"", "\\[\"]")}\"\r\n")
                    else -> Unit
                }
                else -> Unit
            }
            x += (printerType.dots - LEFT) * item.span / sumSpan
        }
    }

    /** Prints the label once. */
    protected fun finish() = writeLine("PRINT 1\r\n")

    companion object {
        private const val LEFT = 40
    }
}
