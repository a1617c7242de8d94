package html

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import app.printer.Printer
import app.printer.Renderer2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Prints the rendered HTML through Android's print framework: the page is loaded into a
 * WebView and handed to the system print dialog once it has loaded.
 */
class HtmlPrinter(override val renderer: Renderer2) : Printer {

    override suspend fun print(context: Context): Pair<Boolean, String> = withContext(Dispatchers.Main) {
        val view = createPreview(context) as WebView
        suspendCancellableCoroutine { cont ->
            view.webViewClient = object : WebViewClient() {
                override fun onPageFinished(webView: WebView, url: String?) {
                    if (!cont.isActive) return
                    val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    val jobName = "bill_${System.currentTimeMillis()}"
                    manager.print(jobName, webView.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
                    cont.resume(true to "")
                }
            }
        }
    }

    /** Nothing stays open between prints. */
    override fun close() = Unit
}
