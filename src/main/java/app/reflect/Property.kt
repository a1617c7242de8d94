package app.reflect

/**
 * A named, readable value (the base of Property0/1/2).
 */
interface Property<out V> : Callable<V>
