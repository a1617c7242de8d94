/*
 * Filter form for serial-number status with date, serial, goods, handler, partner and warehouse
 * rows. On search it records history and opens StockStatisticFragment, which reads a "serial"
 * argument, on a copy of this fragment's arguments.
 */
package app.report

import android.os.Bundle
import android.view.View
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class SerialStateFragment : BaseBillFragment() {


    override fun getShowItems(): MutableList<BillShownItem> {
        // Every non-date row shares the normal text style, and the picker rows also carry a click
        // type.
        val text= ShowType.NORMAL_TEXT;

        return mutableListOf(
            BillShownItem("日期", "日期", "日期",ViewType.Custom.toFlag() ),
            BillShownItem("serial", "序列号", "serial",ViewType.InputText+text),
                BillShownItem("goodsid", "商品名称", "goodsname",ViewType.Text+text+ClickType.GOODS),
            BillShownItem("staffid", "经手人", "staff",ViewType.Text+text+ClickType.STAFF),
                BillShownItem("partnerid", "往来单位", "partner",ViewType.Text+text+ClickType.PARTNER),
                BillShownItem("stockid", "仓库", "stock",ViewType.Text+text+ClickType.STOCK));
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.search->{
                // History is recorded before leaving the form.
                recordHistory();
                val args= Bundle(requireArguments());
                // Read from the copy, which holds the same entries as the arguments; an absent
                // name gives an empty string.
                args.putString("ordertypename",args.getString("name","") );
                args.putString("title","序列号状态列表")
                val fragment=StockStatisticFragment();
                fragment.arguments=args;
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
            else ->super.onClick(v)
        }
    }


}
