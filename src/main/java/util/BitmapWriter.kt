package util

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.OutputStream

/**
 * Stitches strips of a rendered page, top to bottom, into one JPEG image written to out.
 */
class BitmapWriter(private val quality: Int, private val out: OutputStream) {

    private var target: Bitmap? = null
    private var canvas: Canvas? = null
    private var top = 0

    /** The size of the whole image; the strips appended must add up to its height. */
    fun start(width: Int, height: Int) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        target = bitmap
        canvas = Canvas(bitmap)
        top = 0
    }

    /** Draws the next strip below the previous one. */
    fun append(strip: Bitmap) {
        val canvas = canvas ?: throw IllegalStateException("start must be called first")
        canvas.drawBitmap(strip, 0f, top.toFloat(), null)
        top += strip.height
    }

    /** Writes the image as JPEG of the given quality and closes the stream. */
    fun finish() {
        val bitmap = target ?: throw IllegalStateException("start must be called first")
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            out.flush()
        } finally {
            out.close()
            bitmap.recycle()
            target = null
            canvas = null
        }
    }
}
