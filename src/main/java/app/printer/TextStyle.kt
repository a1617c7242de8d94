/*
 * Value holding three text flags, all off by default; toString gives a compact form.
 */
package app.printer

data class TextStyle(
    val bold: Boolean = false,
    val doubleWidth: Boolean = false,
    val underline: Boolean = false,
) {
    override fun toString(): String =
        "Style(bold=$bold, double=$doubleWidth, underLine=$underline)"
}
