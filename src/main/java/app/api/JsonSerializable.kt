package app.api

import org.json.JSONObject

/**
 * A request built from a bill bundle that is sent as JSON (BundleRequestBody): validate checks the
 * bill before sending (throws with the reason), toJson gives the request text.
 */
interface JsonSerializable {
    fun toJson(): JSONObject

    fun validate()
}
