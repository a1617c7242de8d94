package app.printer

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job "print a bill/receipt": a receipt built with the Bluetooth task builder is rendered by the
 * printer's own writer to the ESC/POS bytes that go down the socket.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiptPrintTest {

    @Test
    fun receiptRendersToEscPosBytes() {
        val printer = BlueTaskBuilder("00:11:22:33:44:55")
            .styledText("销售单", bold = true, align = Align.CENTER)
            .newLine { text("Apple"); styledText("12.50", align = Align.RIGHT) }
            .qrCode("NO-001", width = 180)
            .barCode("ABC123", BarcodeType.Code128)
            .build()

        val out = ByteArrayOutputStream()
        val result = printer.renderer.send(out, ByteArrayInputStream(ByteArray(0)))
        val bytes = out.toByteArray()
        assertTrue(result.first)

        val gbk = Charset.forName("GBK")
        val spaces = { n: Int -> " ".repeat(n).toByteArray() }
        // Title: bold on, centred on the 32-column 58 mm line, line feed, then the normal font back.
        val title = bytes(0x1B, 0x45, 0x01) + spaces(13) + "销售单".toByteArray(gbk) + spaces(13) +
            bytes(0x0A) + bytes(0x1B, 0x21, 0x00)
        assertEquals(0, bytes.find(title))
        // Two columns: the amount ends at the right edge of the line.
        val row = ("Apple" + " ".repeat(22) + "12.50\n").toByteArray()
        assertEquals(title.size, bytes.find(row))
        // QR code: stored with its data, then printed.
        val qrStore = bytes(0x1D, 0x28, 0x6B, 9, 0, 0x31, 0x50, 0x30) + "NO-001".toByteArray()
        val qrPrint = bytes(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)
        assertTrue(bytes.find(qrStore) > title.size + row.size)
        assertEquals(bytes.find(qrStore) + qrStore.size, bytes.find(qrPrint))
        // Barcode: Code 128 (m = 73) with code set B and its length.
        val barcode = bytes(0x1D, 0x6B, 73, 8) + "{BABC123".toByteArray()
        assertTrue(bytes.find(barcode) > bytes.find(qrPrint))
        assertEquals(0x0A, bytes.last().toInt())
    }

    /** An underlined cell underlines its own row only: the normal font comes back before the next row. */
    @Test
    fun underlineEndsWithItsRow() {
        val printer = BlueTaskBuilder("00:11:22:33:44:55")
            .newLine { styledText("Sign", underline = true) }
            .newLine { text("Apple") }
            .build()
        val out = ByteArrayOutputStream()
        printer.renderer.send(out, ByteArrayInputStream(ByteArray(0)))
        val bytes = out.toByteArray()
        val underlined = bytes.find(bytes(0x1B, 0x2D, 0x01) + "Sign".toByteArray())
        val reset = bytes.find(bytes(0x1B, 0x21, 0x00))
        assertTrue("$underlined $reset", underlined >= 0 && reset > underlined && reset < bytes.find("Apple".toByteArray()))
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    private fun ByteArray.find(part: ByteArray): Int =
        (0..size - part.size).firstOrNull { i -> part.indices.all { this[i + it] == part[it] } } ?: -1
}
