/*
 * Supplies the fixed list of header fields for a bill with an inbound warehouse and payment
 * details.
 */
package app.bill

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import unnamed.ShowItemsProvider

class PurchaseBillItems : BillFragment<Any>(), ShowItemsProvider {
    /**
     * A new list of 15 BillShownItem entries is built on each call.
     */
    override fun getShowItems(): List<BillShownItem> {
        // Each entry gives a key, a label, a bound field and display flags summed from ViewType,
        // ShowType and ClickType. Date fields are clickable and open a date picker. Branch, staff,
        // store, department and account open their own selectors. The two earlier balances are
        // read-only money text. Order date, order number and auditor also carry a bracketed rule
        // name as their last argument. pricetracked is a bare checkbox.
        return listOf(
            BillShownItem("orderdate", "单据日期", "orderdate", ViewType.Text + ShowType.DATA + ClickType.DATE, "", "[允许修改单据日期]"),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT, "", "[允许修改单据编号]"),
            BillShownItem("branchid", "发货机构", "branch", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("storeid", "入库仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
            BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART),
            BillShownItem("alreadypay", "此前应付", "alreadypay", ViewType.Text + ShowType.MONEY),
            BillShownItem("alreadyprepay", "此前预付", "alreadyprepay", ViewType.Text + ShowType.MONEY),
            BillShownItem("arrivedate", "付款日期", "arrivedate", ViewType.Text + ShowType.DATA + ClickType.DATE),
            BillShownItem("accountid", "付款账户", "account", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ACCOUNT),
            BillShownItem("paymoney", "付款金额", "paymoney", ViewType.InputText + ShowType.MONEY),
            BillShownItem("auditid", "审核人", "audit", ViewType.Text + ShowType.NORMAL_TEXT, "", "[操作员可以选择审核人]"),
            BillShownItem("notes", "摘要", "notes", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("pricetracked", "价格跟踪", "pricetracked", ViewType.CheckedBox.toFlag()),
        )
    }
}
