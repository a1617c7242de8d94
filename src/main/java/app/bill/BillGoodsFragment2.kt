/*
 * Shows the goods lines of a bill in a list and lets the user add, edit and inspect them. Either
 * add button first passes the hasChanges gate and then hands the bill to a goods selection screen.
 * bindItem fills each row, makes the quantity input focusable only under a permission, and sends
 * quantity edits to the presenter. reparentViews moves the quantity input's container into the
 * left layout. isEditable also reshapes the screen and, for a bill that is not editable, replaces
 * the shown detail items.
 */
package app.bill

import app.adapter.RecyclerListAdapter
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.GoodsSelectListActivity
import entry.BillAmounts
import entry.BillShownItem
import entry.ShowType
import entry.ViewType
import java.util.HashMap
import app.util.AppUtils
import app.util.BuildFlags
import app.util.DialogUtils
import app.util.StringUtils

class BillGoodsFragment2 : BillDetailFragment3<BillContract>(),
    BillItemSource {

    /**
     * A null view gives id 0, so it falls through to super.onClick. "single" is true only for the
     * single-add button, and the result comes back under request code 0.
     */
    override fun onClick(v: View?) {
        val id = v?.id ?: 0
        if (id == R.id.multadd || id == R.id.singleadd) {
            // hasChanges shows its own message when it fails, so this returns without saying
            // anything more.
            if (!hasChanges()) {
                return
            }
            var intent = Intent(activity, GoodsSelectListActivity::class.java)
            var bundle: Bundle = billOrder.toBundle()
            bundle.putBoolean("single", v!!.id == R.id.singleadd)
            bundle.putInt("fmPov", position)
            bundle.putInt("includestop", 1)
            // The bundle is not put into the intent; the selection screen gets it only through
            // CommonData.bundle, while just "memcardno" travels as an extra.
            app.util.CommonData.bundle = bundle
            intent.putExtra("memcardno", billOrder.category)
            startActivityForCode(intent, 0)
        } else {
            super.onClick(v)
        }
    }

    protected override fun bindItem(
        holder: ItemViewHolder,
        adapter: RecyclerListAdapter<MapExprNode>,
        position: Int,
        item: MapExprNode
    ) {
        super.bindItem(holder, adapter, position, item)
        holder.noView.setText((position + 1).toString())
        bindField(holder.nameView, "名称", item)
        item.bindTextView(
            "商品编码",
            holder.codeView,
            object : ViewBinder<TextView> {
                override fun bind(t: TextView?, s: String?, o: Any?) {
                    t!!.text = StringUtils.concat(s, ':', o.toString())
                }
            })
        // isZero is checked against the bill's order type. It decides both focusability and the
        // tap behaviour of the quantity input below.
        var isZeroQty: Boolean = item.isZero(billOrder.orderTypeId)
        holder.moreButton.visibility =
            if (item.matchesCode(billOrder.orderTypeId) || item.matchesItem(
                    billOrder,
                    this.position
                )
            ) View.VISIBLE else View.GONE
        // The input takes focus only when the "允许修改数量" permission is true and isZeroQty is false.
        // Otherwise the tap listener set next is the only way to interact with it.
        holder.numberInput.setFocusable(AppUtils.toBoolean((permissionMap as HashMap<*, *>)["允许修改数量"]) && !isZeroQty)
        if (isZeroQty) {
            holder.numberInput.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    // The item is looked up by the position captured at bind time. The row click
                    // further down uses holder.adapterPosition, which is read when the tap
                    // happens.
                    val item = adapter.getItem(position)
                    if (item == null) {
                        return
                    }
                    showSerialDialog(item, position)
                }
            })
        } else {
            holder.numberInput.setOnClickListener(null)
        }
        holder.moreButton.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                var popup: PopupMenu = prepareActionMenu(v!!, holder)
                popup.show()
            }
        })
        // Each change to the "数量" field calls presenter.updateItem with the fragment's own
        // position, not the row index.
        var watcher =
            object : ViewBinder<TextView> {
                override fun bind(t: TextView?, s: String?, o: Any?) {
                    this@BillGoodsFragment2.presenter.updateItem(
                        item,
                        this@BillGoodsFragment2.position
                    )
                }
            }
        bindField(holder.numberInput, "数量", item)
        item.registerTextFormatter("数量", watcher)
        bindField(holder.unitView, "单位名称", item)
        holder.mainLayout.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                openDetailPage(holder.adapterPosition)
            }
        })
        // Moving the quantity input's container out of rightLayout in reparentViews can leave it
        // empty. This hides it so it takes no space.
        if (holder.rightLayout.getChildCount() == 0) {
            holder.rightLayout.setVisibility(View.GONE)
        } else {
            holder.rightLayout.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Both unit actions are always removed. If the holder's position has no item, the tray entry
     * keeps whatever visibility the super menu gave it. The menu must contain action_tray, or the
     * non-null assertion throws.
     */
    override fun prepareActionMenu(
        v: View,
        holder: RecyclerView.ViewHolder
    ): PopupMenu {
        var popup: PopupMenu = super.prepareActionMenu(v, holder)
        var menu: Menu = popup.menu
        menu.removeItem(R.id.action_unit)
        menu.removeItem(R.id.multi_unit)
        var item: MapExprNode? = this.adapter!!.getItemAt(holder.adapterPosition)
        if (item == null) return popup
        var tray: MenuItem? = menu.findItem(R.id.action_tray)
        tray!!.setVisible(
            item.matchesItem(
                billOrder,
                position
            ) && item.serialNo.length == 0
        )
        return popup
    }

    /**
     * Sets the quantity text size in pixels to match the code view, drops the price input's
     * container from leftLayout, and moves the quantity input's container from rightLayout to
     * leftLayout. Both parents must be Views, or the casts throw.
     */
    protected override fun ItemViewHolder.reparentViews() {
        this.numberInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.codeView.textSize)
        this.leftLayout.removeView((this.priceInput.parent as View))
        this.rightLayout.removeView((this.numberInput.parent as View))
        this.leftLayout.addView((this.numberInput.parent as View))
    }

    override fun isItemVisible(showItem: BillShownItem, goodsItem: MapExprNode): Boolean {
        var key: String? = showItem.key
        var visible = true
        // The "批号", "出厂日期" and "截止日期" rows show only while the item's serialNo is empty. "notes"
        // is always shown.
        if (arrayOf("批号", "出厂日期", "截止日期").contains(key)) {
            visible = goodsItem.serialNo.length == 0
        } else if (key == "notes") {
            visible = true
        } else {
            visible = super.isItemVisible(showItem, goodsItem)
        }
        return visible
    }

    /**
     * Each call detaches the extension root and the footer, then pins the coordinator to the
     * bottom with no behavior and no margin. Removing a view that is already detached does
     * nothing.
     */
    override fun isEditable(): Boolean {
        binding!!.coordinator.removeView(extension.root)
        binding!!.coordinator.removeView(binding!!.footer)
        var params: ViewGroup.LayoutParams? = binding!!.coordinator.layoutParams
        var lparams: CoordinatorLayout.LayoutParams = params as CoordinatorLayout.LayoutParams
        lparams.behavior = null
        lparams.gravity = Gravity.BOTTOM
        lparams.bottomMargin = 0
        binding!!.coordinator.layoutParams = lparams
        binding!!.bottomBar.visibility = View.GONE
        var editable: Boolean = super.isEditable()
        if (true != editable) {
            // A bill that is not editable keeps no shown items. The exception is a local build,
            // which keeps a single "货位ID" row.
            shownItems!!.clear()
            if (BuildFlags.isLocal) {
                shownItems!!.add(
                    BillShownItem(
                        "货位ID",
                        "货位",
                        "货位名称",
                        ViewType.Text.plus(ShowType.NORMAL_TEXT)
                    )
                )
            }
        }
        return editable
    }

    override fun showAmounts(info: BillAmounts) {
        // The quantity total uses StringUtils.defaultScale. The row count is formatted with scale
        // 0.
        binding!!.quantityTotal.text = String.format(
            "数量合计:%s",
            AppUtils.formatWithScale(info.number, StringUtils.defaultScale)
        )
        binding!!.itemCount.text =
            "条目数量:${AppUtils.formatAmount(adapter!!.itemCount, 0, true)}"
    }

    override fun hasChanges(): Boolean {
        // Passes only when getMaskedValue at the fragment's position is above 0. On zero or less
        // it asks the user to choose the header warehouse first.
        var result: Boolean = billOrder.getMaskedValue(position) > 0
        if (!result) {
            DialogUtils.showMessage(activity, "请先选择表头仓库信息!")
        }
        return result
    }
}
