/*
 * Named object invoked with any number of untyped arguments.
 */
package app.reflect

interface Callable<out R> {
    val name: String
    fun call(vararg args: Any?): R
}
