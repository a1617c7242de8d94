/*
 * Row builder for HtmlTaskBuilder that adds nothing to LineBuilder.
 */
package app.printer

class HtmlRowBuilder(row: TextLine,
                     htmlTaskBuilder: HtmlTaskBuilder)
    : LineBuilder(row, htmlTaskBuilder)
