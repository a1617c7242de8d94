/*
 * Assembles a request JSON object from child sections that the add methods append. Each child
 * writes its own keys into one shared JSONObject, in the order it was added. The object is built
 * on the first call to getJsonObject or toString and then cached, so a child added later never
 * appears in it. Data sections are filled from the bundle as soon as they are added.
 */
package app.order

import android.os.Bundle
import app.bill.BillOrder
import org.json.JSONObject

open class JsonRequest(protected val dataBundle: Bundle) : JsonSection {
    private val children = ArrayList<JsonSection>()
    protected val dataAccess: BillOrder = BillOrder(dataBundle)
    /**
     * Lazy: writeTo runs once, and every later call returns the same object.
     */
    private val jsonLazy by lazy {
        JSONObject().also { writeTo(it) }
    }

    override fun writeTo(jsonObject: JSONObject) {
        children.forEach { it.writeTo(jsonObject) }
    }

    override fun toString(): String {
        return getJsonObject().toString()
    }

    fun getJsonObject() = jsonLazy

    /**
     * 方法调用标识 Call
     */
    fun addCall(init: StringField.() -> String) {
        // The lambda receives the new field, and its return value becomes the field's value.
        children.add(
            StringField("Call", dataBundle).also { sf ->
                sf.value = init(sf)
            }
        )
    }

    fun addVersion(init: StringField.() -> String) {
        children.add(
            StringField("VER", dataBundle).also { sf ->
                sf.value = init(sf)
            }
        )
    }

    fun addUserId(init: IntJsonField.() -> Int) {
        children.add(
            IntJsonField("UserID", dataBundle).also { sf ->
                sf.setValue(init(sf))
            }
        )
    }

    /**
     * 添加明细数据D_Data1
     */
    fun addRepeated(count: Int, init: RecordBuilder.(Int) -> Unit) {
        // Each of the count blocks gets its index. With a count of 2, block 0 takes details and
        // block 1 takes selected.
        if (count <= 0) {
            throw IllegalArgumentException("必须大于0")
        }
        val blocks = ArrayBlock("D_Data1", dataBundle)
        (0 until count).forEach { _ ->
            blocks.addBlock(init)
        }
        blocks.fillAll()
        children.add(blocks)
    }

    /**
     * D_Data2
     */
    fun addDataBlock(init: RecordBuilder.(Int) -> Unit) {
        children.add(
            DataRowsArray("D_Data2", dataBundle).also {
                it.addBlock(init)
                it.fillAll()
            }
        )
    }

    /**
     * 单据添加 M_Data
     */
    fun addMainData(init: RecordBuilder.() -> Unit) {
        children.add(RecordBuilder("M_Data", dataBundle).also {
            init(it)
            // Values are read from the bundle right after init, at add time.
            it.buildValues()
        })
    }
}
