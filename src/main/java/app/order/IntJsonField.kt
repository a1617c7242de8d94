/*
 * Holds an int, 0 until setValue is called, and writes it under name into a JSONObject.
 */
package app.order

import android.os.Bundle
import org.json.JSONObject

class IntJsonField(name: String, dataBundle: Bundle) : JsonItem(name, dataBundle) {
    private var value = 0

    override fun writeTo(jsonObject: JSONObject) {
        jsonObject.put(name, value)
    }

    fun setValue(value: Int) {
        this.value = value
    }
}
