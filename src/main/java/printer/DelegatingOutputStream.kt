/*
 * Passes each single byte to the wrapped stream; array writes reach it one byte at a time through
 * OutputStream's default loop.
 */
package printer

import java.io.OutputStream

class DelegatingOutputStream(private val delegate: OutputStream) : OutputStream() {

    override fun write(b: Int) {
        delegate.write(b)
    }
}
