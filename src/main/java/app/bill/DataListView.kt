package app.bill

/**
 * A presenter callback of a bill whose details are data lists.
 */
interface DataListView : BaseUpdater
