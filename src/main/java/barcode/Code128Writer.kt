package barcode

import com.google.zxing.BarcodeFormat

/** Code 128 barcodes. */
class Code128Writer : LinearCodeWriter(BarcodeFormat.CODE_128)
