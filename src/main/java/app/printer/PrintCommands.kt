package app.printer

import android.graphics.Bitmap
import java.io.IOException

/**
 * Every operation may throw IOException, so each call must handle transport failure, including
 * close and flush.
 */
interface PrintCommands {
    @Throws(IOException::class)
    fun init()
    @Throws(IOException::class)
    fun reset2()
    @Throws(IOException::class)
    fun close()
    @Throws(IOException::class)
    fun flush()

    @Throws(IOException::class)
    fun writeText(text: String, size: Int, style: Int)
    @Throws(IOException::class)
    fun writeCodeText(text: String, codeType: BarcodeType, width: Int, height: Int)
    @Throws(IOException::class)
    fun cut()

    @Throws(IOException::class)
    fun writeBitmap(bitmap: Bitmap, x: Int, y: Int)
}
