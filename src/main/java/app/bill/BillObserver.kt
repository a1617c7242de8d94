package app.bill

/**
 * Marker interface that adds no members to BaseUpdater.
 */
interface BillObserver : BaseUpdater
