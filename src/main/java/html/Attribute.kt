/*
 * Writes a leading space, its name, and its inner content in double quotes.
 */
package html

class Attribute(name: String) : Element(name) {

    override fun appendTo(sb: StringBuilder) {
        sb.apply {
            append(' ')
            append(tagName)
            append("=\"")
            inner?.appendTo(sb)
            append('"')
        }
    }
}
