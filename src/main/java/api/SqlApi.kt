package api

import app.api.FormRequestBody
import entry.SqlDataResponse
import flow.FlowWarp
import loader.DataLoader

/** Holder of the sqlRequest form callers import; the query itself is DataLoader.sqlRequest. */
interface SqlApi {
    companion object {
        /** Runs query number procId with body (the DataLoader member of the same name). */
        fun DataLoader.sqlRequest(procId: Int, body: FormRequestBody): FlowWarp<SqlDataResponse> =
            fetchSqlData(code = procId, params = body)
    }
}
