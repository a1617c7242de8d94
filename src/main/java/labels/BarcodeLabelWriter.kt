/*
 * Builds a label job by writing every row into the inherited buffer. It then sends a five-byte
 * header and the buffer after it: 0x01, a mode byte chosen by plainMode, and the total length as
 * three big-endian bytes. Barcodes are drawn as bitmaps of at least 256 by 128.
 */
package labels

import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import kotlin.math.max
import printer.BondHelper
import printer.LabelWriter
import app.printer.BarcodeType
import app.printer.TextLine
import app.printer.renderBitmap

class BarcodeLabelWriter(
    type: BondHelper.PrinterType,
    charset: Charset,
    rows: List<TextLine>,
    private val plainMode: Boolean,
) : LabelWriter(type, charset, rows) {


    override fun writeBarcode(
        v: String,
        type: BarcodeType,
        width: Int,
        height: Int,
    ) {
        // Sizes are raised to the minimum, and the same values go to writeBitmap: width 200 and
        // height 300 become 256 by 300.
        val bitmap = renderBitmap(
            v = v,
            useCode128 = type == BarcodeType.Code128,
            width = max(width, 256),
            height = max(height, 128),
        )

        writeBitmap(bitmap, max(width, 256), max(height, 128))
    }

    override fun write(stream: OutputStream, inputStream: InputStream): Pair<Boolean, String> {
        // Reset first so a repeated write does not resend earlier rows.
        buffer.reset()
        rows.forEach { row ->
            encoder.append(text = row)
            writeLine(text = row)
        }


        val length = totalLength

        // 命令头：0x01、模式字节和三字节的数据长度
        val lengthHigh = (length shr 16).toByte()
        val lengthMid = (length shr 8).toByte()
        val lengthLow = length.toByte()
        val command = byteArrayOf(0x01, (if (plainMode) 0x50 else 0x52).toByte(), lengthHigh, lengthMid, lengthLow)

        stream.write(command)

        stream.write(buffer.toByteArray())

        // inputStream is not read; success is returned whenever the writes do not throw.
        return true to "打印成功"
    }
}
