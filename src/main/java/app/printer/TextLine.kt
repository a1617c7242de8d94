/*
 * One printed row holding its blocks in insertion order, plus layout settings.
 */
package app.printer

class TextLine(
    val height: Int = 2,
    val wrapped: Boolean = false,
    val spacing: Int = -1
) {
    val items = mutableListOf<Block<*>>()

}
