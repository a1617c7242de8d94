package app.bill

/** Goods list page of a bill that shows the bill's totals (the goods list of BillPresenter). */
interface TotalView : BillItemSourceB
