package qrcode

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/**
 * QR codes drawn by zxing; the content is encoded as UTF-8 so Chinese text survives.
 */
class QrCodeWriter {
    fun encode(contents: String, width: Int, height: Int): BitMatrix =
        QRCodeWriter().encode(
            contents, BarcodeFormat.QR_CODE, width, height,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        )
}
