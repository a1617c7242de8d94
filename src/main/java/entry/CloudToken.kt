package entry

/**
 * DogCheck/GetYunPrintToken 的响应：云打印接口的访问令牌（存入 PrinterCloudApi 的 accessToken）。
 */
class CloudToken : BaseResponse() {
    var accessToken: String = ""
}
