/*
 * Names a bill data source as a DetailView of BillRecord, adding no members.
 */
package app.bill

interface BillDataSource : DetailView<BillRecord>
