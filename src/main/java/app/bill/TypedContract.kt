/*
 * Generic contract with no members of its own, extending BillPresenter5<G>.
 */
package app.bill

interface TypedContract<G> : BillPresenter5<G>
