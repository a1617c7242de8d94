/*
 * Keyed lookup contract whose operator get returns a nullable value of V.
 */
package app.order

interface DataSource<V : Any> {
    operator fun get(key: String): V?
}
