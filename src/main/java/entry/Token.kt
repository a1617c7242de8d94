package entry

/**
 * Answer of GETKEYBYTEL.API: the session key of a phone number ("" when refused, the reason in
 * Result).
 */
class Token : BaseResponse() {
    var key: String? = ""
}
