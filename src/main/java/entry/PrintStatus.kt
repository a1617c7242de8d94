/*
 * Holds one printer's reported state: a print code, a numeric state code and a message.
 */
package entry

import com.google.gson.annotations.SerializedName as JsonKey

data class PrintStatus(
    @JsonKey("print_code")
    val printCode: String = "",
    @JsonKey("state_code")
    val stateCode: Int = 0,
    @JsonKey("status_msg")
    val statusMsg: String = ""
)
