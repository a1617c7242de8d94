package app.printer

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONException

/**
 * Interface implemented and created per created Printer instance to properly produce output
 * of the communication being sent to the device itself and allow for custom configurations of
 * used instances
 */
interface Renderer2 {

    /**
     * Send function should only send the data to the selected device.
     */
    @Throws(IOException::class, JSONException::class)
    fun send(
        output: OutputStream,
        input: InputStream,
    ): Pair<Boolean,String>

    /**
     * Lines default to empty, so the preview can call this with no arguments.
     */
    fun render(
        lines: List<String> = emptyList()
    ): CharSequence
}
