/*
 * Declares the header fields of an order bill as a fixed list of shown items. Each item pairs a
 * key, a label and a bound field with a combined view, show and click type. The date field opens a
 * date picker, while branch, staff and department open choosers. Plain InputText fields are typed
 * directly.
 */
package app.bill

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import unnamed.MasterView3

class OrderHeaderItems : BillFragment<Any?>(), MasterView3 {

    /**
     * Builds a new list on every call. Where present, the sixth argument is a bracketed permission
     * name such as "[允许修改单据日期]". Here that applies to the date, the number and the auditor, whose
     * field has no click type.
     */
    override fun getShowItems(): MutableList<BillShownItem>
        = mutableListOf<BillShownItem>(
            BillShownItem(
                "orderdate",
                "单据日期",
                "orderdate",
                ViewType.Text.plus(ShowType.DATA).plus(ClickType.DATE),
                "",
                "[允许修改单据日期]"
            ),
            BillShownItem(
                "orderno", "单据编号", "orderno",
                ViewType.InputText.plus(ShowType.NORMAL_TEXT),
                "",
                "[允许修改单据编号]"
            ),
            BillShownItem(
                "branchid",
                "要货机构",
                "branch",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(
                    ClickType.ORGANIZED
                )
            ),
            BillShownItem(
                "staffid",
                "业务员",
                "staff",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(
                    ClickType.STAFF
                )
            ),
            BillShownItem(
                "departid",
                "部门",
                "depart",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(
                    ClickType.DEPART
                )
            ),
            BillShownItem(
                "auditid", "审核人", "audit",
                ViewType.Text.plus(ShowType.NORMAL_TEXT), "", "[操作员可以选择审核人]"
            ),
            BillShownItem(
                "deliveryman", "联系人", "deliveryman",
                ViewType.InputText.plus(ShowType.NORMAL_TEXT)
            ),
            BillShownItem(
                "deliveryadd", "联系电话", "deliveryadd",
                ViewType.InputText.plus(ShowType.NORMAL_TEXT)
            ),
            BillShownItem(
                "phone", "移动电话", "phone",
                ViewType.InputText.plus(ShowType.NORMAL_TEXT)
            ),
            BillShownItem(
                "notes", "摘要", "notes",
                ViewType.InputText.plus(ShowType.NORMAL_TEXT)
            ),
            BillShownItem(
                "additional", "附加说明", "additional",
                ViewType.InputText.plus(ShowType.NORMAL_TEXT)
            ),
            BillShownItem(
                "message", "处理说明", "message",
                ViewType.InputText.plus(ShowType.NORMAL_TEXT)
            )
        )
}
