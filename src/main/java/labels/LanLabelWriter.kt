package labels

import app.printer.TextLine
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import printer.BondHelper
import printer.LabelWriter

/**
 * Labels for a label printer on the local network: the rows as ESC/POS, then GS FF to feed the
 * label to where it is torn off.
 */
class LanLabelWriter(
    type: BondHelper.PrinterType,
    charset: Charset,
    lines: List<TextLine>,
) : LabelWriter(type, charset, lines) {

    override fun printTo(stream: OutputStream, inputStream: InputStream): Pair<Boolean, String> {
        val result = super.printTo(stream, inputStream)
        stream.write(byteArrayOf(0x1D, 0x0C))
        stream.flush()
        return result
    }
}
