package labels

import app.printer.RawBlock
import app.printer.Renderer2
import app.printer.TextLine
import html.HtmlRenderer
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import org.json.JSONObject
import printer.BondHelper

/**
 * The form body of one request to the cloud printer service: the raw blocks among the lines
 * (the request's fields, ending in "bill_content=") as they are, then the other lines as an
 * HTML page [type]'s paper wide, URL-encoded when [secure]. The service answers with JSON whose
 * return_code is 0 on success and whose return_msg says what happened.
 */
class WlanLabelWriter(
    private val lines: List<TextLine>,
    private val secure: Boolean,
    private val type: BondHelper.PrinterType,
) : Renderer2 {

    override fun send(output: OutputStream, input: InputStream): Pair<Boolean, String> {
        lines.flatMap { it.items }.filterIsInstance<RawBlock>().forEach { output.write(it.bytes) }
        val page = render().toString()
        val content = if (secure) URLEncoder.encode(page, "UTF-8") else page
        output.write(content.toByteArray(Charsets.UTF_8))
        output.flush()
        val answer = JSONObject(input.readBytes().toString(Charsets.UTF_8))
        return (answer.optInt("return_code", -1) == 0) to answer.optString("return_msg")
    }

    override fun render(lines: List<String>): CharSequence =
        HtmlRenderer(this.lines).render(listOf("body{width:${type.dots}px;margin:0}") + lines)
}
