/*
 * Shows ShowItemKeys in a RecyclerView as selectable content cells grouped under section headers.
 * An item whose type is -1 becomes a header row, and on a grid a header spans the full width.
 * Tapping a content cell or its checkbox flips that item's choice. A header's checkbox flips the
 * header's choice and copies it to every item that shares the type of the item right below the
 * header. Choice state is kept in the ShowItemKeys objects themselves.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.pro.R;

import entry.ShowItemKeys;

public class ShowItemAdapter2 extends RecyclerListAdapter<ShowItemKeys> {

    @Override
    public int getItemViewType(int position) {
        // A type of -1 marks a header item; every other value is content.
        int type = getItemAt(position).getType();
        if (type == -1) {
            // View types are enum ordinals, and createItemHolder compares against the same
            // ordinals, so both methods must agree.
            return ItemType.ITEM_TYPE_TILE.ordinal();
        } else {
            return ItemType.ITEM_TYPE_CONTENT.ordinal();
        }
    }

    @Override
    public ItemHolder<ShowItemKeys> createItemHolder(ViewGroup parent, int viewType) {
        if (viewType == ItemType.ITEM_TYPE_TILE.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.model_header_layout, parent, false);
            return new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new ItemViewHolder(v);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // HEADER占满整列
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The span lookup is installed only for a GridLayoutManager; other managers keep their own
        // layout.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // With a span count of 4, a header takes all 4 spans and fills its row, while
                    // each content cell takes 1.
                    return getItemViewType(position) == ItemType.ITEM_TYPE_TILE.ordinal() ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Declaration order fixes the view type numbers: 0 for headers and 1 for content.
     */
    public enum ItemType {
        ITEM_TYPE_TILE, ITEM_TYPE_CONTENT
    }

    static class ItemViewHolder extends ItemHolder<ShowItemKeys> {
        private final TextView titleView;
        private final ImageView iconView;
        private final CheckBox checkBox;
        /**
         * The row view is kept for its resources, its context and its click listener.
         */
        private final View itemView;

        ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleView = itemView.findViewById(R.id.tv);
            checkBox = itemView.findViewById(R.id.cb);
            iconView = itemView.findViewById(R.id.img);
        }


        @Override
        public void bind(RecyclerListAdapter<ShowItemKeys> adapter, int position, ShowItemKeys data) {
            titleView.setText(data.getTitleName());
            // 图片修改大小
            ViewGroup.MarginLayoutParams lps =
                    (ConstraintLayout.LayoutParams) iconView.getLayoutParams();
            // The icon is a square sized at 8% of the shorter screen side, so 1080x2340 pixels
            // gives (int) 86.4 = 86. The cast above requires the icon's parent to be a
            // ConstraintLayout.
            lps.height = lps.width =
                    (int) (Math.min(itemView.getResources().getDisplayMetrics().widthPixels, itemView.getResources().getDisplayMetrics().heightPixels) * 0.08);
            iconView.setLayoutParams(lps);
            int resID = data.getDrawableId(itemView.getContext());
            // Glide loads the icon only for a positive resource id; otherwise the ImageView is
            // left unchanged.
            if (resID > 0) {
                com.bumptech.glide.Glide.with(iconView)
                        .load(resID)
                        .into(iconView);
            }

            data.bindCheckBox(checkBox);

            // Listeners are set again on every bind, replacing the ones from the holder's previous
            // item so clicks act on the current data.
            checkBox.setOnClickListener(v -> onCheckBoxClick(data, v));
            itemView.setOnClickListener(v -> onRowClick(data, v));
        }

        private static void onCheckBoxClick(ShowItemKeys keys, View v) {
            keys.setChoice(!keys.isChoice());
        }

        /**
         * A tap on the row does the same as a tap on its checkbox.
         */
        private static void onRowClick(ShowItemKeys keys, View v) {
            keys.setChoice(!keys.isChoice());
        }
    }

    static class HeaderViewHolder extends ItemHolder<ShowItemKeys> {
        private final TextView titleView;
        private final CheckBox selectAllBox;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.head_title);
            selectAllBox = itemView.findViewById(R.id.cb_all);
        }

        @Override
        public void bind(RecyclerListAdapter<ShowItemKeys> adapter, int position, ShowItemKeys data) {
            titleView.setText(data.getTitleName());
            data.bindCheckBox(selectAllBox);
            // The position is captured when the header is bound and is used later when the
            // header's checkbox is tapped.
            selectAllBox.setOnClickListener(v -> toggleSection(data, position, adapter, v));
        }

        /**
         * The section is identified by the type of the item just after the header. Every item of
         * that type anywhere in the list gets the new choice, not only the items up to the next
         * header.
         */
        private static void toggleSection(ShowItemKeys keys, int position, RecyclerListAdapter<ShowItemKeys> adapter, View view) {
            boolean choice = !keys.isChoice();
            keys.setChoice(choice);

            int nextPosition = position + 1;
            // A header at the end of the list changes only its own choice. If the next item is
            // another header, its type -1 matches every header in the list.
            if (nextPosition < adapter.getItems().size()) {
                ShowItemKeys showItemInfo = adapter.getItems().get(nextPosition);
                for (ShowItemKeys item : adapter.getItems()) {
                    if (item.getType() == showItemInfo.getType()) {
                        item.setChoice(choice);
                    }
                }
            }
        }
    }
}
