package app.bill

/** Goods list page of a bill that shows the bill's totals (type-level contract of its presenter). */
interface TotalView
