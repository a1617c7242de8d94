package app.connection

import app.printer.PrinterConnection
import app.printer.Renderer2
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * A cloud printer, reached through the vendor's HTTP service at [url]: the writer writes the
 * form body of one POST request and reads the service's answer. The answer is only asked for
 * when the writer first reads, after it has written the body.
 */
class WlanPrinter(writer: Renderer2, private val url: String) : PrinterConnection(writer) {

    private var connection: HttpURLConnection? = null

    init {
        address = url
    }

    override fun connect() {
        connection?.disconnect()
        connection = (URL(address).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            doInput = true
            connectTimeout = TIMEOUT
            readTimeout = TIMEOUT
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
        }
    }

    override fun openOutput(): OutputStream =
        current().outputStream

    override fun openInput(): InputStream {
        val conn = current()
        return object : InputStream() {
            private val answer by lazy {
                if (conn.responseCode >= 400) conn.errorStream ?: conn.inputStream else conn.inputStream
            }

            override fun read(): Int = answer.read()
            override fun read(b: ByteArray, off: Int, len: Int): Int = answer.read(b, off, len)
            override fun close() = answer.close()
        }
    }

    private fun current(): HttpURLConnection =
        connection ?: throw IOException("no request to $address")

    override fun close() {
        val conn = connection
        connection = null
        conn?.disconnect()
    }

    companion object {
        private const val TIMEOUT = 15_000
    }
}
