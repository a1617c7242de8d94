/*
 * Barcode, QR or image block whose bytes come from its supplier; each read of bytes renders again.
 */
package app.printer

@Suppress("UNCHECKED_CAST")
class CodeBlock(val content: String,
                val type: Element,
                supply: Renderer<ByteArray, CodeBlock> = BuilderDefaults.bytesSupplier,
                span: Int = 1,
                val width: Int = -1,
                val height: Int = -1)  : Block<ByteArray>(supply as Renderer<ByteArray, Block<ByteArray>>, span) {
    val bytes: ByteArray get() = render()
}
