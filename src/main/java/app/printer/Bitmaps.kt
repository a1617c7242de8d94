/*
 * Turns a string into a black-and-white ARGB bitmap through a QR, Code 128 or Code 39 encoder,
 * filling one int per pixel row by row and then copying the array into the bitmap.
 */
package app.printer

import android.graphics.Bitmap
import barcode.Code128Writer
import barcode.Code39Writer
import qrcode.QrCodeWriter

fun renderQrBitmap(v: String, targetWidth: Int, targetHeight: Int): Bitmap {
    val codeWriter = QrCodeWriter()
    // The matrix may not match the target size, so the array and bitmap take the matrix's own
    // dimensions.
    val bitmapMat = codeWriter.encode(v, targetWidth, targetHeight)
    val width = bitmapMat.width
    val height = bitmapMat.height

    val pixels = IntArray(width * height)

    for (y in 0 until height) {
        val offset = y * width
        for (x in 0 until width) {
            // Set modules become opaque black and clear ones opaque white.
            pixels[offset + x] = if (bitmapMat[x, y]) -0x1000000 else -0x1
        }
    }

    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    return bitmap
}


fun renderBitmap(v: String, useCode128: Boolean, width: Int, height: Int): Bitmap {
    val codeWriter = if (useCode128) Code128Writer() else Code39Writer()
    val bitmapMat = codeWriter.encode(v, width, height)
    // Here the requested width and height size the pixel array and the bitmap.
    val pixels = IntArray(width * height)

    for (y in 0 until height) {
        val offset = y * width
        for (x in 0 until width) {
            pixels[offset + x] = if (bitmapMat[x, y]) -0x1000000 else -0x1
        }
    }

    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    return bitmap
}
