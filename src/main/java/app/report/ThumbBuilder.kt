/*
 * Adds thumbnails to a PopupBuilder's items, each as an ImageResource with its own cache file.
 * build pads at most one empty placeholder: an expected count of 3 with 1 added yields 2.
 */
package app.report

class ThumbBuilder(
    private val builder: PopupBuilder,
    private val expectedCount: Int,
    private val autoFill: Boolean
) {
    private var count = 0

    fun <T : Any> addThumb(thumb: T): ThumbBuilder {
        builder.items.add(ImageResource(thumb, TempFiles.cacheFile(builder.context), autoFill))
        ++count
        return this
    }

    fun build(): PopupBuilder {
        if (count < expectedCount) {
            addThumb(TempFiles.getEmptyFile())
        }
        return builder
    }

}
