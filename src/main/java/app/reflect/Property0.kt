/*
 * Property read without a receiver, through get or as a function.
 */
package app.reflect

interface Property0<out V> : Property<V>, () -> V {
    fun get(): V
}
