/*
 * Sealed generic base that holds a single read-only value of type T.
 */
package app.report

sealed class Box<T>(val value: T) {
}
