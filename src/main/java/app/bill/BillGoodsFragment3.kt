/*
 * Shows a bill's detail lines as account or expense rows with a name, a note and an amount,
 * instead of goods with quantities. The fragment builds its adapter through createGoodsAdapter,
 * whose holders take the name and code labels chosen from orderHelper.isBillPaid. Each
 * GoodsViewHolder hides the unused widgets once when created and then binds fields of a
 * MapExprNode on every bind, and an edit of the price field sends the line back to
 * presenter.updateItem. isEditable reshapes the shared layout for this bill kind, showAmounts
 * writes the footer totals, and onClick opens the account picker for adding lines. Order type ids
 * 100 to 105 select the input rules, visible sections and picker extras.
 */
package app.bill

import android.content.Intent
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import app.adapter.RecyclerListAdapter
import app.adapter.RecyclerListAdapter.ItemHolder
import app.util.AppUtils
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.AccountChoose
import entry.BillAmounts

open class BillGoodsFragment3 : BaseDetailFragment<MapExprNode, BillItem, TypedContract<BillItem>>(), ItemSource<BillInfo, BillItem> {
    class GoodsViewHolder(private val view: View, private val fragment: BillGoodsFragment3, private val itemNames: Array<String>) :
            ItemHolder<MapExprNode>(view) {
        companion object {
            /**
             * Ignores the text, label and value: passes the whole line to presenter.updateItem
             * with 0, or null when the node is not a BillItem.
             */
            private fun onPriceEdit(fragment: BillGoodsFragment3, item: MapExprNode, textView: TextView, label: String, value: Any?) {
                fragment.presenter.updateItem(item as? BillItem, 0)
            }

            /**
             * itemNames index 1 is the code label set in createItemHolder.
             */
            private fun formatCodeLabel(itemNames: Array<String>, textView: TextView, label: String, value: Any) {
                textView.text = StringUtils.concat(itemNames[1], ':', value.toString())
            }

            /**
             * itemNames index 0 is the name or fee label set in createItemHolder.
             */
            private fun formatNameLabel(itemNames: Array<String>, textView: TextView, label: String, value: Any) {
                textView.text = StringUtils.concat(itemNames[0], ':', value.toString())
            }

            private fun formatPriceText(fragment: BillGoodsFragment3, textView: TextView, label: String, value: Any?) {
                // Shows "***" when amounts are hidden, an empty string for an empty value, and
                // otherwise the money-formatted value.
                textView.text = if (!fragment.amountPermitted) "***" else if (StringUtils.isEmpty(value)) "" else AppUtils.formatMoney(value)
            }
        }

        init {
            val tvProCode = view.findViewById<TextView>(R.id.pro_code)
            val bz = view.findViewById<EditText>(R.id.number_value)
            val tvBz = view.findViewById<TextView>(R.id.number)
            val amt = view.findViewById<EditText>(R.id.price)
            val tvAmount = view.findViewById<TextView>(R.id.priceName)
            val tvUnit = view.findViewById<TextView>(R.id.unit)
            val more = view.findViewById<ImageButton>(R.id.more)
            // The unit, code and more widgets stay hidden for every row, so the layout's quantity
            // field holds the note text instead.
            tvUnit.visibility = View.GONE
            tvProCode.visibility = View.GONE
            tvBz.setText("备注:")
            bz.setInputType(InputType.TYPE_CLASS_TEXT)
            tvProCode.text = ""
            tvAmount.setText("金额:")
            more.visibility = View.GONE
            // Types 102 and 105 keep the layout's own input type; every other type accepts signed
            // decimal numbers.
            if (!intArrayOf(102, 105).contains(fragment.orderHelper.orderTypeId)) amt.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED)
            // The permission key is built from the order type name; the note line uses a Boolean
            // conversion while the amount line casts, which throws when that entry is missing.
            bz.isFocusable = AppUtils.toBoolean(fragment.permissions["允许修改" + fragment.orderHelper.orderTypeName + "备注"])
            // The amount can take focus only if the edit permission is granted and amounts are
            // visible at all.
            amt.isFocusable = (fragment.permissions["允许修改" + fragment.orderHelper.orderTypeName + "金额"] as Boolean) && fragment.amountPermitted
        }

        override fun bind(adapter: RecyclerListAdapter<MapExprNode>, index: Int, item: MapExprNode) {
            val tvName = view.findViewById<TextView>(R.id.pro_name)
            val tvProCode = view.findViewById<TextView>(R.id.pro_code)
            val bz = view.findViewById<EditText>(R.id.number_value)
            val amt = view.findViewById<EditText>(R.id.price)
            val tvIdx = view.findViewById<TextView>(R.id.index)
            // Row numbers shown to the user start at 1.
            tvIdx.text = (index + 1).toString()
            item.bindField("名称", tvName, { tv: TextView, label: String, value: Any -> formatNameLabel(itemNames, tv, label, value) })
            item.bindField("商品编码", tvProCode, { tv: TextView, label: String, value: Any -> formatCodeLabel(itemNames, tv, label, value) })
            item.bindField("notes", bz)
            item.bindField("单价", amt, { textView: TextView, format: String, value: Any? -> formatPriceText(fragment, textView, format, value) })
            // Runs onPriceEdit each time the price text is formatted, so the presenter recomputes
            // with the edited value.
            item.registerTextFormatter("单价", { tv: TextView, format: String, value: Any? -> onPriceEdit(fragment, item, tv, format, value) })
        }
    }

    override fun isEditable(): Boolean {
        // Changes the shared layout on every call and always returns true.
        binding.tabHeader.visibility = View.GONE
        binding.subjectLabel.setText("科目")
        // Removes the second header child while more than one exists, so each call can remove
        // another child.
        if (binding.headerContainer.childCount > 1) binding.headerContainer.removeViewAt(1)
        // The fixed section shows only for types 100 and 101; the second section is hidden for all
        // other types and never made visible here.
        binding.fixedSection.visibility = if (when (orderHelper.orderTypeId) {
                    100, 101 -> true
                    else -> false
                }) View.VISIBLE else View.GONE
        if (!when (orderHelper.orderTypeId) {
                    100, 101 -> true
                    else -> false
                }) binding.secondSection.visibility = View.GONE
        presenter.setMessage("preferential")
        binding.contentContainer.removeView(extension.root)
        return true
    }

    override fun createAdapter(): RecyclerListAdapter<MapExprNode> {
        return createGoodsAdapter();
    }

    /**
     * Both are empty, so no column keys or labels are supplied.
     */
    override val keys: List<String>
        get() = emptyList()
    override val labels: Array<String>
        get() = arrayOf<String>()

    private fun createGoodsAdapter(): RecyclerListAdapter<MapExprNode>  {
        return object : RecyclerListAdapter<MapExprNode>() {
            override fun createItemHolder(parent: ViewGroup, viewType: Int): ItemHolder<MapExprNode> {
                var name: String
                var code: String
                // Paid bills label rows with fee names and codes, others with account names and
                // codes.
                if (orderHelper.isBillPaid()) {
                    name = "费用名称"
                    code = "费用编码"
                } else {
                    name = "账户名称"
                    code = "账户编码"
                }
                // Index 0 is the name label and index 1 the code label read by the holder's
                // formatters.
                val names = arrayOf<String>(name, code, "备注", "金额")
                val inflater = LayoutInflater.from(getContext())
                val view = inflater.inflate(R.layout.business_docadd_item, parent, false)
                return GoodsViewHolder(view, this@BillGoodsFragment3, names)
            }
        }
    }

    override fun showItemCount(count: Int) {
        // The count is used both as the grid's span count and as the position passed to
        // notifyItemChanged.
        layoutManager.setSpanCount(count)
        adapter.notifyItemChanged(count)
    }

    override fun showAmounts(info: BillAmounts) {
        val tvAmount = binding.amountText
        val amount = if (amountPermitted) {
            // The shown total adds orderHelper.paid to the discounted total of the lines.
            val totalDisMoney = info.getTotalDisMoney().add(orderHelper.paid)
            "金额合计:" + AppUtils.formatMoney(totalDisMoney)
        } else StringUtils.concat("金额合计", ':', "***")
        tvAmount.text = amount
        // The entry count uses the adapter size with zero decimal places.
        binding.countText.text = "条目数量:" + AppUtils.formatAmount(
                adapter.itemCount, 0, true)
    }

    override fun onClick(view: View?) {
        // The base class handles the click first; a null view maps to id 0 and matches neither
        // branch.
        super.onClick(view)
        when (view?.id ?: 0) {
            R.id.multadd, R.id.singleadd -> {
                if (!intArrayOf(102, 105).contains(orderHelper.orderTypeId)) {
                    // Except for types 102 and 105, adding lines needs a positive
                    // orderHelper.width; otherwise a message is shown and nothing opens.
                    if (orderHelper.width <= 0) {
                        DialogUtils.showMessage(getContext(), "请先选择往来单位!")
                        return
                    }
                }
                var intent = Intent(getActivity(), AccountChoose::class.java)
                intent.putExtra("ordertypeid", orderHelper.orderTypeId)
                intent.putExtra("partnerid", orderHelper.typeCode)
                // Multi-select only for the multadd button.
                intent.putExtra("multiChoice", view!!.id == R.id.multadd)
                // Types 102 and 103 are sent as expense bills.
                var isFyBill = intArrayOf(102, 103).contains(orderHelper.orderTypeId)
                intent.putExtra("isFyBill", isFyBill) //费用单据
                // payorin is 1 only for type 100 and 0 for all others.
                intent.putExtra("payorin", if (orderHelper.orderTypeId != 100) 0 else 1)
                // Single add uses request code 0 and multi add uses 2.
                startActivityForCode(intent, if (view.id == R.id.singleadd) 0 else 2)
            }
        }
    }
}
