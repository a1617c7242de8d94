package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.util.PrefsHelper;

import views.LimitTextView;

/**
 * Base adapter for list views that supports a single item/layout
 * as well as item selection and adding items to adapter.
 * 
 * @param <T> the item type
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected final Context context;
    private List<T> items;
    private boolean showStock;
    private boolean showCost;
    private boolean sorted = false;
    protected boolean selectionEnabled = false;
    private boolean insertAtTop = false;
    private int highlightIndex = -1;
    private String[] columns;
    private String idKey;
    private int itemPadding;
    /** True while the screen is loading a page into this list. */
    private boolean loading;

    public BaseListAdapter(Context context) {
        this.context = context;
        items = new ArrayList<T>();

        showStock = PrefsHelper.getUserPreferences(context).getBoolean("showstock", true);
        showCost = false;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions give null, which subclasses check before binding.
        return position < 0 || position >= getCount() ? null : items
                .get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Each inflated row keeps its ViewHolder as its tag, so recycled rows skip both inflation
        // and view lookup.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(getLayoutResId(), parent, false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindHolder(holder, position);

        return convertView;
    }

    public int getItemPadding() {
        return itemPadding;
    }

    protected int getHighlightIndex() {
        return highlightIndex;
    }

    public String[] getColumns() {
        return columns;
    }

    /**
     * @return reference of the items
     */
    public List<T> getList() {
        return getItems();
    }

    public List<T> getData() {
        return getItems();
    }

    public List<T> getItems() {
        return items;
    }

    public int indexOfItem(T item) {
        // When idKey is set, Map items are matched by their idKey value and the first match is
        // returned. Every current item must hold a value for that key. Other items are matched
        // with equals.
        if (idKey != null && item instanceof Map) {
            boolean found = false;
            int i = 0;

            for (Map m : (List<Map>) items) {
                if (m.get(idKey).equals(((Map) item).get(idKey))) {
                    found = true;
                    break;
                }
                i++;
            }

            return found ? i : -1;
        } else {
            return items.indexOf(item);
        }
    }

    /**
     * Merges a list of items to the top of the adapter and returns the list of
     * items that were removed by the merge.
     * 
     * @param items
     *            the items to merge
     * @return the items that were removed by the merge
     */
    public List<T> mergeToFront(List<T> items) {
        // Finds the current position of the last merge item that is already present, scanning the
        // merge list from its end. Every current item up to and including that position is then
        // removed, even items not in the merge list. Example: current [A,B,C,D], merge [X,B,C]. C
        // is at index 2, so A, B and C are removed, the list becomes [X,B,C,D], and [A,B,C] is
        // returned. With no match, nothing is removed and the merge items are simply prepended.
        int lastIndex = items.size() - 1;
        int firstIndexInList = -1; // index in current list of first item in
                                   // the merge list
        int lastIndexInList = -1; // index in current list of last item in
                                  // the merge list
        List<T> removed;

        // Find indices of first/last item in merge list
        for (int i = 0; (firstIndexInList < 0 || lastIndexInList < 0)
                && i < items.size(); i++) {
            if (firstIndexInList < 0) {
                firstIndexInList = indexOfItem(items.get(i));
            }

            if (lastIndexInList < 0) {
                lastIndexInList = indexOfItem(items.get(lastIndex - i));

            }
        }

        removed = new ArrayList<T>();

        if (lastIndexInList >= 0) {
            int removeCount = lastIndexInList + 1;
            final Iterator<T> iter = this.items.iterator();

            // Remove all current items up to and including the last match
            while (iter.hasNext() && removeCount > 0) {
                removed.add(iter.next());
                iter.remove();
                removeCount--;
            }
        }

        // Add new items at the front
        this.items.addAll(0, items);
        notifyDataSetChanged();

        return removed;
    }

    public boolean isInsertAtTop() {
        return insertAtTop;
    }

    protected boolean isShowCost() {
        return showCost;
    }

    protected boolean isShowStock() {
        return showStock;
    }

    protected boolean showStock() {
        return showStock;
    }

    /**
     * @return true if selection via list items is enabled; false otherwise
     */
    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    /**
     * Remove the item at the specified index
     * 
     * @param index
     *            the index of the item to be removed
     * @return true if the index was valid, false otherwise
     */
    public boolean removeItem(int index) {
        boolean found = index < getCount();

        if (found) {
            items.remove(index);
            notifyDataSetChanged();
        }

        return found;
    }

    /**
     * Removes the item at the specified index and returns that item.
     * 
     * @param index
     *            the index to be removed
     * @return the item at index
     */
    public T removeItemAt(int index) {
        T item = null;

        if (index < getCount()) {
            item = items.remove(index);
            notifyDataSetChanged();
        }

        return item;
    }

    public void sortItems(Comparator<T> comparator) {
        // Each call flips the direction: the first call sorts ascending by the comparator, the
        // next descending, and so on. The list is sorted in place, so a list passed to setItems is
        // reordered too.
        sorted = !sorted;

        if (sorted) {
            Collections.sort(getItems(), comparator);
        } else {
            Collections.sort(getItems(),
                    Collections.reverseOrder(comparator));
        }
        notifyDataSetChanged();
    }

    public void addAll(Collection<T> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public boolean add(T item) {
        // In insert-at-top mode, an item already present (per indexOfItem) is not added and false
        // is returned. Appending at the end never checks for duplicates.
        if (insertAtTop) {
            final boolean exists = indexOfItem(item) >= 0;

            if (!exists) {
                items.add(0, item);
                notifyDataSetChanged();
                return true;
            }
        } else {
            items.add(item);
            notifyDataSetChanged();
            return true;
        }

        return false;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setHighlightIndex(int highlightIndex) {
        this.highlightIndex = highlightIndex;
    }

    public void setItemPadding(int itemPadding) {
        this.itemPadding = itemPadding;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public String getIdKey() {
        return idKey;
    }

    public void setIdKey(String idKey) {
        this.idKey = idKey;
    }

    public void setInsertAtTop(boolean insertAtTop) {
        this.insertAtTop = insertAtTop;
    }

    /**
     * Replaces the item at the specified index.
     * 
     * @param item
     *            the new item to replace the old item
     * @param index
     *            the index where the current item is located
     * @return true if the index was valid, false otherwise
     */
    public boolean replaceItem(T item, int index) {
        boolean valid = index < getCount();

        if (valid) {
            items.set(index, item);
            notifyDataSetChanged();
        }

        return valid;
    }

    /**
     * Sets the displayed columns.
     * 
     * @param columns
     *            columns to be shown
     */
    public void setColumns(String[] columns) {
        this.columns = columns;
    }

    public void setItems(List<T> items) {

        // The list is kept by reference, not copied, so later add, remove and sort calls change
        // the caller's list. getCount treats null as empty.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Enables or disables selection via list items.
     * 
     * @param selectionEnabled
     *            true to enable item selection; false to switch to default UI
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
        notifyDataSetChanged();
    }

    public abstract int getLayoutResId();

    public abstract void bindHolder(ViewHolder holder, int position);

    public class ViewHolder {
        View itemView;
        Map<Integer, View> viewsById;

        public ViewHolder(View view) {
            itemView = view;
            viewsById = new androidx.collection.ArrayMap<>();

            // Every descendant with a non-zero id is indexed once here, so findView is a map
            // lookup instead of a tree search.
            mapView(view);
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V findView(int id) {
            return (V) viewsById.get(id);
        }

        // The forms the screens call findView by.
        public <V extends View> V findViewById(int id) {
            return findView(id);
        }

        public <V extends View> V getView(int id) {
            return findView(id);
        }

        private void mapChildViews(ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                mapView(group.getChildAt(i));
            }
        }

        private void mapView(View view) {
            if (view.getId() != 0) {
                viewsById.put(view.getId(), view);
            }

            if (view instanceof ViewGroup) {
                mapChildViews((ViewGroup) view);
            }
        }
    }

    public TextView addLimitTextView(ViewGroup parent, TextView child) {
        TextView view = new LimitTextView(context);
        view.setGravity(child.getGravity());
        view.setMaxLines(3);
        view.setEllipsize(TextUtils.TruncateAt.END);

        view.setPadding(child.getPaddingLeft(), 0, child.getPaddingRight(),
                0);

        // The child's layout params must be LinearLayout params. Size, weight, gravity and
        // horizontal margins are copied so the new view takes the child's place in the row.
        // Vertical padding is dropped.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child
                .getLayoutParams();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                params.width, params.height);
        layoutParams.weight = params.weight;
        layoutParams.gravity = params.gravity;
        layoutParams.leftMargin = params.leftMargin;
        layoutParams.rightMargin = params.rightMargin;

        parent.addView(view, layoutParams);

        return view;
    }
}
