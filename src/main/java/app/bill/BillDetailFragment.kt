package app.bill

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

/**
 * Header form of the 仓库要货单 (warehouse requisition, type 119, BillPresenter3): the common
 * header fields of the stock bills, with the requesting warehouse as the bill's store.
 */
class BillDetailFragment : BillFragment<PageIndexed>(), ItemRenderer {

    override fun getShowItems(): List<BillShownItem> = listOf(
        BillShownItem("orderdate", "单据日期", "orderdate", ViewType.Text + ShowType.DATA + ClickType.DATE, authKey = "[允许修改单据日期]"),
        BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT, authKey = "[允许修改单据编号]"),
        BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
        BillShownItem("storeid", "要货仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
        BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART),
        BillShownItem("auditid", "审核人", "audit", ViewType.Text + ShowType.NORMAL_TEXT),
        BillShownItem("notes", "摘要", "notes", ViewType.InputText + ShowType.NORMAL_TEXT),
        BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT)
    )
}
