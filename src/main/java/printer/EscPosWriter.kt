package printer

import android.graphics.Bitmap
import android.graphics.Color
import app.printer.BarcodeType
import app.printer.TextLine
import java.nio.charset.Charset

/**
 * Writes receipt rows as ESC/POS commands for thermal receipt printers.
 */
open class EscPosWriter(type: BondHelper.PrinterType, charset: Charset, lines: List<TextLine>) :
    EscPosPrinter(type, charset, lines) {

    private fun command(vararg bytes: Int) {
        writeBytes(ByteArray(bytes.size) { bytes[it].toByte() }, false)
    }

    /** ESC ! 0: normal font, no bold, double size or underline. */
    override fun resetFont() = command(0x1B, 0x21, 0x00)

    /** ESC - 1: underline on. */
    override fun underlineOn() = command(0x1B, 0x2D, 0x01)

    /** ESC E 1: bold on. */
    override fun boldOn() = command(0x1B, 0x45, 0x01)

    /** GS ! 0x11: double width and double height. */
    override fun doubleSizeOn() = command(0x1D, 0x21, 0x11)

    /** LF: prints the line and starts the next at the left margin. */
    override fun newLine() {
        command(0x0A)
        position = 0
    }

    /**
     * A QR code by GS ( k: model 2, module size from [size] (dots across, about 30 modules to a
     * code; 6 when not given), error correction M, then store and print.
     */
    override fun writeQrCode(text: String, size: Int, style: Int) {
        val module = if (size <= 0) 6 else (minOf(size, printerType.dots) / 30).coerceIn(1, 16)
        val data = text.toByteArray(charset)
        val len = data.size + 3
        command(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00)
        command(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, module)
        command(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31)
        command(0x1D, 0x28, 0x6B, len and 0xFF, (len shr 8) and 0xFF, 0x31, 0x50, 0x30)
        writeBytes(data, false)
        command(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)
    }

    /**
     * A barcode by GS k: module width (2 unless 2..6 is given), height in dots (80 when not
     * given), its text printed below.
     */
    override fun writeCodeText(text: String, codeType: BarcodeType, width: Int, height: Int) {
        val data = (if (codeType == BarcodeType.Code128) "{B$text" else text).toByteArray(charset)
        command(0x1D, 0x77, if (width in 2..6) width else 2)
        command(0x1D, 0x68, if (height <= 0) 80 else height.coerceAtMost(255))
        command(0x1D, 0x48, 0x02)
        command(0x1D, 0x6B, codeType.escPosCode, data.size)
        writeBytes(data, false)
    }

    /**
     * A raster image by GS v 0, [width] dots wide (the bitmap's own width when not given, at most
     * the paper's) and [height] high (kept in proportion when not given); dark pixels print.
     */
    override fun writeBitmap(bitmap: Bitmap, x: Int, y: Int) {
        val width = (if (x > 0) x else bitmap.width).coerceAtMost(printerType.dots)
        val height = if (y > 0) y else maxOf(1, bitmap.height * width / bitmap.width)
        val image = if (width == bitmap.width && height == bitmap.height) bitmap
        else Bitmap.createScaledBitmap(bitmap, width, height, true)
        val rowBytes = (width + 7) / 8
        command(0x1D, 0x76, 0x30, 0x00, rowBytes and 0xFF, rowBytes shr 8, height and 0xFF, height shr 8)
        val pixels = IntArray(width)
        val row = ByteArray(rowBytes)
        for (j in 0 until height) {
            image.getPixels(pixels, 0, width, 0, j, width, 1)
            row.fill(0)
            for (i in 0 until width) {
                val p = pixels[i]
                val luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
                if (Color.alpha(p) > 127 && luminance < 128) {
                    row[i / 8] = (row[i / 8].toInt() or (0x80 shr (i % 8))).toByte()
                }
            }
            writeBytes(row, false)
        }
    }
}
