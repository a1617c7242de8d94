/*
 * Turns a list of text rows into one label command stream: printTo clears the shared buffer, opens
 * a label, writes each row while moving the vertical cursor down, then sends the finished bytes to
 * the stream.
 */
package print

import android.util.Log
import app.printer.BarcodeType
import app.printer.TextLine
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import printer.BondHelper
import printer.LabelWriter

class BarcodeLabelWriter(
    type: BondHelper.PrinterType,
    charset: Charset,
    rows: MutableList<TextLine>
) : LabelWriter(type, charset, rows) {

    override fun writeBarcode(v: String, type: BarcodeType, i: Int, width: Int) {
        // A negative width selects 96, and the result fills the height slot of the BARCODE
        // command, drawn at x 40 on the current row.
        val height = if (width < 0) 96 else width
        writeLine("BARCODE 40,$currentY,\"${type}\",${height},1,0,2,4,\"$v\"\r\n")
    }

    override fun printTo(stream: OutputStream, inputStream: InputStream): Pair<Boolean, String> {
        buffer.reset()
        beginLabel(30)
        for (line in rows) {
            writer.add(line)
            writeItem(line)
            // Each row moves the cursor down eight units per unit of row height, so a row of
            // height 3 moves it by 24.
            currentY += line.height * 8
        }
        finish()
        val array = buffer.toByteArray()
        Log.e("print content", String(array, charset))
        stream.write(array)
        return true to "打印成功"
    }
}
