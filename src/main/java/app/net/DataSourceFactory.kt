package app.net

/** Makes the data loader of a screen, online or offline (LoaderFactory under another name). */
typealias DataSourceFactory = app.api.LoaderFactory
