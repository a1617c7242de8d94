/*
 * Builds the header field list for this bill form: partner, stock, settlement, payment, audit and
 * cost-payment entries in a fixed order. getShowItems starts from nineteen BillShownItem entries.
 * When BuildFlags.isLocal is set, it adds a photo field and an invoice-type spinner. Otherwise it
 * writes an invoice value into the host fragment instead. The order of the mutable list is the
 * order in which the fields are returned.
 */
package app.bill

import app.util.BuildFlags
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

/**
 * getShowItems rebuilds its list on every call, so the isLocal branch and its side effect run each
 * time.
 */
class SaleBillFields :
    BillFragment<BillUpdater>(),
    GoodsLineContract {

    /**
     * Most reference fields use a third argument that differs from their key; for example,
     * partnerid uses partner and invoicePos uses invoiceName.
     */
    override fun getShowItems(): List<BillShownItem>
        {
            // Several entries carry an authKey of bracketed names, and costpaymoney joins two of
            // them with &&. pricetracked is a checkbox flag with no show or click type.
            val extraItems = mutableListOf(
                BillShownItem(
                    "orderdate",
                    "单据日期",
                    "orderdate",
                    ViewType.Text + ShowType.DATA + ClickType.DATE,
                    authKey = "[允许修改单据日期]"
                ),
                BillShownItem(
                    "orderno",
                    "单据编号",
                    "orderno",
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
                    "storeid",
                    "入库仓库",
                    "stock",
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
                    "arrivedate",
                    "付款日期",
                    "arrivedate",
                    ViewType.Text + ShowType.DATA + ClickType.DATE
                ),
                BillShownItem(
                    "accountid",
                    "付款账户",
                    "account",
                    ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ACCOUNT
                ),
                BillShownItem(
                    "paymoney",
                    "付款金额",
                    "paymoney",
                    ViewType.InputText + ShowType.MONEY
                ),
                BillShownItem(
                    "auditid",
                    "审核人",
                    "audit",
                    ViewType.Text + ShowType.NORMAL_TEXT,
                    authKey = "[操作员可以选择审核人]"
                ),
                BillShownItem(
                    "notes",
                    "摘要",
                    "notes",
                    ViewType.InputText + ShowType.NORMAL_TEXT
                ),
                BillShownItem(
                    "additional",
                    "附加说明",
                    "additional",
                    ViewType.InputText + ShowType.NORMAL_TEXT
                ),
                BillShownItem("pricetracked", "价格跟踪", "pricetracked", ViewType.CheckedBox.toFlag()),
                BillShownItem(
                    "costsettleid",
                    "费用结算单位",
                    "costsettle",
                    ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
                ),
                BillShownItem(
                    "costaccount",
                    "成本费用付款账户",
                    "costaccount",
                    ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ACCOUNT,
                    authKey = "[costaccount]"
                ),
                BillShownItem(
                    "costpaymoney",
                    "成本费用付款金额",
                    "costpaymoney",
                    ViewType.InputText + ShowType.MONEY,
                    authKey = "[查看成本权限]&&[查看金额权限]"
                )
            )
            //如果是本地，就添加单据图片和发票类型
            if (BuildFlags.isLocal) {
                // The photo entry is appended after costpaymoney, and only when
                // orderInfo.isFlagged is false.
                if (!orderInfo.isFlagged) {
                    extraItems.add(
                        BillShownItem(
                            "billPhotos",
                            "单据图片",
                            "billPhotos",
                            ViewType.Custom.toFlag()
                        )
                    )
                }
                // This entry is inserted at index 2, between orderno and partnerid. The earlier
                // append lands at the end, so it does not shift this position. Local lists hold 21
                // entries, or 20 when the bill is flagged.
                extraItems.add(
                    2,
                    BillShownItem(
                        "invoicePos",
                        "发票类型",
                        "invoiceName",
                        ViewType.Spinner.toFlag()
                    )
                )
            } else {
                (billFragment as BillBaseFragment).writeValue(
                    null,
                    "invoice",
                    1
                )
            }
            // Non-local builds return the nineteen base entries unchanged, after calling
            // writeValue(null, "invoice", 1) on billFragment cast to BillBaseFragment. That cast
            // throws ClassCastException if billFragment is any other type.
            return extraItems
        }
}
