package app.printer

/**
 * Barcode symbologies the printers take. [toString] gives the symbology name a label printer's
 * BARCODE command expects; [escPosCode] is the m value of the ESC/POS command GS k (format B).
 */
enum class BarcodeType(private val labelName: String, val escPosCode: Int) {
    Code39("39", 69),
    Code93("93", 72),
    Code128("128", 73);

    override fun toString(): String = labelName
}
