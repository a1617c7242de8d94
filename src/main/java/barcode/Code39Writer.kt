package barcode

import com.google.zxing.BarcodeFormat

/** Code 39 barcodes. */
class Code39Writer : LinearCodeWriter(BarcodeFormat.CODE_39)
