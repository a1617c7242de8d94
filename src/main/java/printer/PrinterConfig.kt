package printer

/**
 * The ESC/POS writer a Bluetooth receipt task builds by default.
 */
typealias PrinterConfig = EscPosWriter
