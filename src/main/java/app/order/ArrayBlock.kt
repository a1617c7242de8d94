/*
 * Turns bill items into a JSON array of row arrays, written under this item's name. addBlock
 * registers row templates, and fillAll must run after every block is added, because it walks the
 * blocks once. Block 0 writes the details list and any later block writes selected. Deleted items
 * from deleteList2 are appended after them.
 */
package app.order

import android.os.Bundle
import app.bill.BillItem
import app.util.toBigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * 单据记录主体
 */
open class ArrayBlock(name: String, dataBundle: Bundle) : JsonItem(name, dataBundle) {
    val array = JSONArray()
    val blocks: MutableList<RecordBuilder> = ArrayList()

    override fun writeTo(jsonObject: JSONObject) {
        jsonObject.put(name, array)
    }

    /**
     * init gets the count of blocks already added as its index, so the first template sees 0.
     */
    fun addBlock(init: RecordBuilder.(Int) -> Unit) {
        val block = RecordBuilder("", dataBundle)
        init(block, blocks.size)
        blocks.add(block)
    }

    open fun fillAll() {
        blocks.forEachIndexed { index, block ->
            fillRows(array, (if (index == 0) dataAccess.details else dataAccess.selected).orEmpty(), block)
        }
        // 再按 pos2 追加 deleteList2 中的记录
        blocks.forEachIndexed { index, block ->
            val delete = if (index == 0) dataAccess.deleteList2.filter { it.pos2 == 0 } else dataAccess.deleteList2.filter { it.pos2 == 1 }
            fillRows(array, delete, block)
        }
    }

    private fun fillRows(array: JSONArray, list: List<BillItem>, block: RecordBuilder): JSONArray {
        for (item in list) {
            val row = ItemRow(item)
            val rowArray = JSONArray()
            for (converter in block.converters) {
                var value: Any? = converter.convert(row)
                // Numbers are sent as plain decimal strings, never in exponent form. Other values,
                // null included, are put as they are.
                if (value is Number) {
                    value = toBigDecimal(value).toPlainString()
                }
                rowArray.put(value)
            }
            array.put(rowArray)
        }
        return array
    }
}
