package tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import app.order.createSearchCallback
import flow.FlowWarp
import kotlinx.coroutines.Dispatchers
import loader.DataCallback
import java.io.File
import java.io.FileOutputStream

/**
 * Helpers of the goods maintenance screen (GoodsAddActivity): a query callback that hands the
 * rows on, and the thumbnail made of a goods photo before it is uploaded.
 */
object CommonHelper {

    /**
     * A DataCallback passing the rows and column names to onRows; an empty result or an error is
     * shown as a toast (as app.order.createSearchCallback does).
     */
    @JvmStatic
    fun <R> createSqlHandler(context: Context, onRows: (List<Map<String, String>>, Array<String>) -> R): DataCallback =
        context.createSearchCallback({ rows, columns -> onRows(rows, columns) })

    /**
     * Writes src scaled down to fit size (width x height, aspect kept, never enlarged) to dst as a
     * JPEG, off the main thread; emits dst.
     */
    @JvmStatic
    fun compressImage(src: File, dst: File, size: Point): FlowWarp<File> =
        FlowWarp.just(src).map { file ->
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            var sample = 1
            while (bounds.outWidth / (sample * 2) >= size.x && bounds.outHeight / (sample * 2) >= size.y) sample *= 2
            val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw IllegalStateException("无法读取图片:" + file.path)
            val scale = minOf(1f, size.x.toFloat() / bitmap.width, size.y.toFloat() / bitmap.height)
            val scaled = if (scale < 1f)
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
            else bitmap
            FileOutputStream(dst).use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            dst
        }.subscribeOn(Dispatchers.IO)
}
