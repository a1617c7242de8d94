/*
 * Prints a bill order's prefix over Bluetooth between header and trailing blank lines. The blank
 * counts, the copy count and the font type come from a JSON settings string saved per order type,
 * with fixed defaults when that string is unusable.
 */
package print

import android.content.Context
import android.os.Bundle
import app.bill.BillOrder
import app.printer.BlueTaskBuilder
import app.printer.PrinterWriter
import app.util.PrefsHelper
import flow.FlowWarp
import org.json.JSONException
import org.json.JSONObject
import printer.BondHelper
import unnamed.getInt
import unnamed.getIntOrDefault

internal class BluetoothPrintTask(private val context: Context, private val address: String) : Printer {
    companion object {
        val className: String = BluetoothPrintTask::class.java.canonicalName
    }

    override fun print(context: Context, data: Bundle): FlowWarp<Pair<Boolean, String>> {
        return super<Printer>.print(context, data)
    }

    override suspend fun createWriter(data: Bundle): PrinterWriter {
        val billOrder = BillOrder(data)
        // 打印基本信息
        val printJsonKey = "printJson" + (billOrder.orderTypeId.toString() + "false")
        val printJson = PrefsHelper.getUserValue(context, printJsonKey, "")

        var printNum = 1
        var blankNum = 3
        var headerBlankNum = 1
        var printType = 0

        // An empty or malformed settings string makes the JSONObject constructor throw. All four
        // values then keep their defaults: one copy, three trailing blanks, one header blank and
        // type index 0.
        try {
            val `object` = JSONObject(printJson)
            printNum = getIntOrDefault(`object`, "printNum", 1)
            blankNum = getIntOrDefault(`object`, "blankNum", 3)
            headerBlankNum = getIntOrDefault(`object`, "headerBlankNum", 1)
            // When getInt gives null, printType keeps its current value of 0 rather than taking a
            // value from the JSON.
            printType = getInt(`object`, "printType") ?: printType
        } catch (e: JSONException) {
            // keep the values read so far, the rest stay at their defaults
        }

        val task = BlueTaskBuilder(address)
        // printType picks the font type by its position among the printer type constants.
        task.fontType = BondHelper.PrinterType.values()[printType]
        // printNum is the copy count, which the task builder holds in lineSpacing.
        task.lineSpacing = printNum


        task.addSpaces(headerBlankNum)

        task.text(billOrder.prefix.orEmpty())

        task.addSpaces(blankNum)

        return task.build()
    }
}
