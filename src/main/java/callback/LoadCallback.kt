package callback

import app.bill.BillItem
import flow.FlowWarp

/**
 * Used while the lines of a bill are reloaded: loadItem completes one line (its detail records),
 * onLoaded receives all lines once loaded.
 */
interface LoadCallback {
    fun loadItem(current: BillItem): FlowWarp<BillItem?>

    fun onLoaded(items: List<BillItem>?)
}
