/*
 * Makes BillView3 typed on G, a subtype of S, with TypedContract<G>.
 */
package app.bill

interface ItemSource<S, G : S> : BillView3<G, TypedContract<G>>
