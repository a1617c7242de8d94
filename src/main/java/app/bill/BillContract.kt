/*
 * Names a bill contract type that adds no members to BaseUpdater.
 */
package app.bill

interface BillContract : BaseUpdater
