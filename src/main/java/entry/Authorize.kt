/*
 * Carries version strings, a day count and time strings, as a BaseResponse.
 */
package entry

data class Authorize(
    val BSVersion: String,
    val CSVersion: String,
    val Day: Int,
    val LastTime: String,
    val NowTime: String,
    val Version: String
) : BaseResponse()
