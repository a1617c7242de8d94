package datacapture

import app.api.PrinterCloudApi

/** The cloud-printer (Jolimark MCP) API client. */
object CloudApiClient {
    @JvmStatic
    fun create(): PrinterCloudApi = PrinterCloudApi.PrinterCloudApiFactory.createService()
}
