package entry

import com.google.gson.annotations.SerializedName

/**
 * 云打印（映美 MCP）接口的响应包装：{"return_code":0,"return_msg":"","return_data":…}。
 * return_code 为 0 表示成功。参数化类型由 BaseResponseFactory / BaseResponseTypeAdapter 解析，
 * 子类（如 PrintTaskResponse）按字段名由 Gson 直接解析。
 */
open class CloudBaseResponse<T>(
    @SerializedName("return_code")
    var returnCode: Int = 0,
    @SerializedName("return_data")
    var returnData: T? = null,
    @SerializedName("return_msg")
    var returnMsg: String = ""
) {

    fun isSuccess(): Boolean = returnCode == 0

    /** 失败时给用户看的说明：服务器的 return_msg，没有时为错误码 */
    fun failedMsg(): String =
        if (returnMsg.isNotEmpty()) returnMsg else "云打印请求失败($returnCode)"

    /** 成功返回 true，否则以服务器的说明抛出 */
    fun requireSuccess(): Boolean {
        if (isSuccess()) return true
        throw IllegalStateException(failedMsg())
    }
}
