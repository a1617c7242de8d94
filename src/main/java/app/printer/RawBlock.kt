/*
 * Block of raw command bytes; bytes renders again on every read.
 */
package app.printer

@Suppress("UNCHECKED_CAST")
class RawBlock(supply: Renderer<ByteArray, RawBlock>,
               val outData: ByteArray) : Block<ByteArray>(supply as Renderer<ByteArray, Block<ByteArray>>, 1) {
    val bytes: ByteArray get() = render()
}
