package api

/** A file sent as the request body (FileRequestBody under another name). */
typealias FileBody = app.api.FileRequestBody
