package barcode

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix

/**
 * A one-dimensional barcode writer of one symbology, drawn by zxing into a matrix of at least
 * width x height modules.
 */
abstract class LinearCodeWriter(private val format: BarcodeFormat) {
    fun encode(contents: String, width: Int, height: Int): BitMatrix =
        MultiFormatWriter().encode(contents, format, width, height)
}
