/*
 * Two GET endpoints, for a print check and a cloud-print token, each returning FlowWarp.
 */
package app.api

import entry.BaseResponse
import entry.CloudToken
import flow.FlowWarp
import retrofit2.http.GET

interface PrintApi {
    @GET("ReportDocking/PrintCheck")
    fun getPrintCheck(): FlowWarp<BaseResponse>

    @GET("DogCheck/GetYunPrintToken")
    fun getCloudPrintToken():FlowWarp<CloudToken>
}
