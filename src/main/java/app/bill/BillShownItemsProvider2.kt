/*
 * Supplies the ordered header fields a bill screen shows, chosen by the bill's order type id.
 * getShowItems reads billData.orderTypeId and returns one of five fixed lists of BillShownItem
 * descriptors. Each descriptor has a key (often ending in id), a label, a shorter name, a flag set
 * built by adding ViewType, ShowType and optional ClickType values, and, on some rows, an authKey.
 * Every list opens with orderdate and orderno and closes with auditid, notes and additional, and
 * those three authKey rows recur in each list, so only the middle rows differ between types.
 */
package app.bill

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

/**
 * Open so subclasses can replace getShowItems; apart from the ItemSource2 field list, all
 * behaviour comes from BaseBillFragment.
 */
open class BillShownItemsProvider2 : BaseBillFragment<BillItem, TypedContract<BillItem>>(), ItemSource2<BillInfo, BillItem> {

    /**
     * An expression body, so a fresh list is built and billData is read again on every call; any
     * order type other than 100, 101, 102, 103 or 105 reaches the else branch and throws
     * NotImplementedError, so callers must only ask for those five.
     */
    override fun getShowItems(): List<BillShownItem>
        = when (billData.orderTypeId) {
            // Type 101 has eleven rows in the same order as type 100; only the labels of
            // alreadypay and alreadyprepay differ (应收/此前预收 here versus 应付/此前预付), so an edit to one
            // of these lists must be mirrored in the other to keep them aligned.
            101 -> listOf(
                BillShownItem("orderdate", "单据日期", "orderdate", (ViewType.Text + ShowType.DATA + ClickType.DATE), authKey = "[允许修改单据日期]"),
                BillShownItem("orderno", "单据编号", "orderno", (ViewType.InputText + ShowType.NORMAL_TEXT), authKey = "[允许修改单据编号]"),
                BillShownItem("partnerid", "往来单位", "partner", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER)),
                BillShownItem("staffid", "经手人", "staff", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF)),
                BillShownItem("settleid", "结算单位", "settle", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER)),
                BillShownItem("departid", "部门", "depart", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART)),
                BillShownItem("alreadypay", "应收", "alreadypay", (ViewType.Text + ShowType.MONEY)),
                BillShownItem("alreadyprepay", "此前预收", "alreadyprepay", (ViewType.Text + ShowType.MONEY)),
                BillShownItem("auditid", "审核人", "audit", (ViewType.Text + ShowType.NORMAL_TEXT), authKey = "[操作员可以选择审核人]"),
                BillShownItem("notes", "摘要", "notes", (ViewType.InputText + ShowType.NORMAL_TEXT)),
                BillShownItem("additional", "附加说明", "additional", (ViewType.InputText + ShowType.NORMAL_TEXT))
            )
            // Type 100 matches 101 row for row; its two balance rows are ViewType.Text with
            // ShowType.MONEY and no ClickType, so they only show amounts.
            100 -> listOf(
                BillShownItem("orderdate", "单据日期", "orderdate", (ViewType.Text + ShowType.DATA + ClickType.DATE), authKey = "[允许修改单据日期]"),
                BillShownItem("orderno", "单据编号", "orderno", (ViewType.InputText + ShowType.NORMAL_TEXT), authKey = "[允许修改单据编号]"),
                BillShownItem("partnerid", "往来单位", "partner", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER)),
                BillShownItem("staffid", "经手人", "staff", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF)),
                BillShownItem("settleid", "结算单位", "settle", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER)),
                BillShownItem("departid", "部门", "depart", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART)),
                BillShownItem("alreadypay", "应付", "alreadypay", (ViewType.Text + ShowType.MONEY)),
                BillShownItem("alreadyprepay", "此前预付", "alreadyprepay", (ViewType.Text + ShowType.MONEY)),
                BillShownItem("auditid", "审核人", "audit", (ViewType.Text + ShowType.NORMAL_TEXT), authKey = "[操作员可以选择审核人]"),
                BillShownItem("notes", "摘要", "notes", (ViewType.InputText + ShowType.NORMAL_TEXT)),
                BillShownItem("additional", "附加说明", "additional", (ViewType.InputText + ShowType.NORMAL_TEXT))
            )
            // Type 103 keeps the partner and settle rows but swaps the two balance rows for
            // accountid, picked through ClickType.ACCOUNT, and paymoney, an InputText money row;
            // eleven rows in all.
            103 -> listOf(
                BillShownItem("orderdate", "单据日期", "orderdate", (ViewType.Text + ShowType.DATA + ClickType.DATE), authKey = "[允许修改单据日期]"),
                BillShownItem("orderno", "单据编号", "orderno", (ViewType.InputText + ShowType.NORMAL_TEXT), authKey = "[允许修改单据编号]"),
                BillShownItem("partnerid", "往来单位", "partner", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER)),
                BillShownItem("staffid", "经手人", "staff", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF)),
                BillShownItem("settleid", "结算单位", "settle", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER)),
                BillShownItem("departid", "部门", "depart", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART)),
                BillShownItem("accountid", "付款账户", "account", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ACCOUNT)),
                BillShownItem("paymoney", "付款金额", "paymoney", (ViewType.InputText + ShowType.MONEY)),
                BillShownItem("auditid", "审核人", "audit", (ViewType.Text + ShowType.NORMAL_TEXT), authKey = "[操作员可以选择审核人]"),
                BillShownItem("notes", "摘要", "notes", (ViewType.InputText + ShowType.NORMAL_TEXT)),
                BillShownItem("additional", "附加说明", "additional", (ViewType.InputText + ShowType.NORMAL_TEXT))
            )
            // Type 105 is type 103 without partnerid and settleid, leaving nine rows.
            105 -> listOf(
                BillShownItem("orderdate", "单据日期", "orderdate", (ViewType.Text + ShowType.DATA + ClickType.DATE), authKey = "[允许修改单据日期]"),
                BillShownItem("orderno", "单据编号", "orderno", (ViewType.InputText + ShowType.NORMAL_TEXT), authKey = "[允许修改单据编号]"),
                BillShownItem("staffid", "经手人", "staff", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF)),
                BillShownItem("departid", "部门", "depart", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART)),
                BillShownItem("accountid", "付款账户", "account", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ACCOUNT)),
                BillShownItem("paymoney", "付款金额", "paymoney", (ViewType.InputText + ShowType.MONEY)),
                BillShownItem("auditid", "审核人", "audit", (ViewType.Text + ShowType.NORMAL_TEXT), authKey = "[操作员可以选择审核人]"),
                BillShownItem("notes", "摘要", "notes", (ViewType.InputText + ShowType.NORMAL_TEXT)),
                BillShownItem("additional", "附加说明", "additional", (ViewType.InputText + ShowType.NORMAL_TEXT))
            )
            // Type 102 is type 105 without paymoney: eight rows and no money row at all.
            102 -> listOf(
                BillShownItem("orderdate", "单据日期", "orderdate", (ViewType.Text + ShowType.DATA + ClickType.DATE), authKey = "[允许修改单据日期]"),
                BillShownItem("orderno", "单据编号", "orderno", (ViewType.InputText + ShowType.NORMAL_TEXT), authKey = "[允许修改单据编号]"),
                BillShownItem("staffid", "经手人", "staff", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF)),
                BillShownItem("departid", "部门", "depart", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART)),
                BillShownItem("accountid", "付款账户", "account", (ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ACCOUNT)),
                BillShownItem("auditid", "审核人", "audit", (ViewType.Text + ShowType.NORMAL_TEXT), authKey = "[操作员可以选择审核人]"),
                BillShownItem("notes", "摘要", "notes", (ViewType.InputText + ShowType.NORMAL_TEXT)),
                BillShownItem("additional", "附加说明", "additional", (ViewType.InputText + ShowType.NORMAL_TEXT))
            )
            else -> throw NotImplementedError()
        }
}
