/*
 * Declares no members; only G, bounded by S, reaches BaseContract.
 */
package app.bill

interface ItemSource2<S, G : S> : BaseContract<G, TypedContract<G>>
