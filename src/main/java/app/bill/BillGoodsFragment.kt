/*
 * Runs the goods-entry screen of a bill. The add buttons open the goods picker, but only after
 * hasChanges() passes; the bill's values go to the picker through CommonData.bundle. isEditable()
 * resets the bottom container's layout and, when editing is refused, cuts the summary down to a
 * single retail-amount line. Every bound row gets the retail-price label and a locked price field.
 * showBillData() sets amountPermitted from the retail-price permission.
 */
package app.bill

import android.content.Intent
import android.view.Gravity
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.adapter.RecyclerListAdapter
import app.util.AppUtils
import app.util.ParcelableList
import app.util.ConfigLoader.PermissionMap
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.GoodsSelectListActivity
import entry.BillAmounts
import entry.BillShownItem
import entry.ShowType
import entry.ViewType

class BillGoodsFragment : BaseBillFragment3<PageIndexed>(), BillItemSourceA {
    override fun onClick(v: View?) {
        when (v?.id ?: 0) {
            R.id.multadd, R.id.singleadd -> {
                // Adding goes ahead only when hasChanges() returns true; otherwise nothing opens.
                if (!this.hasChanges()) {
                    return
                }
                val intent = Intent(activity, GoodsSelectListActivity::class.java)
                val args = bill.toBundle()
                // "single" is true only when the singleadd button was tapped.
                args.putBoolean("single", v?.id == R.id.singleadd)
                args.putInt("outorin", 2)
                args.putInt("storeid", 0)
                args.putInt("pricerate", bill.retries)
                args.putInt("fmPov", listType)
                // The entries already in the list go to the picker wrapped in a ParcelableList;
                // adapter!! throws if no adapter is set yet.
                args.putParcelable("goodslist", ParcelableList(adapter!!.items))
                // The picker's arguments travel through CommonData.bundle (what the picker reads); only memcardno
                // goes as an intent extra.
                app.util.CommonData.bundle = args
                intent.putExtra("memcardno", bill.category)
                startActivityForCode(intent, 0)
            }
            else -> super.onClick(v)
        }
    }

    override fun bindItem(holder: ItemViewHolder, adapter: RecyclerListAdapter<BillEntry>, position: Int, item: BillEntry) {
        // The label is set before the base binding runs.
        holder.nameView.setText("零售价:")
        super.bindItem(holder, adapter, position, item)
        // The price field is disabled after the base binding, so it ends up disabled on every row.
        holder.priceInput.setEnabled(false)
    }

    override fun isEditable(): Boolean {
        // These layout changes run on every call, whatever the base result turns out to be.
        binding.bottomContainer.removeView(extension.view)
        binding.bottomContainer.removeView(binding.extraView)
        val params = binding.bottomContainer.layoutParams as CoordinatorLayout.LayoutParams
        // Clearing the behavior and setting a zero bottom margin pins the container flat to the
        // bottom edge.
        params.behavior = null
        params.gravity = Gravity.BOTTOM
        params.bottomMargin = 0
        binding.bottomContainer.layoutParams = params
        binding.footer.visibility = View.GONE
        val result = super.isEditable()
        // When not editable, the shown items are replaced by one money line for the retail amount.
        if (!result) {
            shownItems.clear()
            shownItems.add(BillShownItem("金额", "零售金额", "金额", ViewType.Text + ShowType.MONEY))
        }
        return result
    }

    override fun showAmounts(info: BillAmounts) {
        // The quantity total is formatted to StringUtils.quantityScale decimals, while the entry
        // count uses scale 0.
        binding.countText.setText(String.format("数量合计:%s", AppUtils.formatWithScale(info.number, StringUtils.quantityScale)))
        binding.itemCountText.setText("条目数量:" + AppUtils.formatAmount(info.count, 0, true))
    }

    override fun showBillData(permission: PermissionMap) {
        super.showBillData(permission)
        // Comparing with == true means a missing permission key (null) counts as not permitted.
        val privcy = permission["商品零售价"] == true
        amountPermitted = privcy
    }
}
