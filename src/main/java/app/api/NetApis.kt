/*
 * Declares the HTTP endpoints that Retrofit turns into calls against ApiClient.baseUrl, each
 * returned as a FlowWarp by the call adapter. Most endpoints take a UID query marked encoded, so
 * its value goes out without percent-escaping. By default that value is the user ID and book name
 * joined by '/'. Upload methods send FileRequestBody or BundleRequestBody as the body and describe
 * the item in query parameters.
 */
package app.api

import com.fensatra.t1fxzyb.activity.BaseApplication
import com.google.gson.JsonObject
import entry.Authorize
import entry.BaseResponse
import entry.BillImage
import entry.SqlDataResponse
import entry.Token
import flow.FlowWarp
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Tag

interface NetApis {
    /**
     * This fixed Content-Type header is sent in place of the multipart type the body reports.
     */
    @Headers("Content-Type: application/json; charset=gb2312")
    @POST("Bill2.api")
    fun postBillData(
        @Query(value = "UID", encoded = true) uid: String = BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
        @Body body: BundleRequestBody): FlowWarp<JsonObject>

    @GET("Info.api")
    fun getInfo(@Query(value = "UID") uid: String): FlowWarp<Authorize>

    /**
     * Param is a non-String object, so Retrofit turns it into query text through its string
     * conversion, which falls back to toString().
     */
    @GET("DataOffLine.api")
    fun dataOffLine(@Query(value = "UID", encoded = true) uid: String, @Query("Call") call: Int, @Query("Param") param: FormRequestBody): FlowWarp<BaseResponse>

    @POST("PostData.api")
    fun postData(
        @Query(value = "UID", encoded = true) uid: String = BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
        @Query("Call") call: Int,
        @Body body: FormRequestBody,
        @Tag cp: Boolean?): FlowWarp<SqlDataResponse>

    @GET("Test.api")
    fun test(
        ): FlowWarp<BaseResponse>
    /**
     * This overload calls the same endpoint as the one above but sets no request tag.
     */
    @POST("PostData.api")
    fun postData(
        @Query(value = "UID", encoded = true) uid: String = BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
        @Query("Call") call: Int,
        @Body body: FormRequestBody)
            : FlowWarp<SqlDataResponse>


    /**
     * Returns the raw ResponseBody, unparsed, for the caller to read and close.
     */
    @GET("GetFileData.api")
    fun getFileData(@Query(value = "UID", encoded = true) uid: String, @Query("Call") call: Int, @Query("Param") param: String): FlowWarp<ResponseBody>


    @POST("addBSImageBill.api")
    fun addBillImage(@Query(value = "UID", encoded = true) uid: String, @Query("Param") param: BillImage, @Body body: FileRequestBody): FlowWarp<BaseResponse>

    @POST("addBSimage2.api")
    fun addGoodsImage(@Query(value = "UID", encoded = true) uid: String = BaseApplication.getUID() + "/" + BaseApplication.getBookName(), @Query("Param", encoded = true) param: String, @Body body: FileRequestBody): FlowWarp<BaseResponse>

    @GET("PassWord.api")
    fun checkPassword(@Query("UID", encoded = true) uid: String, @Query("PassWord") passWord: String, @Query("PassCode") passCode: String, @Query("id") id: String): FlowWarp<BaseResponse>

    @GET("GETKEYBYTEL.API")
    fun getKeyByTel(@Query("TEL") tel: String, @Query("Key") key: String): FlowWarp<Token>


    @POST("AddMobPhotos.api")
    fun addMobPhotos(@Query("UID", encoded = true) uid: String, @Query("Param", encoded = true) param: String, @Body body: FileRequestBody): FlowWarp<BaseResponse>

    @GET("ZTlist.api")
    fun getZtList(@Query("UID") uid: String, @Query("TEL") tel: String): FlowWarp<SqlDataResponse>

}
