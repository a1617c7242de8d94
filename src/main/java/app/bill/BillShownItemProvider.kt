/*
 * Builds the descriptors of the fields a bill shows. Each entry pairs a data key with a title, the
 * key its display text is read from, and a type flag combining view, display and click kinds; some
 * entries also carry an authority key. A fresh list is built on each call in a fixed order, and a
 * photo entry is appended only when the bill data is not flagged.
 */
package app.bill

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

/**
 * Bill fragment over BillRecord that supplies its shown items through BillItemSource2, reading
 * billData from the base fragment.
 */
class BillShownItemProvider : BillFragment<BillRecord>(), BillItemSource2 {

    /**
     * Returns a new MutableList on every call, so a caller may add or remove entries without
     * changing what the next call returns. Click kinds are spread as follows: DATE for orderdate,
     * PARTNER for both partnerid and settleid, STOCK for both storeid and outstockid, and STAFF,
     * DEPART and ACCOUNT for staffid, departid and accountid.
     */
    override fun getShowItems(): MutableList<BillShownItem>
        {
            // Twenty fixed entries. key and showKey differ for ten of them (for example partnerid
            // is shown from partner and invoicePos from invoiceName), so the stored value and the
            // displayed text come from separate fields. Entries with a single kind use toFlag();
            // the others add flags with +, as in ViewType.Text + ShowType.DATA + ClickType.DATE
            // for orderdate. Only orderdate, orderno and auditid set an authKey. Five entries use
            // ShowType.MONEY, and only paymoney among them is InputText.
            val list: MutableList<BillShownItem> = mutableListOf(
                    BillShownItem(
                            key = "orderdate",
                            title = "单据日期",
                            showKey = "orderdate",
                            typeFlag = ViewType.Text + ShowType.DATA + ClickType.DATE,
                            authKey = "[允许修改单据日期]"
                    ),
                    BillShownItem(
                            key = "orderno",
                            title = "单据编号",
                            showKey = "orderno",
                            typeFlag = ViewType.InputText + ShowType.NORMAL_TEXT,
                            authKey = "[允许修改单据编号]"
                    ),
                    BillShownItem(
                            key = "invoicePos",
                            title = "发票类型",
                            showKey = "invoiceName",
                            typeFlag = ViewType.Spinner.toFlag()
                    ),
                    BillShownItem(
                            key = "bussTypePos",
                            title = "业务类型",
                            showKey = "bussTypeName",
                            typeFlag = ViewType.Spinner.toFlag()
                    ),
                    BillShownItem(
                            key = "partnerid",
                            title = "往来单位",
                            showKey = "partner",
                            typeFlag = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
                    ),
                    BillShownItem(
                            key = "staffid",
                            title = "经手人",
                            showKey = "staff",
                            typeFlag = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
                    ),
                    BillShownItem(
                            key = "storeid",
                            title = "入库仓库",
                            showKey = "stock",
                            typeFlag = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
                    ),
                    BillShownItem(
                            key = "outstockid",
                            title = "出库仓库",
                            showKey = "outstock",
                            typeFlag = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
                    ),
                    BillShownItem(
                            key = "settleid",
                            title = "结算单位",
                            showKey = "settle",
                            typeFlag = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
                    ),
                    BillShownItem(
                            key = "departid",
                            title = "部门",
                            showKey = "depart",
                            typeFlag = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART,
                    ),
                    BillShownItem(
                            key = "alreadypay",
                            title = "此前应收",
                            showKey = "alreadypay",
                            typeFlag = ViewType.Text + ShowType.MONEY
                    ),
                    BillShownItem(
                            key = "alreadyprepay",
                            title = "此前预收",
                            showKey = "alreadyprepay",
                            typeFlag = ViewType.Text + ShowType.MONEY
                    ),
                    BillShownItem(
                            key = "accountid",
                            title = "收款账户",
                            showKey = "account",
                            typeFlag = ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ACCOUNT
                    ),
                    BillShownItem(
                            key = "paymoney",
                            title = "收款金额",
                            showKey = "paymoney",
                            typeFlag = ViewType.InputText + ShowType.MONEY
                    ),
                    BillShownItem(
                            key = "差额",
                            title = "差额",
                            showKey = "差额",
                            typeFlag = ViewType.Text + ShowType.MONEY
                    ),
                    BillShownItem(
                            key = "应收金额",
                            title = "应收金额",
                            showKey = "应收金额",
                            typeFlag = ViewType.Text + ShowType.MONEY
                    ),
                    BillShownItem(
                            key = "auditid",
                            title = "审核人",
                            showKey = "audit",
                            typeFlag = ViewType.Text + ShowType.NORMAL_TEXT,
                            authKey = "[操作员可以选择审核人]"
                    ),
                    BillShownItem(
                            key = "notes",
                            title = "摘要",
                            showKey = "notes",
                            typeFlag = ViewType.InputText + ShowType.NORMAL_TEXT
                    ),
                    BillShownItem(
                            key = "additional",
                            title = "附加说明",
                            showKey = "additional",
                            typeFlag = ViewType.InputText + ShowType.NORMAL_TEXT
                    ),
                    BillShownItem(
                            key = "pricetracked",
                            title = "价格跟踪",
                            showKey = "pricetracked",
                            typeFlag = ViewType.CheckedBox.toFlag()
                    )
            )
            // The photos entry goes after all fixed ones, giving 21 items when isFlagged is false
            // and 20 when it is true.
            if (!billData.isFlagged) {
                list.add(
                        BillShownItem(
                                key = "billPhotos",
                                title = "单据图片",
                                showKey = "billPhotos",
                                typeFlag = ViewType.Custom.toFlag()
                        )

                )
            }
            return list
        }

}
