/*
 * Writes one string under its name. The value starts empty until the caller sets it.
 */
package app.order

import android.os.Bundle
import org.json.JSONObject

class StringField(name: String, dataBundle: Bundle) : JsonItem(name, dataBundle) {
    var value: String = ""

    override fun writeTo(jsonObject: JSONObject) {
        jsonObject.put(name, value)
    }
}
