/*
 * Builds a cloud print request for a bill. The printer's JSON description held in address supplies
 * the device id and model name. The order number, access token, copy count and an optional paper
 * height are then packed into CloudPrinterArgs for a WLAN connector aimed at the PrintRichHtmlCode
 * endpoint.
 */
package print

import app.bill.BillOrder
import app.printer.PrinterConnector
import app.printer.ReceiptBuilder
import com.google.gson.Gson
import com.fensatra.t1fxzyb.activity.BaseActivity
import app.api.PrinterCloudApi
import app.model.ConnectType
import app.model.PrinterModel
import entry.PrinterInfo
import java.util.Locale

internal class CloudPrintTask(context: BaseActivity, address: String) : BillPrinterBuilder(context, address) {
    override fun createBuilder(data: BillOrder, deviceFailedPay: Boolean): ReceiptBuilder {
        val printerInfo = Gson().fromJson(address, PrinterInfo::class.java)

        val connector = PrinterConnector(PrinterCloudApi.PrinterCloudApiFactory.baseUrl() + "PrintRichHtmlCode").setConnectType(ConnectType.WLAN)

        val deviceId = printerInfo.deviceId

        // A pending order appends its pay count in brackets, so prefix "A12" with payCount 2 gives
        // "A12(2)"; otherwise the prefix stands alone.
        val orderNo = data.prefix + if (data.hasPendingOrder()) "(${data.payCount})" else ""

        val token = PrinterCloudApi.PrinterCloudApiFactory.accessToken
        val printTimes = printCopies

        // "xp-58" becomes "XP58" before lookup; a model with no constant gets no fixed height.
        val height: Int? = PrinterModel.values()
            .firstOrNull { it.name == printerInfo.deviceTypeName.uppercase(Locale.ROOT).replace("-", "") }
            ?.let {
                // only models of category 2 get a fixed paper height
                if (it.category != 2) null else 93
            }
        return connector.command(CloudPrinterArgs(deviceId, orderNo, token, times = printTimes, height = height))
    }
}
