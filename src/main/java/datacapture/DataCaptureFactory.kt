package datacapture

/** LoaderFactory with a kind that always goes to the server (CaptureFactory under another name). */
typealias DataCaptureFactory = app.api.CaptureFactory
