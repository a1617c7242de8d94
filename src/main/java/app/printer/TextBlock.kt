/*
 * One text cell with style and alignment; text returns content directly, while render goes through
 * the supplier.
 */
package app.printer

@Suppress("UNCHECKED_CAST")
class TextBlock(val content: String,
                val style: TextStyle = BuilderDefaults.defaultStyle,
                val align: Align = Align.LEFT,
                supply: Renderer<String, TextBlock> = BuilderDefaults.textExtractor,
                span: Int = 1) : Block<String>(supply as Renderer<String, Block<String>>, span) {
    val text: String get() = content
}
