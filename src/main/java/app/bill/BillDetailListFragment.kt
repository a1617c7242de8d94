package app.bill

/** The goods list of the purchase bill (进货单, type 0) is JHD_DetailList. */
typealias BillDetailListFragment = JHD_DetailList
