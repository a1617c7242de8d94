package unnamed

import app.bill.BaseUpdater

/**
 * BillFormPresenter as its header form and type list see it.
 */
interface BillFormView : BillListPresenter, BaseUpdater
