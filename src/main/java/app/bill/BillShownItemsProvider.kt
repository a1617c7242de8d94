/*
 * Supplies the fixed set of header fields a bill form shows, one BillShownItem per field, as the
 * ShowItemsSource of a BillFragment. Each entry pairs a field key and a label with a field name
 * and a display spec. The spec is built by adding a view type, a show type and, for some entries,
 * a click type.
 */
package app.bill

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import unnamed.ShowItemsSource

class BillShownItemsProvider : BillFragment<Any>(), ShowItemsSource {

    /**
     * The list has fifteen entries and is rebuilt on every call. InputText entries take typed
     * text, while Text entries show values and may carry a click type such as DATE, STAFF or
     * STOCK. MONEY entries hold amounts. Only orderdate, orderno and auditid carry an authKey.
     * pricetracked alone uses a checkbox flag with no show type.
     */
    override fun getShowItems() = listOf(
            BillShownItem("orderdate", "单据日期", "orderdate",
                    ViewType.Text.plus(ShowType.DATA).plus(ClickType.DATE),
                    authKey = "[允许修改单据日期]"),
            BillShownItem("orderno", "单据编号", "orderno",
                    ViewType.InputText.plus(ShowType.NORMAL_TEXT),
                    authKey = "[允许修改单据编号]"),
            BillShownItem("branchid", "发货机构", "branch",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ORGANIZED)),
            BillShownItem("staffid", "经手人", "staff",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)),
            BillShownItem("outstockid", "出库仓库", "outstock",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STOCK)),
            BillShownItem("departid", "部门", "depart",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.DEPART)),
            BillShownItem("alreadypay", "此前应付", "alreadypay",
                    ViewType.Text.plus(ShowType.MONEY)),
            BillShownItem("alreadyprepay", "此前预付", "alreadyprepay",
                    ViewType.Text.plus(ShowType.MONEY)),
            BillShownItem("arrivedate", "收款日期", "arrivedate",
                    ViewType.Text.plus(ShowType.DATA).plus(ClickType.DATE)),
            BillShownItem("accountid", "收款账户", "account",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ACCOUNT)),
            BillShownItem("paymoney", "收款金额", "paymoney",
                    ViewType.InputText.plus(ShowType.MONEY)),
            BillShownItem("auditid", "审核人", "audit",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT), authKey = "[操作员可以选择审核人]"),
            BillShownItem("notes", "摘要", "notes",
                    ViewType.InputText.plus(ShowType.NORMAL_TEXT)),
            BillShownItem("additional", "附加说明", "additional",
                    ViewType.InputText.plus(ShowType.NORMAL_TEXT)),
            BillShownItem("pricetracked", "价格跟踪", "pricetracked",
                    ViewType.CheckedBox.toFlag())
    )
}
