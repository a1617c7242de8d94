package entry

import com.google.gson.annotations.SerializedName

/**
 * 云打印机运行状态（QueryPrinterStatus 的 return_data）：状态码与说明。
 */
data class PrinterStatus(
    @SerializedName("device_id")
    val deviceId: String = "",
    @SerializedName("status_code")
    val statusCode: Int = -1,
    @SerializedName("status_msg")
    val statusMsg: String = ""
)
