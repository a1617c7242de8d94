package printer

import android.bluetooth.BluetoothDevice
import app.connection.BluetoothPrinter
import app.printer.Block
import app.printer.TextBlock
import app.printer.TextLine

/**
 * Bluetooth receipt printers: pairing, the printer connection, and the paper widths they take.
 */
class BondHelper private constructor() {

    /**
     * Paper width in mm. [lineWidth] is the characters of the printer's normal font on one line,
     * [dots] the printable width in dots (8 dots per mm).
     */
    enum class PrinterType(val lineWidth: Int, val dots: Int) {
        Type58(32, 384),
        Type80(48, 576),
        Type110(64, 832);

        /**
         * Readies a row before it is written: a line feed, tab or other control character in a
         * cell's text would move the print head behind the writer's back and break the columns,
         * so each becomes a space.
         */
        fun prepareRow(row: TextLine) {
            row.items.forEachIndexed { i, item ->
                if (item is TextBlock && item.content.any { it.isISOControl() }) {
                    val text = item.content.map { if (it.isISOControl()) ' ' else it }.joinToString("")
                    row.items[i] = TextBlock(text, item.style, item.align, span = item.span) as Block<*>
                }
            }
        }
    }

    /** Starts pairing with the device; false when the pairing could not be started. */
    fun createBond(device: BluetoothDevice): Boolean = device.createBond()

    companion object {
        private val shared by lazy { BondHelper() }

        @JvmStatic
        fun getInstance(): BondHelper = shared

        /** A new Bluetooth printer connection; the caller sets its address and writer. */
        @JvmStatic
        fun create(): BluetoothPrinter = BluetoothPrinter()
    }
}
