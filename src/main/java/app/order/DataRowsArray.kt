/*
 * Turns the shared data rows into a JSON array of arrays: each block's converters run over every
 * row, and each block-row pair becomes one inner array appended to the inherited array.
 */
package app.order

import android.os.Bundle
import app.util.AppUtils
import org.json.JSONArray

class DataRowsArray(
    name: String,
    dataBundle: Bundle
) : ArrayBlock(name, dataBundle) {

    public override fun fillAll() {
        val arr = array
        // Blocks form the outer loop, so 2 blocks and 3 rows give 6 arrays, with the first 3 from
        // the first block.
        for (block in blocks) {
            for (data in dataAccess.rows.orEmpty()) {
                val dataRow = ItemRow(data)
                val newRow = JSONArray()
                for (convert in block.converters) {
                    var colObj = convert.convert(dataRow)

                    // Doubles are written as plain decimal strings
                    if (colObj is Double) {
                        colObj = AppUtils.toBigDecimal(colObj).toPlainString()
                    }

                    newRow.put(colObj)
                }

                arr.put(newRow)
            }
        }
    }
}
