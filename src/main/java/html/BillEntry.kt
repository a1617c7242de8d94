package html

/**
 * The HTML preview of receipt rows that the ESC/POS writers show.
 */
typealias BillEntry = HtmlRenderer
