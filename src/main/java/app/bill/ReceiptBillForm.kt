/*
 * Supplies the field list for a receipt bill form: receiving branch, staff, warehouse, department,
 * prior receivable and prepayment, receipt date, account and amount, delivery contact and address,
 * and a price-tracking checkbox. Unlike the other two forms, it returns a read-only list from
 * listOf and applies no build-flag changes. As a result, every build gets the same 17 items in the
 * same order.
 */
package app.bill

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import unnamed.MasterView

/**
 * BillFragment is parameterised with Any, and getShowItems is the only override here.
 */
class ReceiptBillForm : BillFragment<Any>(), MasterView {

    /**
     * Each flag is the sum of a ViewType, a ShowType and an optional ClickType, or
     * ViewType.toFlag() alone for the pricetracked checkbox. The deliveryadd item is an InputText
     * that also carries ClickType.ADDRESS. The date, order number and auditor items carry the same
     * authKey strings as in the cost and transfer forms.
     */
    override fun getShowItems(): List<BillShownItem>
        = listOf(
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
            "branchid",
            "收货机构",
            "branch",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED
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
            "departid",
            "部门",
            "depart",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART
        ),
        BillShownItem(
            "alreadypay",
            "此前应收",
            "alreadypay",
            ViewType.Text + ShowType.MONEY
        ),
        BillShownItem(
            "alreadyprepay",
            "此前预收",
            "alreadyprepay",
            ViewType.Text + ShowType.MONEY
        ),
        BillShownItem(
            "arrivedate",
            "收款日期",
            "arrivedate",
            ViewType.Text + ShowType.DATA + ClickType.DATE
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
        BillShownItem(
            "auditid",
            "审核人",
            "audit",
            ViewType.Text + ShowType.NORMAL_TEXT, authKey = "[操作员可以选择审核人]"
        ),
        BillShownItem("deliveryman", "送货联系人", "deliveryman", ViewType.InputText + ShowType.NORMAL_TEXT),
        BillShownItem("deliveryadd", "送货地址", "deliveryadd", ViewType.InputText + ShowType.NORMAL_TEXT + ClickType.ADDRESS),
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
        BillShownItem(
            "pricetracked", "价格跟踪", "pricetracked", ViewType.CheckedBox.toFlag()
        )
    )
}
