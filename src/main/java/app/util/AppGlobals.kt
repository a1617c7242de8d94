package app.util

import android.os.Bundle
import android.os.Parcel
import java.io.File
import java.text.SimpleDateFormat

/**
 * Process-wide holders used by the bill screens (the bundle handed to printing, settings by
 * name) and the draft bill kept in a file.
 */
object AppGlobals {

    /** The bill handed to the print screen: the holder BluetoothMain reads (StringUtils.tempBundle). */
    @JvmStatic var printBundle: Bundle? by StringUtils::tempBundle

    @JvmStatic val DATE_FORMAT: SimpleDateFormat get() = StringUtils.DATE_FORMAT

    @JvmStatic val MONEY_SCALE: Int get() = StringUtils.amountDecimals

    /** The system options read with the bill settings, by name plus bill type id. */
    @JvmStatic fun map(): Map<String, Any?> = ConfigLoader.getValueCache()

    /** Bill title -> bill type id. */
    @JvmStatic fun docTypeMap(): Map<String, Any> = StringUtils.getOrderTypeIds()

    @JvmStatic fun concat(vararg values: Any?): String = StringUtils.concat(*values)

    /** Orders (进货订单, 销售订单). */
    @JvmStatic fun isOrderType(orderTypeId: Int): Boolean = StringUtils.isValidOrderType(orderTypeId)

    /** Writes the bundle (a draft bill) to file, replacing it. */
    @JvmStatic
    fun saveBundle(file: File, bundle: Bundle) {
        val parcel = Parcel.obtain()
        try {
            parcel.writeBundle(bundle)
            file.writeBytes(parcel.marshall())
        } finally {
            parcel.recycle()
        }
    }

    /** The bundle saveBundle wrote to file; null when there is none or it can't be read. */
    @JvmStatic
    fun loadBundle(file: File): Bundle? {
        if (!file.exists()) return null
        val parcel = Parcel.obtain()
        return try {
            val bytes = file.readBytes()
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            parcel.readBundle(AppGlobals::class.java.classLoader)
        } catch (e: RuntimeException) {
            null
        } finally {
            parcel.recycle()
        }
    }
}
