/*
 * Shared fallbacks: a style with all flags off, a renderer returning a TextBlock's content, and
 * one returning no bytes.
 */
package app.printer

object BuilderDefaults {
val defaultStyle = TextStyle(false, false, false)

val textExtractor = object: Renderer<String, TextBlock> {
    override fun render(type: TextBlock): String {
        return type.content
    }
}

val bytesSupplier = object: Renderer<ByteArray, CodeBlock> {
    override fun render(type: CodeBlock): ByteArray {
        return byteArrayOf()
    }
}
}
