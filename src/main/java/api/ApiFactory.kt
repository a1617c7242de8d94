package api

/** Makes the data loader of a screen (LoaderFactory under another name). */
typealias ApiFactory = app.api.LoaderFactory
