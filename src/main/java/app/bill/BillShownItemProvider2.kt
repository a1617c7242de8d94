/*
 * Builds the ordered list of header fields a bill form shows. Each entry pairs a key, a label, a
 * bound field and combined view, show and click flags, and some entries carry an authKey. Order
 * type 5 gets 16 entries with an inbound warehouse (入库仓库) and payable totals. Every other type
 * gets 20 entries with an outbound warehouse (出库仓库), receivable totals and four delivery fields.
 */
package app.bill

import app.util.BuildFlags
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ShowType.NORMAL_TEXT
import entry.ViewType.Custom
import entry.ViewType.InputText
import entry.ViewType.Spinner
import entry.ViewType.Text

class BillShownItemProvider2 : BillFragment<Any>(), ItemValueRenderer {

    /**
     * The .also applies only to the mutableListOf branch, so type 5 never gets the 业务类型 spinner
     * nor the bussType write. For other types, local builds insert the spinner at index 2, between
     * 单据编号 and 往来单位, which makes 21 entries. Other builds instead write bussType 3 through the
     * base fragment, a side effect repeated on each call. The list has to be mutable for that
     * insertion, and the baseFragment cast throws if the fragment is not a BillBaseFragment.
     */
    override fun getShowItems() = if (billData.orderTypeId == 5) listOf(
        BillShownItem("orderdate", "单据日期", "orderdate", Text + ShowType.DATA + ClickType.DATE, authKey = "[允许修改单据日期]"),
        BillShownItem("orderno", "单据编号", "orderno", InputText + NORMAL_TEXT, authKey = "[允许修改单据编号]"),
        BillShownItem("partnerid", "往来单位", "partner", Text + NORMAL_TEXT + ClickType.PARTNER),
        BillShownItem("staffid", "经手人", "staff", Text + NORMAL_TEXT + ClickType.STAFF),
        BillShownItem("storeid", "入库仓库", "stock", Text + NORMAL_TEXT + ClickType.STOCK),
        BillShownItem("settleid", "结算单位", "settle", Text + NORMAL_TEXT + ClickType.PARTNER),
        BillShownItem("departid", "部门", "depart", Text + NORMAL_TEXT + ClickType.DEPART),
        BillShownItem("alreadypay", "此前应付", "alreadypay", Text + ShowType.MONEY),
        BillShownItem("alreadyprepay", "此前预付", "alreadyprepay", Text + ShowType.MONEY),
        BillShownItem("arrivedate", "到货日期", "arrivedate", Text + ShowType.DATA + ClickType.DATE),
        BillShownItem("accountid", "付款账户", "account", Text + NORMAL_TEXT + ClickType.ACCOUNT),
        BillShownItem("paymoney", "付款金额", "paymoney", InputText + ShowType.MONEY),
        BillShownItem("auditid", "审核人", "audit", Text + NORMAL_TEXT, authKey = "[操作员可以选择审核人]"),
        BillShownItem("notes", "摘要", "notes", InputText + NORMAL_TEXT),
        BillShownItem("additional", "附加说明", "additional", InputText + NORMAL_TEXT),
        BillShownItem("billPhotos", "单据图片", "billPhotos", Custom.toFlag())
    ) else mutableListOf(
        BillShownItem("orderdate", "单据日期", "orderdate", Text + ShowType.DATA + ClickType.DATE, authKey = "[允许修改单据日期]"),
        BillShownItem("orderno", "单据编号", "orderno", InputText + NORMAL_TEXT, authKey = "[允许修改单据编号]"),
        BillShownItem("partnerid", "往来单位", "partner", Text + NORMAL_TEXT + ClickType.PARTNER),
        BillShownItem("staffid", "经手人", "staff", Text + NORMAL_TEXT + ClickType.STAFF),
        BillShownItem("outstockid", "出库仓库", "outstock", Text + NORMAL_TEXT + ClickType.STOCK),
        BillShownItem("settleid", "结算单位", "settle", Text + NORMAL_TEXT + ClickType.PARTNER),
        BillShownItem("departid", "部门", "depart", Text + NORMAL_TEXT + ClickType.DEPART),
        BillShownItem("alreadypay", "此前应收", "alreadypay", Text + ShowType.MONEY),
        BillShownItem("alreadyprepay", "此前预收", "alreadyprepay", Text + ShowType.MONEY),
        BillShownItem("arrivedate", "交货日期", "arrivedate", Text + ShowType.DATA + ClickType.DATE),
        BillShownItem("accountid", "收款账户", "account", Text + NORMAL_TEXT + ClickType.ACCOUNT),
        BillShownItem("paymoney", "收款金额", "paymoney", InputText + ShowType.MONEY),
        BillShownItem("auditid", "审核人", "audit", Text + NORMAL_TEXT, authKey = "[操作员可以选择审核人]"),
        BillShownItem("deliveryman", "收货人", "deliveryman", InputText + NORMAL_TEXT),
        BillShownItem("deliveryadd", "收货地址", "deliveryadd", InputText + NORMAL_TEXT + ClickType.ADDRESS),
        BillShownItem("deliveryMobile", "收货人手机", "deliveryMobile", InputText + NORMAL_TEXT),
        BillShownItem("deliveryPhone", "收货人电话", "deliveryPhone", InputText + NORMAL_TEXT),
        BillShownItem("notes", "摘要", "notes", InputText + NORMAL_TEXT),
        BillShownItem("additional", "附加说明", "additional", InputText + NORMAL_TEXT),
        BillShownItem("billPhotos", "单据图片", "billPhotos", Custom.toFlag())
    ).also { result -> if (BuildFlags.isLocal) result.add(2, BillShownItem("bussTypePos", "业务类型", "bussTypeName", Spinner.toFlag())) else (baseFragment as BillBaseFragment).writeValue(null, "bussType", 3) }
}
