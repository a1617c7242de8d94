/*
 * Property read from a receiver, also a function of it, exposing its getter.
 */
package app.reflect

interface Property1<T, out V> : Property<V>, (T) -> V {
    fun get(receiver: T): V

    fun getter(): Getter<T, V>

    interface Getter<T, out V> : Invocable<V>, (T) -> V {
    }
}
