package app.report

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.FileOutputStream

/**
 * Glide target of the shared bill image (ShareConfirmFragment): loads the bitmap within [maxSize],
 * writes it to [outFile] (JPEG) so it can be shared, then hands it to [onLoad]; a failed load runs
 * [onError]. The error placeholder Glide supplies is shown in [imageView].
 */
class BaseDelegate(
    private val imageView: ImageView,
    private val outFile: File,
    maxSize: Point,
    private val onLoad: (Bitmap) -> Unit,
    private val onError: Runnable
) : CustomTarget<Bitmap>(maxSize.x, maxSize.y) {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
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
