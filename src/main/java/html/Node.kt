/*
 * Contract for tree nodes: formatting and image operations, plus appendTo, which writes markup
 * into a shared builder.
 */
package html

import android.graphics.Bitmap
import app.printer.BarcodeType

interface Node {
    fun bold()
    fun qrCode(v: String, width: Int, height: Int)
    fun doubleUnderline()
    fun underline()
    fun barcode(v: String, type: BarcodeType, width: Int, height: Int)

    fun appendTo(sb: StringBuilder)

    fun image(bitmap: Bitmap, width: Int, height: Int)
}
