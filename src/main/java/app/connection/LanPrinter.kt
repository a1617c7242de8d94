/*
 * Holds one TCP socket to the printer at address and port. connect opens it and close drops it;
 * until connect has succeeded, openOutput and openInput throw IOException.
 */
package app.connection

import app.printer.PrinterConnection
import app.printer.Renderer2
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * A printer on the local network, reached over TCP at its address and [port].
 */
class LanPrinter(writer: Renderer2, private val port: Int) : PrinterConnection(writer) {

    private var socket: Socket? = null

    override fun connect() {
        // isConnected stays true after a socket is closed, so isClosed is checked too before the
        // socket is reused.
        if (socket?.isConnected == true && socket?.isClosed == false) return
        socket?.let { runCatching { it.close() } }
        socket = Socket().apply {
            connect(InetSocketAddress(address, port), TIMEOUT)
            // TIMEOUT is in milliseconds, so the connect waits at most 10 seconds, and so does
            // each blocking read of the printer's answer.
            soTimeout = TIMEOUT
        }
    }

    override fun openOutput(): OutputStream =
        socket?.getOutputStream() ?: throw IOException("printer $address:$port not connected")

    override fun openInput(): InputStream =
        socket?.getInputStream() ?: throw IOException("printer $address:$port not connected")

    override fun close() {
        val s = socket
        socket = null
        s?.close()
    }

    companion object {
        private const val TIMEOUT = 10_000
    }
}
