/*
 * Configures and builds a Printer for one address, choosing the connection class and default
 * writer from the connect type and secure flag. Setters return this so calls chain, and they must
 * run before build, which reads fontType, charset, lines and lineSpacing at that moment. A writer
 * passed to build replaces only the default writer; the transport and, for LAN, the port are still
 * chosen here.
 */
package app.printer

import app.connection.LanPrinter
import app.connection.WlanPrinter
import app.model.ConnectType
import app.model.PrinterModel
import labels.BarcodeLabelWriter
import labels.LanLabelWriter
import labels.WlanLabelWriter
import printer.BondHelper
import printer.EscPosWriter

class PrinterConnector(
    private val address: String
) : BlueTaskBuilder(address) {

    private var printerModel = PrinterModel.CLP180
    private var connectType = ConnectType.BLUETOOTH
    private var secure = true

    override fun build(writer: Renderer2?): Printer {
        return when (connectType) {

            ConnectType.BLUETOOTH -> {

                val printer = BondHelper.create()

                // The Bluetooth and LAN printers take their copy count from lineSpacing.
                printer.copies = lineSpacing
                printer.address = address
                printer.printerWriter = (
                    writer
                        ?: BarcodeLabelWriter(
                            fontType,
                            charset,
                            lines,
                            secure
                        )
                )
                printer
            }

            ConnectType.LAN -> {

                // Default LAN writer is EscPosWriter when secure and LanLabelWriter after
                // disableSecure.
                val w = writer ?: run {
                    if (secure) {
                        EscPosWriter(
                            fontType,
                            charset,
                            lines
                        )
                    } else {
                        LanLabelWriter(
                            fontType,
                            charset,
                            lines
                        )
                    }
                }

                // The port follows the secure flag even when a writer is supplied, e.g. secure
                // gives 19100 and disableSecure gives 10001.
                val port = if (secure) 19100 else 10001

                LanPrinter(w, port).apply {
                    copies = lineSpacing
                    address = this@PrinterConnector.address
                }
            }

            ConnectType.WLAN -> {
                // A non-null printer already held is returned as is, ignoring writer; only
                // otherwise is a new WlanPrinter built.
                printer ?: run {
                    val w = writer
                        ?: WlanLabelWriter(
                            lines,
                            secure,
                            fontType
                        )

                    WlanPrinter(w, address)
                }
            }
        }
    }

    fun getAddress() = address

    fun setPrinterModel(printerEnum: PrinterModel): PrinterConnector {

        // Each model maps to one of three BondHelper printer types, e.g. MCP230 gives Type58 and
        // CLP180 gives Type110; the when is exhaustive, so a new model fails to compile until it
        // is added here.
        fontType = when (printerEnum) {

            PrinterModel.MCP58,
            PrinterModel.MCP230 ->
                BondHelper.PrinterType.Type58

            PrinterModel.MCP330,
            PrinterModel.MCP350,
            PrinterModel.MCP360,
            PrinterModel.MCP610 ->
                BondHelper.PrinterType.Type80

            PrinterModel.CFP535,
            PrinterModel.CFP820,
            PrinterModel.CLP180,
            PrinterModel.CLQ200FW ->
                BondHelper.PrinterType.Type110
        }

        printerModel = printerEnum

        return this
    }

    fun setConnectType(connectTypeEnum: ConnectType): PrinterConnector {
        connectType = connectTypeEnum
        return this
    }

    fun disableSecure(): PrinterConnector {
        secure = false
        return this
    }
}
