/*
 * Holds the form fields of a cloud print call and renders them as UTF-8 bytes of a query-style
 * string.
 */
package print

import app.printer.RawBlock
import app.printer.Renderer

data class CloudPrinterArgs(
    private val device: String,
    private val orderNo: String,
    private val token: String,
    private val id: String = CloudPrinterArgs.APP_ID,
    private val times: Int = 1,
    private val height: Int? = null
) : Renderer<ByteArray, RawBlock> {
    /**
     * Built once at construction and ending in an empty bill_content field. A non-null height adds
     * paper fields, so height 93 appends "&paper_type=3&paper_height=93" before it.
     */
    private val content =
        ("app_id=$id" + "&access_token=" + token + "&device_ids=" + device
                + "&copies=" + times + "&cus_orderid=" + orderNo +
                (if (height == null) "" else "&paper_type=3&paper_height=$height")
            .toString() + "&bill_content=")

    override fun render(t: RawBlock) = content.toByteArray(Charsets.UTF_8)

    companion object {
        private const val APP_ID = "YOUR_APP_ID"
    }
}
