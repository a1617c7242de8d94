package app.printer

import android.content.Context
import android.view.View
import android.webkit.WebView
import java.io.Closeable

/**
 * A printer connection that sends the output of its [renderer] to the device.
 */
interface Printer: Closeable {

    /**
     * Sends the rendered content to the printer.
     * @return the result flag and a message
     */
    suspend fun print(
        context: Context,
    ): Pair<Boolean, String>

    /**
     * createPreview builds its HTML from this renderer.
     */
    val renderer:Renderer2

    /**
     * Shows the renderer's preview in a WebView.
     */
    suspend fun createPreview(
        context: Context,
    ): View {
        // Wide viewport, overview mode and zoom let the whole receipt fit the view and still be
        // enlarged.
        return WebView(context).apply {
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.allowContentAccess = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = true
            settings.setSupportZoom(true)

            // The base URL is null, and render is called with its default empty list.
            loadDataWithBaseURL(
                null,
                renderer.render().toString(),
                "text/HTML",
                "UTF-8",
                null
            )
        }
    }
}
