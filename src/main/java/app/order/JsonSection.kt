/*
 * Implemented by each request part to write its keys into a shared JSONObject.
 */
package app.order

import org.json.JSONObject

interface JsonSection {
    fun writeTo(jsonObject: JSONObject)
}
