package entry

/**
 * Common part of the server's JSON answers: {"success":1,"isSuccess":1,"Result":""}. Gson fills
 * the fields by these names; Result carries the message (the error text on failure).
 */
open class BaseResponse {
    @JvmField
    var success: Int = 0

    @JvmField
    var isSuccess: Int = 0

    @JvmField
    var Result: String? = ""

    /** Returns true when either success flag is set, else throws with the server's message. */
    fun requireSuccess(): Boolean {
        if (success == 1 || isSuccess == 1) return true
        throw IllegalStateException(Result?.takeIf { it.isNotEmpty() } ?: "请求失败")
    }
}
