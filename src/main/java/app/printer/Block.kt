/*
 * Content unit of a line; render passes the block itself to its supplier.
 */
package app.printer

sealed class Block<T>(private val supplier: Renderer<T, Block<T>>, val span: Int) {
    fun render(): T = supplier.render(this)
}
