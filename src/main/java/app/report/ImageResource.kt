/*
 * Data class pairing a thumbnail value with its file, an editable flag (default true) and an
 * optional size; the thumbnail is also passed to Box.
 */
package app.report

import android.graphics.Point
import java.io.File

data class ImageResource<T : Any>(
    val thumb: T,
    val file: File,
    val editAble: Boolean = true,
    val size: Point? = null
) : Box<T>(thumb)
