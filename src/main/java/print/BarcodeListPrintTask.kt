/*
 * Builds a Bluetooth print job with one Code128 barcode for each selected bundle entry, then
 * renders the builder's collected lines as a label through BarcodeLabelWriter.
 */
package print

import android.content.Context
import android.os.Bundle
import app.printer.BarcodeType
import app.printer.BlueTaskBuilder
import app.printer.PrinterWriter
import flow.FlowWarp
import printer.BondHelper
import java.nio.charset.Charset

internal class BarcodeListPrintTask(private val address: String) : Printer {
    companion object {
        val className: String = BarcodeListPrintTask::class.java.canonicalName!!
    }

    override fun print(context: Context, data: Bundle): FlowWarp<Pair<Boolean, String>> {
        return super<Printer>.print(context, data)
    }

    override suspend fun createWriter(data: Bundle): PrinterWriter {
        val keys = arrayOf("条码", "辅助单位1条码", "辅助单位2条码")
        val task = BlueTaskBuilder(address)
        // The boolean array is matched to keys by position, so choice [true, false, true] prints
        // the values under the first and third keys. A missing array yields a job with no
        // barcodes.
        val choice = data.getBooleanArray("choice")
        if (choice != null) {
            var i = 0
            for (jj in choice) {
                if (jj) {
                    val key = keys[i]
                    // A key absent from the bundle gives an empty string, and that string is still
                    // passed to barCode.
                    val string = data.getString(key, "")
                    BarcodeType.Code128.let { task.barCode(string, it) }
                }
                i++
            }

        }

        return task.build(
            BarcodeLabelWriter(
                BondHelper.PrinterType.values()[1],
                Charset.defaultCharset(), task.lines
            )
        )


    }

}
