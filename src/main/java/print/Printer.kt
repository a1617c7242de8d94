/*
 * Implementations supply only createWriter; the default methods run it, and for print also its
 * print call, under SchedulerType.IO inside a flow that emits one value.
 */
package print

import android.content.Context
import android.os.Bundle
import flow.FlowWarp
import flow.SchedulerType
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

interface Printer {

    suspend fun createWriter(data: Bundle): app.printer.Printer

    fun buildPrinterWriter(data: Bundle): FlowWarp<app.printer.Printer> = FlowWarp(
        flow {
            val writer = withContext(SchedulerType.IO) {
                createWriter(data)
            }

            emit(writer)
        }
    )

    fun print(context: Context, data: Bundle): FlowWarp<Pair<Boolean, String>> = FlowWarp(
        flow {
            val printData = withContext(SchedulerType.IO) {
                // Each collection builds a new writer before printing with it.
                createWriter(data).print(context)
            }

            emit(printData)
        }
    )

}
