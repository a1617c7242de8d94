/*
 * Stores each received column-name array into the shared holder reference, replacing the previous
 * one.
 */
package app.order

import kotlin.jvm.internal.Ref

private class ColumnNamesCallback(private val holder: Ref.ObjectRef<Array<String>>) :
    (Array<String>) -> Unit {
    override fun invoke(it: Array<String>) = storeColumnNames(it)

    fun storeColumnNames(it: Array<String>) {
        holder.element = it
    }
}
