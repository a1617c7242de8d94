package app.callback

/** The printer-pick listener, imported under this package too. */
typealias OnItemListener = app.listener.OnItemListener
