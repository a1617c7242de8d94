package app.bill

/**
 * Item-level contract of a bill presenter over items of type T; BillView2 extends it for bill
 * items.
 */
interface BillItemContract<T> : BaseUpdater
