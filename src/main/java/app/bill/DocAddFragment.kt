/*
 * Shows a detail list of expense or account lines that is always editable. Each row reuses an item
 * layout relabelled for name, code, remark and amount. The adapter creates DocAddViewHolder rows,
 * whose one-time setup runs in init. bind then attaches each MapExprNode's fields through
 * FormBinder and registers a price binder that sends edits to the presenter for list 0.
 */
package app.bill

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import app.adapter.RecyclerListAdapter
import app.util.AppUtils
import app.util.StringUtils
import com.fensatra.pro.R

class DocAddFragment : BaseDetailFragment<MapExprNode, BillItem, TypedContract<BillItem>>(), ItemSource<BillInfo, BillItem> {

    /**
     * init runs once per created view, so only per-holder setup lives there and per-item data is
     * attached in bind. labels must hold the name and code captions at indexes 0 and 1.
     */
    class DocAddViewHolder(itemView: View, private val fragment: DocAddFragment, private val labels: Array<out String>)
        :RecyclerListAdapter.ItemHolder<MapExprNode>(itemView) {
        init {
            val pro_code = itemView.findViewById<TextView>(R.id.pro_code)
            val number = itemView.findViewById<EditText>(R.id.number_value)
            val price = itemView.findViewById<EditText>(R.id.price)
            val numberName = itemView.findViewById<TextView>(R.id.number)
            val priceName = itemView.findViewById<TextView>(R.id.priceName)
            val unit = itemView.findViewById<TextView>(R.id.unit)
            val more = itemView.findViewById<ImageButton>(R.id.more)
            unit.visibility = View.GONE
            pro_code.visibility = View.GONE
            numberName.text = "备注:"
            number.inputType = InputType.TYPE_CLASS_TEXT
            pro_code.text = ""
            priceName.text = "金额:"
            more.visibility = View.GONE
            // Order types other than 102 and 105 get a signed decimal keypad for the amount, and
            // those two keep the layout's input type.
            if (!intArrayOf(102, 105).contains(fragment.orderHelper.orderTypeId)) {
                price.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
            // Each of the remark and amount fields is focusable only when AppUtils.toBoolean
            // accepts the permission entry whose key embeds modeKey.
            val menuOptions: Map<String, Any?> = fragment.permission
            number.isFocusable = AppUtils.toBoolean(menuOptions["允许修改${fragment.orderHelper.modeKey}备注"])
            price.isFocusable = AppUtils.toBoolean(menuOptions["允许修改${fragment.orderHelper.modeKey}金额"])
        }
        override fun bind(parent: RecyclerListAdapter<MapExprNode>, position: Int, item: MapExprNode) {
            val pro_name = itemView.findViewById<TextView>(R.id.pro_name)
            val pro_code = itemView.findViewById<TextView>(R.id.pro_code)
            val number = itemView.findViewById<EditText>(R.id.number_value)
            val index = itemView.findViewById<TextView>(R.id.index)
            val price = itemView.findViewById<EditText>(R.id.price)
            // The displayed index is one-based, so position 0 shows 1.
            index.text = (position + 1).toString()
            FormBinder.bindField(item, "名称", pro_name) { view, bk, o -> view.text = StringUtils.concat(labels[0], ':', o.toString()) }
            FormBinder.bindField(item, "商品编码", pro_code) { view, bk, o -> view.text = StringUtils.concat(labels[1], ':', o.toString()) }
            FormBinder.bindField(item, "notes", number)
            // Without amount permission the field shows ***, an empty value shows blank, and
            // anything else is formatted.
            FormBinder.bindField(item, "单价", price) { view, bk, o: Any? -> view.text = if (fragment.amountPermitted.not()) "***" else if (StringUtils.isEmpty(o)) "" else AppUtils.formatString(o) }
            // Every price edit makes the presenter recompute the item in list 0, and an item that
            // is not a BillItem is passed as null.
            item.registerBinder("单价"){ _, _, _ -> fragment.presenter.updateItem(item as? BillItem, 0) }
        }
    }

    override fun isEditable(): Boolean {
        return true
    }
    /**
     * No extra columns or captions, because rows are labelled by the holder's own label array
     * instead.
     */
    override val keys: List<String>
        get() = emptyList()
    override val labels: Array<String>
        get() = arrayOf()

    private fun buildAdapter(): RecyclerListAdapter<MapExprNode> {
        return object :RecyclerListAdapter<MapExprNode>(){
            override fun createItemHolder(parent: ViewGroup, viewType: Int): RecyclerListAdapter.ItemHolder<MapExprNode> {
                // Captions are chosen per created holder from the current mode, so a mode change
                // affects only holders created afterwards.
                val labels = if (orderHelper.isExpenseMode()) {
                    arrayOf("费用名称", "费用编码", "备注", "金额")
                } else {
                    arrayOf("账户名称", "账户编码", "备注", "金额")
                }
                val itemView = LayoutInflater.from(context).inflate(R.layout.business_docadd_item, parent, false)
                return DocAddViewHolder(itemView, this@DocAddFragment, labels)
            }
        }
    }
    /**
     * Scrolls to the row at index total and redraws it.
     */
    override fun showItemCount(total: Int) {
        layoutManager.scrollToPosition(total)
        adapter.notifyItemChanged(total)
    }

    override fun createAdapter(): RecyclerListAdapter<MapExprNode> {
        return buildAdapter()
    }
}
