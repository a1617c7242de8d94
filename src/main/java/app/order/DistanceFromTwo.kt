/*
 * Maps an integer to its distance from 2, so 5 becomes 3 and 0 becomes 2.
 */
package app.order

import kotlin.math.abs

val DistanceFromTwo = { data: Int, source: DataSource<*> ->
    abs(data - 2)
}
