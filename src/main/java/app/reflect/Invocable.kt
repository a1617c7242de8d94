/*
 * A Callable that is also a Kotlin function type.
 */
package app.reflect

interface Invocable<out R> : Callable<R>, Function<R>
