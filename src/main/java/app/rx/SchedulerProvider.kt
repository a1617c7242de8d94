package app.rx

/** The dispatchers for flows, imported under this package too. */
typealias SchedulerProvider = scheduler.SchedulerProvider
