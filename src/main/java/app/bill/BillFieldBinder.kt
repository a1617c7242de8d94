/*
 * Builds and binds the fields of a bill form. getShowItems puts together an ordered list of
 * BillShownItem descriptors and adds point and stored-value payment fields only when order-type
 * flags and permissions allow it. A build flag picks between inserting invoice and business-type
 * spinners and writing fixed values for those two keys straight into billView. bindValue then
 * prepares each value view: pointmoney and pointvalue get their own input types and formatters,
 * and every other key goes to the superclass.
 */
package app.bill

import android.text.InputType
import android.view.Gravity
import android.widget.TextView
import app.util.AppUtils
import app.util.BuildFlags
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillFieldBinder : BillFragment<Any>(), BillMaster {
    companion object {

        /**
         * Ignores key and shows the value through AppUtils.formatMoney, for money-style fields.
         */
        private fun setMoneyText(view: TextView, key: String, value: Any) {
            view.text = AppUtils.formatMoney(value)
        }

        /**
         * Ignores key and shows value.toString() unformatted, for the integer point field.
         */
        private fun setPlainText(view: TextView, key: String, value: Any) {
            view.text = value.toString()
        }
    }

    override fun bindValue(value: TextView, showItem: BillShownItem) {
        // Set before the key switch, so the superclass fallback also receives a view already
        // aligned this way.
        value.gravity = Gravity.END or Gravity.CENTER
        value.apply {
            when (showItem.key) {
                "pointmoney" -> {
                    // Decimal numeric keyboard without a sign flag, for an amount of money.
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    // The same formatter instance is bound through FormBinder and registered on
                    // billView under the same key, so both use one formatting rule.
                    val formatter = ViewBinder<TextView> { view, key, value -> setMoneyText(view, key, value) }
                    FormBinder.bindField(billView, showItem.key, value, formatter)
                    (billView as BillBaseFragment).registerTextFormatter(showItem.key, formatter)

                }
                "pointvalue" -> {
                    // Signed whole-number input with no decimal flag, shown as plain text rather
                    // than money.
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                    val formatter = ViewBinder<TextView> { view, key, value -> setPlainText(view, key, value) }
                    FormBinder.bindField(billView, showItem.key, value, formatter)
                    (billView as BillBaseFragment).registerTextFormatter(showItem.key, formatter)
                }
                else -> super.bindValue(value, showItem)
            }
        }
    }

    override fun getShowItems(): List<BillShownItem>
        {
            // Base order matters: the local-build branch later inserts at indexes 2 and 3, which
            // rely on orderdate and orderno being the first two entries.
            val items = mutableListOf(
                    BillShownItem("orderdate", "单据日期", "orderdate", ViewType.Text + ShowType.DATA + ClickType.DATE, authKey = "[允许修改单据日期]"),
                    BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT, authKey = "[允许修改单据编号]"),
                    BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
                    BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
                    BillShownItem("storeid", "入库仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
                    BillShownItem("settleid", "结算单位", "settle", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
                    BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART),
                    BillShownItem("alreadypay", "此前应收", "alreadypay", ViewType.Text + ShowType.MONEY),
                    BillShownItem("alreadyprepay", "此前预收", "alreadyprepay", ViewType.Text + ShowType.MONEY),
                    //payment data
                    BillShownItem("accountid", "付款账户", "account", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ACCOUNT),
                    BillShownItem("paymoney", "付款金额", "paymoney", ViewType.InputText + ShowType.MONEY),
                    BillShownItem("vipCard", "会员卡", "memcardno", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.VIP)
            )
            val orderMap = orderInfo.orderTypeMap
            // Point fields need online mode, a truthy 积分类型 flag, 销售立账类型 false and both point
            // permissions true; a permission entry that is missing or not a Boolean makes its cast
            // throw.
            if (!BaseApplication.isOffMode && AppUtils.toBoolean(orderMap["积分类型"]) &&
                    !(permission["销售立账类型"] as Boolean) && permission["允许兑换积分"] as Boolean && permission["允许积分抵现"] as Boolean) {
                items.addAll(arrayOf(
                        BillShownItem("pointmoney", "积分抵现", "pointmoney", ViewType.InputText + ShowType.MONEY),
                        BillShownItem("pointvalue", "积分兑换", "pointvalue", ViewType.InputText + ShowType.INT)
                ))
            }
            // Decided separately from the point fields: it needs only online mode, the 储值类型 flag
            // and 销售立账类型 false.
            if (!BaseApplication.isOffMode && AppUtils.toBoolean(orderMap["储值类型"]) && !(permission["销售立账类型"] as Boolean)) {
                items.add(
                        BillShownItem("cardpayvalue", "储值支付", "cardpayvalue", ViewType.InputText + ShowType.MONEY)
                )
            }

            // Appended after the optional payment fields, so audit, notes and additional always
            // follow them.
            items.addAll(arrayOf(
                    BillShownItem("auditid", "审核人", "audit", ViewType.Text + ShowType.NORMAL_TEXT, authKey = "[操作员可以选择审核人]"),
                    BillShownItem("notes", "摘要", "notes", ViewType.InputText + ShowType.NORMAL_TEXT),
                    BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT)
            ))
            // Local builds get two spinner fields; otherwise no spinners are added and fixed
            // bussType and invoice values are written to billView instead.
            if (BuildFlags.isLocal) {
                // The photo field is appended at the very end, and only for orders whose isFlagged
                // is false.
                if (!orderInfo.isFlagged) {
                    items.add(
                            BillShownItem("billPhotos", "单据图片", "billPhotos", ViewType.Custom.toFlag())
                    )
                }
                // Inserting at 2 and then 3 gives orderdate, orderno, invoicePos, bussTypePos,
                // partnerid, so partnerid and the fields after it shift down two places.
                items.add(2, BillShownItem("invoicePos", "发票类型", "invoiceName", ViewType.Spinner.toFlag()))
                items.add(3, BillShownItem("bussTypePos", "业务类型", "bussTypeName", ViewType.Spinner.toFlag()))
            } else{
                (billView as BillBaseFragment).writeValue(null, "bussType", 3)
                (billView as BillBaseFragment).writeValue(null, "invoice", 1)
            }
            return items
        }
}
