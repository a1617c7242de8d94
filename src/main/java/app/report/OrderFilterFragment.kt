/*
 * Filter form for an order list with date, order number, handler, warehouse and reference-state
 * rows. bindSpinner fills the state spinner itself. On search, onClick records history and opens
 * OrdersListFragment with a copy of this fragment's arguments plus a list type name and a title.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.bill.ParcelableBundle
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class OrderFilterFragment : BaseBillFragment() {

    /**
     * 设置为状态
     */
    override fun bindSpinner(spinner: Spinner, item: BillShownItem) {
        val bundle = parcelableBundle
        // Only the billState row uses the inventory status list; other spinners are bound by the
        // base class.
        if (item.key == "billState") {
            val adapter = ArrayAdapter(
                requireContext(),
                R.layout.spinneritem,
                R.id.textView,
                resources.getStringArray(R.array.inventory_status)
            );
            spinner.adapter = adapter
            // The stored value is used as the list position; when none is stored it falls back to
            // 0, the first entry.
            val position = (bundle as ParcelableBundle).readValue<Int>(Int::class.java, null, item.key) ?: 0
            spinner.setSelection(position)
        } else {
            super.bindSpinner(spinner, item)
        }
    }

    override fun getShowItems(): MutableList<BillShownItem> {
        val text=ShowType.NORMAL_TEXT
        return mutableListOf(
            BillShownItem("日期", "日期", "日期",ViewType.Custom.toFlag() ),
            BillShownItem("orderno", "单据编号", "orderno",ViewType.InputText+text),
            BillShownItem("staffid", "经手人", "staff",ViewType.Text+text+ClickType.STAFF),
            BillShownItem("stockid", "仓库", "stock",ViewType.Text+text+ClickType.STOCK),
            BillShownItem("billState", "引用状态", "",ViewType.Spinner.toFlag())
        );
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.search->{
                recordHistory();
                // Both the list type name and the title come from the "name" argument, the title
                // being that name followed by the list suffix.
                val args= Bundle(requireArguments());
                args.putString("ordertypename",arguments?.getString("name"));
                args.putString("title",arguments?.getString("name") + "列表")
                val fragment=OrdersListFragment();
                fragment.arguments=args;
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
            else ->super.onClick(v)
        }
    }
}
