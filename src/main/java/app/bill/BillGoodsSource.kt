package app.bill

/**
 * Master form of the stocktake-collection bill (BillDetailPresenter, type 1002).
 */
interface BillGoodsSource : BaseContract<BillItem, BillContract>
