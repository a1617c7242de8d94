/*
 * Files each loaded group of rows into the activity's selected map, keyed by the row's product ID,
 * then counts down a counter shared by reference. Once the counter reaches zero or below, the
 * activity finishes with its selection. This only works if the counter starts at the number of
 * loads that will report back.
 */
package com.fensatra.t1fxzyb.activity

import app.bill.BillItem
import kotlin.jvm.internal.Ref
import app.util.AppUtils

internal class BatchGroupCallback(
    private val remaining: Ref.IntRef,
    private val activity: GoodsSelectListActivity
) : (List<Map<String, String>>, Array<String>) -> Unit {

    private fun onBatchLoaded(maps: List<Map<String, String>>, extras: Array<String>) {
        if (maps.isNotEmpty()) {
            for (row in maps) {
                val selectedBatches = activity.selectedMap
                // Rows that share a product ID append to the same list, so one product can collect
                // several batch items.
                var key = AppUtils.toInt(row["商品ID"])
                var batchList = selectedBatches[key]
                if (batchList == null) {
                    batchList = ArrayList<BillItem>()
                    selectedBatches[key] = batchList
                }
                // Each item gets its own HashMap copy of the row, not the caller's map.
                batchList.add(BillItem(HashMap(row)))
            }
        }
        // The count drops even when a load returned no rows, so an empty group still lets the
        // selection finish.
        remaining.element = remaining.element - 1
        if (remaining.element <= 0) {
            activity.finishWithSelection()
        }
    }

    override fun invoke(maps: List<Map<String, String>>, extras: Array<String>) {
        onBatchLoaded(maps, extras)
    }
}
