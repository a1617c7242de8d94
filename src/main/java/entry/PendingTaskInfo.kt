/*
 * Pairs the JSON count with the order list read from the result key.
 */
package entry

import com.google.gson.annotations.SerializedName as JsonKey

data class PendingTaskInfo(
    @JsonKey("count") val count: Int = 0,
    @JsonKey("result") val pendingTask: List<PendingTask> = emptyList()
)
