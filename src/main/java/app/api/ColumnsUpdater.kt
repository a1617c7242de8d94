/*
 * Replaces the holder's response with a copy that wraps each column name in its own list, so [a,
 * b] becomes [[a], [b]].
 */
package app.api

import entry.SqlDataResponse
import kotlin.jvm.internal.Ref

internal class ColumnsUpdater(val holder : Ref.ObjectRef<SqlDataResponse>) : (Array<String>)-> Unit {
    override fun invoke(columns: Array<String>) {
        holder.element = holder.element.copy(columns = columns.map { listOf(it) })
    }

}
