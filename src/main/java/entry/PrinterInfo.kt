/*
 * Models a printer as reported in JSON, plus the local fields statusCode and sId, which start at
 * -1. Their Expose flags leave them out of both reading and writing, but only when Gson honours
 * Expose.
 */
package entry

import androidx.annotation.Keep

import com.google.gson.annotations.Expose as JsonExclude
import com.google.gson.annotations.SerializedName as JsonKey

@Keep
data class PrinterInfo(
        @JsonKey("device_id") val deviceId: String = "",
        @JsonKey("devicetype_id") val deviceTypeId: Int = 0,
        @JsonKey("devicetype_name") val deviceTypeName: String = "",
        @JsonKey("firmware_version") val firmwareVersion: String = "",
        @JsonKey("last_FirmwareVersion") val lastFirmwareVersion: String = "",
        @JsonKey("last_varversion") val lastVarVersion: String = "",
        @JsonKey("var_version") val varVersion: String = "",
        @JsonExclude(deserialize = false, serialize = false) var statusCode: Int = -1,
        @JsonExclude(deserialize = false, serialize = false) var sId: Int = -1
) {
    // Printers are compared by their device id only.
    override fun equals(other: Any?): Boolean {
        // Only deviceId is compared, so changing statusCode or sId never changes equality, and
        // entries that differ only in version strings count as the same printer.
        return other is PrinterInfo && this.deviceId == other.deviceId
    }

    /**
     * Hashing deviceId alone keeps hashCode consistent with equals, so a printer stays findable in
     * hash sets after its mutable fields change.
     */
    override fun hashCode(): Int {
        return deviceId.hashCode()
    }
}
