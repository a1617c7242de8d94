/*
 * Keeps an ordered, mutable item list for a RecyclerView and pairs each change with the narrowest
 * matching notification, so inserts, removals, moves and updates animate instead of redrawing
 * everything. Subclasses supply the holder through createItemHolder and fill it in
 * ItemHolder.bind. onBindViewHolder attaches the shared click listener and passes in the item at
 * the bound position. Positions are checked against the current size by isValidPosition, and
 * several methods turn out-of-range positions into appends or no-ops.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * 精确地通知更改的列表适配器（通知插入，删除，更新等到RecyclerView）。
 * <p/>
 * 顺序和顺序由该适配器维护，所有插入/删除/更改操作会立即反映到视图。
 *
 *
 * @param <T> List元素类型.
 */
abstract class RecyclerListAdapter<T>() :
        RecyclerView.Adapter<RecyclerListAdapter.ItemHolder<T>>() {


    private var listener: RecyclerListAdapter.OnItemClickListener? = null

    /**
     * Replacing the whole list always triggers a full notifyDataSetChanged, since no per-item diff
     * is computed.
     */
    private var itemList: MutableList<T> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Returns the backing list itself, not a copy, so it reflects every later change.
     */
    val items: List<T>
        get() = itemList


    /**
     * 设置此适配器的新数据源。ArrayList 类型的列表直接被使用，其他列表会被复制。
     *
     * @param value 新的数据源，如果需要清空数据可以发送空集合
     */
    open fun setItems(value: List<@JvmSuppressWildcards T>) {
        // An ArrayList is used directly, so later inserts and removals change the caller's list
        // itself; any other list is copied.
        @Suppress("UNCHECKED_CAST")
        itemList = (value as? ArrayList<T>) ?: ArrayList(value)
    }

    /**
     * An out-of-range position leaves the list untouched and returns false.
     */
    open fun setItem(pos: Int, item: T): Boolean {
        if (isValidPosition(pos)) {
            itemList.set(pos, item);
            notifyItemChanged(pos);
            return true
        }

        return false
    }

    /**
     * 设置单击项目的监听器。
     *
     * @param onItemClickedListener 为每个项目单击注册的侦听器
     */
    fun setOnItemClickListener(onItemClickedListener: RecyclerListAdapter.OnItemClickListener) {
        this.listener = onItemClickedListener
    }

    /**
     * 将项目从一个位置移动到另一个位置（简单地插入和删除后）。
     *
     * @param from 要移动的项目添加到目标位置的当前位置
     * @return 如果项目被移动，则为真
     */
    open fun moveItem(from: Int, to: Int): Boolean {
        val elem = itemList.removeAt(from)
        if (elem == null) {
            return false
        }
        // to is checked after the removal, against a list one shorter. With 5 items, moving 1 to 4
        // finds 4 invalid and appends, which still lands the item at index 4.
        if (isValidPosition(to)) {
            itemList.add(to, elem)
        } else {
            itemList.add(elem)
        }
        notifyItemMoved(from, to)
        return true
    }

    /**
     * 将项目插入列表中的特定位置。在适当的位置分派插入事件。
     *
     * @param pos 要插入项目的位置或使用小于0的位置来追加
     * @param o 要插入的项目
     * @return 项目的位置
     */
    open fun insertItem(pos: Int, o: T): Int {
        val position: Int
        // A pos equal to the size counts as invalid and takes the append branch, giving the same
        // index; a negative pos also appends.
        if (isValidPosition(pos)) {
            itemList.add(pos, o)
            notifyItemInserted(pos)
            position = pos
        } else {
            itemList.add(o)
            // Read after the add, so it is the new item's index.
            val index = itemCount - 1
            notifyItemInserted(index)
            position = index
        }
        return position
    }


    protected fun isValidPosition(pos: Int): Boolean {
        return pos >= 0 && pos < itemCount
    }

    open fun clearItems() {
        // The count is saved before clearing because notifyItemRangeRemoved needs the old size.
        val size = itemCount
        itemList.clear()
        notifyItemRangeRemoved(0, size)
    }

    open fun removeItem(o: T): Int {
        // indexOf compares with equals and finds only the first match; -1 is returned as is when
        // the item is absent.
        val pos = items.indexOf(o)
        if (pos >= 0) {
            removeAt(pos)
        }
        return pos
    }

    fun getItem(position: Int): T? {
        return getItemAt(position)
    }

    open fun getItemAt(pos: Int): T? {
        return if (isValidPosition(pos)) itemList[pos] else null
    }

    open fun removeAt(position: Int): T? {
        val removed = if (isValidPosition(position)) itemList.removeAt(position) else null
        if (removed != null) {
            notifyItemRemoved(position)
            // Later items shifted up, so they are rebound with their new positions. With 5 items,
            // removing at 1 notifies a change from 1 for 3 items (4 - 1).
            notifyItemRangeChanged(position, itemCount - position)
        }
        return removed
    }

    override fun getItemCount(): Int {
        return items.size
    }


    /**
     * 简单的项目视图持有者定义。
     */
    abstract class ItemHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
        val rootView: View

        init {
            this.rootView = view
        }

        /** The holder's root view, under the name the screens use. */
        val contentView: View
            get() = rootView


        /**
         * Inflates with no parent, so layout_* attributes on the layout's root are not applied.
         */
        constructor(context: Context, layoutId: Int) : this(LayoutInflater.from(context).inflate(layoutId, null)) {}

        /**
         * 将项目绑定到此视图
         *
         * @param adapter 请求绑定的适配器
         * @param position 项目的位置
         * @param o 要更新的项目
         */
        abstract fun bind(adapter: RecyclerListAdapter<T>, position: Int, o: T)

    }

    /**
     * 项目单击接口
     */
    interface OnItemClickListener {

        /**
         * 当用户点击列表中的项目时，调用回调。
         *
         * @param view 被点击的视图
         * @param pos 被点击物品的位置
         */
        fun onItemClick(view: View, pos: Int)
    }


    abstract fun createItemHolder(parent: ViewGroup, viewType: Int): ItemHolder<T>

    override fun onBindViewHolder(holder: ItemHolder<T>, position: Int) {
        holder.apply {
            // The listener is attached only if one is set at bind time. The position it reports is
            // adapterPosition at click time, so it follows later moves and can be
            // RecyclerView.NO_POSITION while the holder is being removed.
            if (listener != null) {
                this.rootView.setOnClickListener { view ->
                    val pos = this.adapterPosition
                    listener!!.onItemClick(view, pos)
                }
            }

            val item = getItemAt(position)
            // For a position outside the list, the holder is left unbound.
            if (item == null) {
                return
            }

            bind(this@RecyclerListAdapter, position, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ItemHolder<T> {
        return createItemHolder(parent, type)
    }

    open fun addItem(item: T): Int {
        return insertItem(-1, item)
    }

    open fun addAll(ts: Collection<T>): Boolean {
        return insertAll(-1, ts)
    }

    /**
     * 在列表中的特定位置插入项目，并分派插入事件。
     *
     * @param index the index at which to insert item(s), use -1 to append
     * @param ts Object(s) which should be included into the list.
     * @return always true
     */
    open fun insertAll(index: Int, ts: Collection<T>): Boolean {
        // 追加时起始位置为插入前的列表大小
        val start = if (index < 0) itemList.size else index
        // An index from 0 up to the size inserts there; a larger one makes addAll throw
        // IndexOutOfBoundsException.
        if (index >= 0) {
            itemList.addAll(index, ts)
        } else {
            itemList.addAll(ts)
        }
        // An empty collection notifies a zero-length range.
        notifyItemRangeInserted(start, ts.size)
        return true
    }

    fun isEmpty(): Boolean {
        return itemList.isEmpty()
    }

    // The forms the screens call these by.
    fun replaceItems(value: List<T>) = setItems(value)

    /**
     * These redraw everything or one position without changing the list.
     */
    fun refresh() = notifyDataSetChanged()

    fun notifyDataChanged() = notifyDataSetChanged()

    fun refreshAt(pos: Int) = notifyItemChanged(pos)
}
