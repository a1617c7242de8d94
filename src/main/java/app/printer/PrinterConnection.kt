/*
 * Base for printer links that send a renderer's output over a stream pair. print connects, then
 * sends the page copies times, reconnecting and retrying once whenever a page fails; changing
 * address closes the old link.
 */
package app.printer

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.properties.Delegates

abstract class PrinterConnection(printerWriter: Renderer2) : Printer {
    var address: String by Delegates.observable("") { _, oldAddress, newAddress ->
        if (oldAddress != newAddress) {
            // Errors from close are swallowed, so setting the address cannot throw.
            runCatching {
                close()
            }
        }
    }
    var printerWriter: Renderer2 = printerWriter

    override val renderer: Renderer2
        get() = printerWriter
    var copies: Int = 1

    abstract fun connect()

    @Throws(IOException::class)
    abstract fun openOutput(): OutputStream
    @Throws(IOException::class)
    abstract fun openInput(): InputStream

    override suspend fun print(context: Context): Pair<Boolean, String> {
        connect()
        var result = Pair(false, "")
        // The returned pair is that of the last copy; with zero copies it is false with an empty
        // message.
        repeat(copies) {
            result = printPage()
            if (!result.first) {
                // reconnect and try again
                connect()
                result = printPage()
            }
        }
        return result
    }

    private fun printPage(): Pair<Boolean, String> {
        return runCatching {
            printerWriter.send(openOutput(), openInput())
        }.onFailure {
            close()
            return false to (it.message ?: "")
        }.getOrThrow()
    }
}
