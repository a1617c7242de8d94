/*
 * Shows a list of names taken from the arguments, each marked as selected or not. onViewCreated
 * sets the keyword, the headers (account and fee columns for account bills, goods columns
 * otherwise) and the title before calling super, so the parent sees them during its own setup.
 */
package app.report

import android.os.Bundle
import android.view.View
import app.util.StringUtils

class GoodsSelectFragment : OrderBillListFragment(){

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        keyword = "bill_setting_detail"
        headers = if (StringUtils.isAccountBill(orderTypeId)) listOf("账户名称","账户编码","费用名称","费用编码","金额")else listOf("名称","编码","数量","单位", "单价")
        fragmentTitle = arguments?.getString("title", "")?:""
        super.onViewCreated(view, savedInstanceState)
    }

    override fun fetchItems(): List<ItemSelection> {
        val goodsItems = arguments?.getStringArray("goodsItems") ?: emptyArray()
        val goodsSelected = arguments?.getStringArray("goodsSelected") ?: emptyArray()

        // A name counts as selected if it appears anywhere in goodsSelected; duplicate names stay
        // as separate rows.
        return goodsItems.mapTo(ArrayList(goodsItems.size)){ name ->
            ItemSelection(name, name in goodsSelected)
        }
    }
}
