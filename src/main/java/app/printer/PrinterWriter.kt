package app.printer

/**
 * What a print task builds: the printer connection that sends its rendered bill.
 */
typealias PrinterWriter = Printer
