package api

import app.api.FormRequestBody

/**
 * Positional parameters of a server query or upload (goods screens), with whether the loading
 * indicator shows while it runs (shown unless setShowLoading(false)).
 */
class RequestParams(val params: List<Any?>) {

    constructor(vararg params: Any?) : this(params.asList())

    var showLoading: Boolean = true
        private set

    fun setShowLoading(show: Boolean): RequestParams {
        showLoading = show
        return this
    }

    /** The parameters as a request body. */
    fun toBody(): FormRequestBody = FormRequestBody(params)
}
