package app.report

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.FileOutputStream

/**
 * Glide target of the shared bill image (ShareConfirmFragment): loads the bitmap at its own size
 * (Glide would enlarge it to fill a fixed size), scales it down when it exceeds [maxSize], writes
 * it to [outFile] (JPEG) so it can be shared, then hands it to [onLoad]; a failed load runs
 * [onError]. The error placeholder Glide supplies is shown in [imageView].
 */
class BaseDelegate(
    private val imageView: ImageView,
    private val outFile: File,
    private val maxSize: Point,
    private val onLoad: (Bitmap) -> Unit,
    private val onError: Runnable
) : CustomTarget<Bitmap>(SIZE_ORIGINAL, SIZE_ORIGINAL) {

    override fun onResourceReady(image: Bitmap, transition: Transition<in Bitmap>?) {
        val scale = minOf(1f, maxSize.x.toFloat() / image.width, maxSize.y.toFloat() / image.height)
        val resource = if (scale < 1f) Bitmap.createScaledBitmap(image, (image.width * scale).toInt(), (image.height * scale).toInt(), true) else image
        outFile.parentFile?.mkdirs()
        FileOutputStream(outFile).use { resource.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        onLoad(resource)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        imageView.setImageDrawable(errorDrawable)
        onError.run()
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        imageView.setImageDrawable(placeholder)
    }
}
