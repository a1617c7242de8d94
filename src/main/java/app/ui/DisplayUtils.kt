package app.ui

import android.content.res.Resources

/** Screen measure helpers. */
object DisplayUtils {
    /** [dp] density-independent pixels in pixels of this screen, rounded. */
    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
