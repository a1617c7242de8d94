/*
 * Holds an address reply mapped from the named JSON keys by Gson, and checks it has somewhere to
 * connect.
 */
package entry

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AddressInfo(
    @SerializedName("address")
    val address: String = "",
    @SerializedName("outernet")
    val outernet: String? = null,
    @SerializedName("port")
    val port: String = "",
    @SerializedName("success")
    val success: Boolean = true,
    @SerializedName("ErrMessage")
    val msg: String = ""
) {
    /**
     * Throws IllegalStateException with msg only when both address and outernet are empty; the
     * success flag is not read.
     */
    fun requireSuccess() {
        if (address.isEmpty()) {
            if (outernet.isNullOrEmpty()) {
                error(msg)
            }
        }
    }
}
