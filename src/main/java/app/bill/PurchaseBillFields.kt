/*
 * Supplies the ordered header fields for this bill form: date, number, branch, staff, department,
 * prior prepayment, auditor, summary and extra notes. Each BillShownItem pairs a key and label
 * with a second name and with view, show and click flags added together. The date, number and
 * auditor entries also carry a bracketed permission key.
 */
package app.bill

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class PurchaseBillFields :
    BaseBillFragment<BillItem, TypedContract<BillItem>>(),
    ItemSource2<BillInfo, BillItem> {


    /**
     * A new list is built on each call, so the alreadyprepay label follows the current billData.
     * orderTypeId 154 shows 此前预收 (received in advance), and any other id shows 此前预付 (paid in
     * advance).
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
                "往来机构",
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
                "departid",
                "部门",
                "depart",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART
            ),
            BillShownItem(
                "alreadyprepay",
                if (billData.orderTypeId == 154) "此前预收" else "此前预付",
                "alreadyprepay",
                ViewType.Text + ShowType.MONEY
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
            )
        )
}
