package app.bill

/**
 * Goods list of the bill of type 153 (BillPresenter4): the plain goods list of BaseBillFragment3,
 * with the add/scan actions, shown columns and totals of the base.
 */
class BillFooterFragment : BaseBillFragment3<ListPresenter<BillEntry>>()
