/*
 * Device-level operations that a printer writer issues: font styles, line breaks, codes and
 * bitmaps, each of which may fail with IOException.
 */
package app.printer

import android.graphics.Bitmap
import java.io.IOException

interface PrintCommands {
    @Throws(IOException::class)
    fun resetFont()
    @Throws(IOException::class)
    fun underlineOn()
    @Throws(IOException::class)
    fun boldOn()
    @Throws(IOException::class)
    fun newLine()

    @Throws(IOException::class)
    fun writeQrCode(text: String, size: Int, style: Int)
    /**
     * codeType chooses the barcode symbology for text.
     */
    @Throws(IOException::class)
    fun writeCodeText(text: String, codeType: BarcodeType, width: Int, height: Int)
    @Throws(IOException::class)
    fun doubleSizeOn()

    @Throws(IOException::class)
    fun writeBitmap(bitmap: Bitmap, x: Int, y: Int)
}
