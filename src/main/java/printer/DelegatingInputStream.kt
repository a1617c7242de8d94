/*
 * Wraps another input stream and passes single-byte reads, available, mark, markSupported and
 * reset straight to it; array reads reach it one byte at a time through InputStream's default read
 * loop.
 */
package printer

import java.io.InputStream

class DelegatingInputStream(private val delegate: InputStream) : InputStream() {

    override fun available(): Int {
        return delegate.available()
    }

    override fun mark(readlimit: Int) {
        delegate.mark(readlimit)
    }

    override fun markSupported(): Boolean {
        return delegate.markSupported()
    }

    override fun read(): Int {
        return delegate.read()
    }

    override fun reset() {
        delegate.reset()
    }
}
