/*
 * Drives the item list of a bill. Button clicks open goods selection or a bill import. A formatter
 * registered per row sends each quantity edit to the companion handler, which updates the
 * presenter and recolours the input. Outside single mode, the footer and detail columns are
 * reshaped, and totals hide money by permission.
 */
package app.bill

import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import android.view.View
import app.adapter.RecyclerListAdapter
import app.report.OrderQueryFragment
import app.util.AppUtils
import app.util.BuildFlags
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.GoodsSelectListActivity
import entry.BillAmounts
import entry.BillShownItem
import entry.ShowType
import entry.ViewType

class BillItemsFragment : BaseBillFragment3<ExprResult>(), BillListContract {
    companion object {

        /**
         * 处理数量变化
         */
        private fun handleQuantityChange(
            item: BillEntry,
            fragment: BillItemsFragment,
            holder: BaseBillFragment3<ExprResult>.ItemViewHolder,
            view: TextView?,
            s: String?,
            o: Any?
        ) {

            //如果是先进先出或后进先出
            if (arrayOf("先进先出", "后进先出").contains(item.mode)) {
                // In FIFO or LIFO mode the item must be a BillItem, or the cast throws.
                fragment.presenter.updateFifoItem(item as BillItem, fragment.listType)
            } else {
                fragment.presenter.updateItem(item, fragment.listType)
            }

            // The input turns red only when this list is stock-limited and the quantity is below
            // stockQty. Otherwise it takes the name view's colours, which clears any earlier red.
            if (fragment.orderInfo.isStockLimited(fragment.listType) && item.quantity < item
                    .stockQty
            ) {
                holder.quantityInput.setTextColor(Color.RED)
            } else {
                holder.quantityInput.setTextColor(holder.nameView.textColors)
            }
        }
    }

    override fun onClick(v: View?) {
        // A null view maps to id 0, which falls through to super.onClick.
        when (v?.id ?: 0) {
            R.id.importDdLayout -> {
                var intent = Intent(context, BaseFragmentActivity::class.java)
                intent.putExtra("name", "仓库要货单")
                intent.putExtra("id", 119)
                // The value 119 is stored on orderInfo before launch and is also sent as both the
                // id and importBillId extras.
                orderInfo.writeValue(null, "importBllType", 119)
                intent.putExtra("billState", orderInfo.orderKind)
                intent.putExtra("importBillId", 119)
                intent.putExtra("outstockid", orderInfo.primaryId)
                intent.putExtra("storeid", orderInfo.fallbackId)
                intent.putExtra("outstock", orderInfo.customName)
                intent.putExtra("stock", orderInfo.defaultMenu)
                intent.putExtra("ordertypeid", orderInfo.orderTypeId)
                intent.putExtra("className", OrderQueryFragment::class.java.canonicalName)
                startActivityForCode(intent, 0)
            }

            R.id.multadd, R.id.singleadd -> {
                // When no warehouse is set, hasChanges shows a message and nothing is launched.
                if (!hasChanges()) return
                val intent = Intent(activity, GoodsSelectListActivity::class.java)
                val bundle = orderInfo.toBundle()
                bundle.putBoolean("single", v?.id == R.id.singleadd)
                bundle.putInt("fmPov", listType)
                bundle.putInt(
                    "includestop", if (intArrayOf(1002).contains(orderInfo.orderTypeId)) 1 else 0
                )
                // The bundle travels through shared CommonData, not the intent, so the next launch
                // overwrites it.
                app.util.CommonData.bundle = bundle
                intent.putExtra("memcardno", orderInfo.category)
                startActivityForCode(intent, 0)
            }

            else -> super.onClick(v)
        }
    }

    override fun bindItem(holder: ItemViewHolder, adapter: RecyclerListAdapter<BillEntry>, i: Int, item: BillEntry) {
        super.bindItem(holder, adapter, i, item);
        val fragment = this
        // The formatter captures this holder, so quantity edits recolour this row's input.
        item.registerTextFormatter("数量", { view: TextView?, s: String?, o: Any? ->
            handleQuantityChange(item, fragment, holder, view, s, o)
        })
    }

    override fun isEditable(): Boolean {
        // The footer is restyled on every call, before the base result is read.
        binding.container.removeView(extension.view)
        binding.labelView.text = "金额合计:"
        binding.amountView.setFocusable(false)
        binding.amountView.setTextColor(binding.costView.textColors)
        // textSize is in pixels, so dividing by scaledDensity gives the sp value that setTextSize
        // expects.
        binding.amountView.setTextSize(binding.costView.textSize / resources.displayMetrics.scaledDensity)
        binding.hideView.visibility = if (BuildFlags.isStaging) View.GONE else View.VISIBLE
        binding.importButton.text = "调入单据"

        val singleMode = super.isEditable()

        if (!singleMode) {
            shownItems.clear()
            // Copies of the stock quantity, amount and cost amount system items are looked up by
            // key. first throws if a key is absent.
            shownItems.addAll(arrayOf("库存数量", "金额", "成本金额").map { key ->
                BillShownItem.SYSTEM_DETAIL_ITEMS.first { item -> item.key == key }.copy()
            })
            // Inserting at index 2 places cost price between amount and cost amount. Cost price
            // times conversion rate shows only with both permissions, otherwise ***.
            shownItems.add(
                2, BillShownItem(
                    "成本价", "成本价", "显示成本",
                    ViewType.Text.plus(ShowType.COST_PRICE),
                    "if([查看成本权限]&&[查看金额权限]) {[成本价]*[换算率]} else { '***' }"
                )
            )
        }
        return singleMode
    }

    override fun showAmounts(info: BillAmounts) {
        binding.countView.text = String.format(
            "数量合计:%s", AppUtils.formatWithScale(info.getNumber(), StringUtils.DEFAULT_SCALE)
        )
        // The amount needs amountPermitted, and cost needs both permissions. The entry count comes
        // from the adapter, not from info.
        binding.amountView.text = if (amountPermitted) AppUtils.formatMoney(info.getTotalDisMoney()) else "***"
        binding.costView.text = String.format(
            "成本金额合计:%s",
            if (amountPermitted && costPermitted) AppUtils.formatMoney(info.getCostMoney()) else "***"
        )
        binding.itemCountView.text = "条目数量:" + adapter.itemCount
    }

    override fun hasChanges(): Boolean {
        // A masked value above 0 counts as a chosen warehouse.
        val changes = orderInfo.getMaskedValue(listType) > 0
        if (!changes) {
            DialogUtils.showMessage(activity, "请先选择仓库!")
        }
        return changes
    }
}
