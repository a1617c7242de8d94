/*
 * Adds no members beyond Property1 and Property.
 */
package app.reflect

interface Property2<T, out V> : Property1<T, V>, Property<V> {

}
