/*
 * Maps one pending order from snake_case JSON keys, and a missing key leaves an empty string.
 */
package entry

import com.google.gson.annotations.SerializedName as JsonKey

data class PendingTask(
    @JsonKey("cus_orderid")
    val cusOrderId: String = "",
    @JsonKey("order_content")
    val orderContent: String = "",
    @JsonKey("order_date")
    val orderDate: String = "",
    @JsonKey("order_id")
    val orderId: String = ""
)
