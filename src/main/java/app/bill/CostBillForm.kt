/*
 * Builds the field list for a bill form whose fields include a partner, warehouse, settlement
 * unit, account, payment amount and cost settlement, cost account and cost payment amount. Each
 * BillShownItem pairs a key, a display label and a second field name with a flag made by adding a
 * ViewType, a ShowType and optionally a ClickType. Some items also carry an authKey of bracketed
 * permission names. The base list is then changed by build flag: local builds gain extra items,
 * and other builds instead write a fixed invoice value through delegateItem.
 */
package app.bill

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import app.util.BuildFlags

/**
 * Only getShowItems is overridden here, with BillFragment parameterised by AmountCallback.
 */
class CostBillForm : BillFragment<AmountCallback>(), AmountVisitor {
    /**
     * The base list has 17 items; a local build returns 19, or 18 when billData.isFlagged is true.
     * The costpaymoney authKey joins two permission names with &&, and the costaccount item passes
     * its bracketed string positionally rather than as authKey.
     */
    override fun getShowItems(): MutableList<BillShownItem>
        = mutableListOf(
            BillShownItem(
                "orderdate", "单据日期", "orderdate",
                ViewType.Text + ShowType.DATA + ClickType.DATE,
                authKey = "[允许修改单据日期]"
            ),
            BillShownItem(
                "orderno", "单据编号", "orderno",
                ViewType.InputText + ShowType.NORMAL_TEXT,
                authKey = "[允许修改单据编号]"
            ),
            BillShownItem(
                "partnerid",
                "往来单位",
                "partner",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
            ),
            BillShownItem(
                "staffid",
                "经手人",
                "staff",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
            ),
            BillShownItem(
                "outstockid",
                "出库仓库",
                "outstock",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
            ),
            BillShownItem(
                "settleid",
                "结算单位",
                "settle",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
            ),
            BillShownItem(
                "departid",
                "部门",
                "depart",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART
            ),
            BillShownItem(
                "alreadypay",
                "此前应付",
                "alreadypay",
                ViewType.Text + ShowType.MONEY
            ),
            BillShownItem(
                "alreadyprepay",
                "此前预付",
                "alreadyprepay",
                ViewType.Text + ShowType.MONEY
            ),
            BillShownItem(
                "accountid",
                "收款账户",
                "account",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ACCOUNT
            ),
            BillShownItem(
                "paymoney",
                "收款金额",
                "paymoney",
                ViewType.InputText + ShowType.MONEY
            ),
            BillShownItem("auditid", "审核人", "audit", ViewType.Text + ShowType.NORMAL_TEXT, authKey = "[操作员可以选择审核人]"),
            BillShownItem("notes", "摘要", "notes", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem(
                "additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT
            ),
            BillShownItem(
                "costsettleid",
                "费用结算单位",
                "costsettle",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
            ),
            BillShownItem(
                "costaccount",
                "成本费用收款账户",
                "costaccount",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ACCOUNT,
                "[costaccount]"
            ),
            BillShownItem(
                "costpaymoney",
                "成本费用收款金额",
                "costpaymoney",
                ViewType.InputText + ShowType.MONEY,
                authKey = "[查看成本权限]&&[查看金额权限]"
            )
        ).apply {
            // The flag is read on every call, so whenever it is off each call to getShowItems also
            // writes to delegateItem.
            if (BuildFlags.isLocal) {
                // The photo item is appended only when isFlagged is false.
                if (!billData.isFlagged) {
                    add(BillShownItem("billPhotos", "单据图片", "billPhotos", ViewType.Custom.toFlag()))
                }
                // Runs after the append and inserts at index 2, putting the invoice spinner after
                // orderdate and orderno and before partnerid; the appended photo item stays last.
                add(2, BillShownItem("invoicePos", "发票类型", "invoiceName", ViewType.Spinner.toFlag()))
            } else {
                // With no invoice spinner shown, the "invoice" value is set to 1 on every call.
                delegateItem.writeValue(null, "invoice", 1)
            }
        }
}
