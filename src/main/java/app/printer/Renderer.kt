package app.printer

// printer render
interface Renderer<T, in R : Block<T>> {
    /**
     * Contravariant in R, so a renderer for a supertype accepts subtype blocks.
     */
    fun render(block: R): T
}
