package callback

import app.bill.BillItem
import flow.FlowWarp

/**
 * Used while bill lines are loaded (DataLoader.loadItems): asks for the batch (lot) of a line that
 * needs one, and receives the loaded lines.
 */
interface BatchCallback {
    fun selectBatch(item: BillItem): FlowWarp<BillItem>

    fun onBatchLoaded(list: List<BillItem>)
}
