/*
 * Supplies the ordered header fields of a bill form. Each entry pairs a key, a label, a bound
 * field and a combined view, display and click type.
 */
package app.bill

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillFormFragment2 : BillFragment<BillContract>(), BillGoodsSource {
    /**
     * A fresh mutable list is built on every call. For staffid and outstockid, the bound field
     * differs from the key. Only the date and number entries set authKey. Date, staff and
     * warehouse are Text fields opened by a click type, while the rest are free InputText.
     */
    override fun getShowItems(): MutableList<BillShownItem> {
        return mutableListOf(
            BillShownItem(
                "orderdate",
                "单据日期",
                "orderdate",
                ViewType.Text.plus(ShowType.DATA).plus(ClickType.DATE),
                authKey = "[允许修改单据日期]"
            ),
            BillShownItem(
                "orderno",
                "单据编号",
                "orderno",
                ViewType.InputText.plus(ShowType.NORMAL_TEXT),
                authKey = "[允许修改单据编号]"
            ),
            BillShownItem(
                "staffid",
                "经手人",
                "staff",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)
            ),
            BillShownItem(
                "outstockid",
                "仓库",
                "outstock",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STOCK)
            ),
            BillShownItem(
                "notes",
                "摘要",
                "notes",
                ViewType.InputText.plus(ShowType.NORMAL_TEXT)
            ),
            BillShownItem(
                "additional",
                "附加说明",
                "additional",
                ViewType.InputText.plus(ShowType.NORMAL_TEXT)
            )
        )
    }
}
