package app.bill

/**
 * The presenter as a goods list of items T sees it (the lists of the BaseGoodsPresenter screens).
 */
interface ListPresenter<T>
