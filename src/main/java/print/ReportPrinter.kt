/*
 * Builds a sales and receipts summary print job from a Bundle, either for a Bluetooth printer at
 * an address or for a cloud printer whose details are passed as JSON in the same string.
 * createWriter picks the builder first. It then writes the title, the two date lines, a header
 * row, one row per map in the bundle's list and the total lines. Dividers, the print date and the
 * paper feed are added only in non-compact mode.
 */
package print

import android.os.Bundle
import app.printer.Align
import app.printer.BlueTaskBuilder
import app.printer.PrinterConnector
import app.util.AppUtils
import app.util.ParcelableList
import app.util.StringUtils
import com.google.gson.Gson
import app.api.PrinterCloudApi
import app.model.ConnectType
import app.model.PrinterModel
import entry.PrinterInfo
import java.util.Date
import printer.BondHelper

class ReportPrinter(private val address: String, private val compactPrinting: Boolean) : Printer {
    override suspend fun createWriter(bundle: Bundle): app.printer.Printer {
        val titles = arrayOf("开始日期", "结束日期")
        val headerTitles = arrayOf("客户名称", "销售金额", "实收金额", "欠款金额", "整单优惠")
        val totalTitles = arrayOf("销售金额合计", "实收金额合计", "欠款金额合计", "整单优惠合计")
        // With no list, only the header, dates and totals are printed.
        val list = bundle.getParcelable<ParcelableList<Map<String, String>>?>("list")?.items
        val builder: BlueTaskBuilder
        if (compactPrinting) {
            val printerJson = Gson().fromJson(address, PrinterInfo::class.java)
            // The device type name is uppercased and its hyphens removed to match an enum name, so
            // "ab-12" looks up AB12; valueOf throws when no enum name matches.
            val printerModel = PrinterModel.valueOf(
                printerJson.deviceTypeName.uppercase().replace("-", "")
            )
            builder = BlueTaskBuilder.cloud(
                PrinterConnector(PrinterCloudApi.PrinterCloudApiFactory.baseUrl() + "PrintRichHtmlCode")
                    .setConnectType(ConnectType.WLAN)
                    .setPrinterModel(printerModel),
                CloudPrinterArgs(
                    printerJson.deviceId,
                    System.currentTimeMillis().toString(),
                    PrinterCloudApi.PrinterCloudApiFactory.accessToken,
                    times = 1,
                    height = if (printerModel.type == 2) 93 else null
                )
            )
        } else {
            builder = BlueTaskBuilder(address)
        }
        builder.addText("销售收款汇总", true, true, false, Align.CENTER)
        // printType indexes PrinterType.values() and defaults to 0; an index outside the enum
        // throws.
        builder.withFontType(BondHelper.PrinterType.values()[bundle.getInt("printType", 0)])
        for (i in titles.indices) {
            // Each title serves as both the printed label and the bundle key.
            builder.addLine(titles[i] + ":" + bundle.getString(titles[i], ""))
        }
        if (!compactPrinting) builder.addDivider('=')
        builder.newLine { headerTitles.forEach { s -> addCell(s) } }
        if (!compactPrinting) builder.addDivider('-')
        if (list != null) {
            for (info in list) {
                builder.newLine {
                    // The first column is printed as text, and every other column is passed
                    // through AppUtils.formatString.
                    headerTitles.forEachIndexed { index, s ->
                        if (index == 0) {
                            addCell(StringUtils.nullToEmpty(info[s]))
                        } else {
                            addCell(AppUtils.formatString(info[s]))
                        }
                    }
                }
            }
        }
        if (!compactPrinting) builder.addDivider('=')
        for (i in totalTitles.indices) {
            // Each total is read from the bundle key equal to its label, with an empty string as
            // the default.
            builder.addLine(totalTitles[i] + ":" + AppUtils.formatString(bundle.getString(totalTitles[i], "")))
        }
        // The print date and the two-line feed are added only in non-compact mode.
        if (!compactPrinting) {
            builder.addDivider('=')
            builder.addLine("打印日期:" + StringUtils.dateFormat.format(Date()))
            builder.feed(2)
        }
        return builder.build()
    }
}
