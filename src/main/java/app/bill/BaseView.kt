package app.bill

/** A page (master form or goods list) of a bill screen, bound to its presenter P. */
interface BaseView<T, P>
