/*
 * Base for printers that holds the printer type, text charset and rows; toString returns the
 * output of render().
 */
package printer

import app.printer.PrintCommands
import app.printer.Renderer2
import app.printer.TextLine
import java.nio.charset.Charset

abstract class PrinterBase(protected val printerType: BondHelper.PrinterType, protected val charset: Charset, protected val rows: List<TextLine>) :
    Renderer2, PrintCommands {
    override fun toString(): String {
        return render().toString()
    }
}
