package datacapture

import app.api.FormRequestBody
import entry.SqlDataResponse
import flow.FlowWarp
import loader.DataLoader

/** Runs query number securityId with the parameters in body through loader. */
fun postDataForm(loader: DataLoader, body: FormRequestBody, securityId: Int): FlowWarp<SqlDataResponse> =
    loader.postData(code = securityId, body = body)
