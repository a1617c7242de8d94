package api

/** LoaderFactory with a kind that always goes to the server, under another package. */
typealias CaptureFactory = app.api.CaptureFactory
