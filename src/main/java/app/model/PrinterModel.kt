package app.model

/**
 * Printer models of the cloud/LAN printer vendor, named as its device type names with the dash
 * dropped ("MCP-58" -> MCP58). [category] 1 is a thermal receipt printer, 2 a dot-matrix printer
 * fed with fixed-height forms, 3 a label/page printer.
 */
enum class PrinterModel(val category: Int) {
    MCP58(1),
    MCP230(1),
    MCP330(1),
    MCP350(1),
    MCP360(1),
    MCP610(1),
    CFP535(2),
    CFP820(2),
    CLP180(3),
    CLQ200FW(3);

    /** The same value as [category], under the name some callers read. */
    val type: Int get() = category
}
