/*
 * Row builder for BlueTaskBuilder that adds nothing to LineBuilder.
 */
package app.printer

class BlueRowBuilder(
    row: TextLine, private val blueTaskBuilder: BlueTaskBuilder
) : LineBuilder(row, blueTaskBuilder)
