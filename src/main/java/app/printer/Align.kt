/*
 * Horizontal placements a block can take within a printed line.
 */
package app.printer

enum class Align {
    LEFT,
    CENTER,
    RIGHT,
    FILL,
}
