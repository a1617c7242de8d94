/*
 * Collects popup items and turns them into a PhotoFragment. addTitle appends a GroupTitle only for
 * non-empty titles and returns a ThumbBuilder tied to this builder. build uses the 800x600 size
 * and enabled defaults.
 */
package app.report

import android.content.Context
import android.graphics.Point

class PopupBuilder(val context: Context, private val style: Int) {
    val items = mutableListOf<Box<*>>()
    private var fullScreen = false
    private var autoDismiss = true
    fun createWindow(enabled: Boolean = true, width: Int = 800, height: Int = 600) =
            PhotoFragment(items, autoDismiss, fullScreen, style, enabled, Point(width, height))

    fun addTitle(title: String, grid: Boolean = true) = apply {
        if (title.isNotEmpty()) {
            items.add(GroupTitle(title))
        }
    }.let { ThumbBuilder(this, style, grid) }

    fun setCancelable(c: Boolean) = apply {
        this.autoDismiss = c
    }

    fun build() = createWindow()
}
