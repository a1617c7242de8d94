/*
 * Adds the printer_state list to a cloud response; it stays null when that key is absent.
 */
package entry

import com.google.gson.annotations.SerializedName as JsonKey

class PrintTaskResponse : CloudBaseResponse<String>() {
    @JsonKey("printer_state")
    var printerState: List<PrintStatus>? = null
        private set
}
