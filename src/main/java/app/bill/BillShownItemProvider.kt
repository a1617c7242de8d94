package app.bill

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

/**
 * Supplies the header fields of a bill form. The order of the list is the order the fields are
 * listed in.
 */
class BillShownItemProvider : BillFragment<BillRecord>(), BillItemSource2 {

    override fun getShowItems(): MutableList<BillShownItem>
        {
            // A new list is built on every read of showItems, so changes one caller makes to it
            // never reach the next read. Where id and prop differ (for example "invoicePos" and
            // "invoiceName"), id names the field and prop names the property it binds to. The view
            // type is a flag combined from a ViewType, an optional ShowType and an optional
            // ClickType. Entries with no ShowType or ClickType use toFlag() alone.
            val list: MutableList<BillShownItem> = mutableListOf(
                    BillShownItem(
                            id = "orderdate",
                            label = "单据日期",
                            prop = "orderdate",
                            viewType = ViewType.Text + ShowType.DATA + ClickType.DATE,
                            description = "[允许修改单据日期]"
                    ),
                    BillShownItem(
                            id = "orderno",
                            label = "单据编号",
                            prop = "orderno",
                            viewType = ViewType.InputText + ShowType.NORMAL_TEXT,
                            description = "[允许修改单据编号]"
                    ),
                    BillShownItem(
                            id = "invoicePos",
                            label = "发票类型",
                            prop = "invoiceName",
                            viewType = ViewType.Spinner.toFlag()
                    ),
                    BillShownItem(
                            id = "bussTypePos",
                            label = "业务类型",
                            prop = "bussTypeName",
                            viewType = ViewType.Spinner.toFlag()
                    ),
                    BillShownItem(
                            id = "partnerid",
                            label = "往来单位",
                            prop = "partner",
                            viewType = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
                    ),
                    BillShownItem(
                            id = "staffid",
                            label = "经手人",
                            prop = "staff",
                            viewType = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
                    ),
                    BillShownItem(
                            id = "storeid",
                            label = "入库仓库",
                            prop = "stock",
                            viewType = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
                    ),
                    BillShownItem(
                            id = "outstockid",
                            label = "出库仓库",
                            prop = "outstock",
                            viewType = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
                    ),
                    BillShownItem(
                            id = "settleid",
                            label = "结算单位",
                            prop = "settle",
                            viewType = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
                    ),
                    BillShownItem(
                            id = "departid",
                            label = "部门",
                            prop = "depart",
                            viewType = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART,
                    ),
                    BillShownItem(
                            id = "alreadypay",
                            label = "此前应收",
                            prop = "alreadypay",
                            viewType = ViewType.Text + ShowType.MONEY
                    ),
                    BillShownItem(
                            id = "alreadyprepay",
                            label = "此前预收",
                            prop = "alreadyprepay",
                            viewType = ViewType.Text + ShowType.MONEY
                    ),
                    BillShownItem(
                            id = "accountid",
                            label = "收款账户",
                            prop = "account",
                            viewType = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ACCOUNT
                    ),
                    BillShownItem(
                            id = "paymoney",
                            label = "收款金额",
                            prop = "paymoney",
                            viewType = ViewType.InputText + ShowType.MONEY
                    ),
                    BillShownItem(
                            id = "差额",
                            label = "差额",
                            prop = "差额",
                            viewType = ViewType.Text + ShowType.MONEY
                    ),
                    BillShownItem(
                            id = "应收金额",
                            label = "应收金额",
                            prop = "应收金额",
                            viewType = ViewType.Text + ShowType.MONEY
                    ),
                    BillShownItem(
                            id = "auditid",
                            label = "审核人",
                            prop = "audit",
                            viewType = ViewType.Text + ShowType.NORMAL_TEXT,
                            description = "[操作员可以选择审核人]"
                    ),
                    BillShownItem(
                            id = "notes",
                            label = "摘要",
                            prop = "notes",
                            viewType = ViewType.InputText + ShowType.NORMAL_TEXT
                    ),
                    BillShownItem(
                            id = "additional",
                            label = "附加说明",
                            prop = "additional",
                            viewType = ViewType.InputText + ShowType.NORMAL_TEXT
                    ),
                    BillShownItem(
                            id = "pricetracked",
                            label = "价格跟踪",
                            prop = "pricetracked",
                            viewType = ViewType.CheckedBox.toFlag()
                    )
            )
            // The photo field is added only when billData is not flagged. When it is added, it
            // always comes last, after the fixed fields.
            if (!billData.isFlagged) {
                list.add(
                        BillShownItem(
                                id = "billPhotos",
                                label = "单据图片",
                                prop = "billPhotos",
                                viewType = ViewType.Custom.toFlag()
                        )

                )
            }
            // The caller owns this list and may change it freely.
            return list
        }

}
