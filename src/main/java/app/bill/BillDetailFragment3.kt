package app.bill

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import app.adapter.RecyclerListAdapter
import app.util.ConfigLoader
import entry.BillShownItem

/**
 * Goods list (detail) page of a bill, over BaseBillFragment3; onPresenterSet gets the presenter as P.
 * The row holder is BaseBillFragment3's ItemViewHolder and the list's index is its listType,
 * both read here under the names the goods pages use.
 */
abstract class BillDetailFragment3<P> : BaseBillFragment3<P>() {

    /** Index of this list in the bill (0 out, 1 in), the same as listType. */
    var index: Int
        get() = listType
        set(value) {
            listType = value
        }
    protected val direction: Int get() = listType
    protected val position: Int get() = listType

    /** The permissions first, then the bill, as the authorization lookups read them. */
    protected val valueMap: ConfigLoader.PermissionMap get() = permission
    protected val valueBinder: ActivityBinding get() = billData

    /** Called once the presenter is set. */
    open fun onPresenterSet(p: P) {
    }

    override fun setPresenter(presenter: P) {
        super.setPresenter(presenter)
        onPresenterSet(presenter)
    }

    /** Lays out a new row holder; by default sizes its inputs like the code text. */
    protected open fun ItemViewHolder.reparentViews() {
        super.applyTextSize(this)
    }

    override fun applyTextSize(holder: ItemViewHolder) {
        holder.reparentViews()
    }

    open fun prepareActionMenu(v: View, holder: RecyclerView.ViewHolder): PopupMenu {
        return super.showItemMenu(v, holder)
    }

    override fun showItemMenu(view: View, holder: RecyclerView.ViewHolder): PopupMenu {
        return prepareActionMenu(view, holder)
    }

    /** The goods pages bind their rows as MapExprNodes. */
    override fun bindItem(holder: ItemViewHolder, adapter: RecyclerListAdapter<BillEntry>, position: Int, item: BillEntry) {
        @Suppress("UNCHECKED_CAST")
        bindItem(holder, adapter as RecyclerListAdapter<MapExprNode>, position, item as MapExprNode)
    }

    protected open fun bindItem(holder: ItemViewHolder, adapter: RecyclerListAdapter<MapExprNode>, position: Int, item: MapExprNode) {
        @Suppress("UNCHECKED_CAST")
        super.bindItem(holder, adapter as RecyclerListAdapter<BillEntry>, position, item as BillEntry)
    }

    override fun isItemVisible(showItem: BillShownItem, goodsItem: BillEntry): Boolean =
        isItemVisible(showItem, goodsItem as MapExprNode)

    open fun isItemVisible(showItem: BillShownItem, goodsItem: MapExprNode): Boolean =
        super.isItemVisible(showItem, goodsItem as BillEntry)

    override fun isAuthorized(showItem: BillShownItem, goodsItem: BillEntry): Boolean =
        isAuthorized(showItem, goodsItem as MapExprNode)

    open fun isAuthorized(showItem: BillShownItem, goodsItem: MapExprNode): Boolean =
        super.isAuthorized(showItem, goodsItem as BillEntry)

    protected fun showSerialDialog(item: MapExprNode, position: Int) {
        showSerialDialog(item as BillEntry, position)
    }

    protected fun openDetailPage(position: Int) {
        openDetail(position)
    }

    protected fun bindField(view: TextView, key: String, item: MapExprNode) {
        bindShownField(view, key, item as BillEntry)
    }
}
