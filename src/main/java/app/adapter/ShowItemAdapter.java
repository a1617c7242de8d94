/*
 * Drives a grid of dashboard tiles built from ShowItemKeys, with full-width section headers and
 * badge counts on alert tiles. counts maps each tile's title name to a count string. initCounts
 * seeds it with "0" per item, recordAlert and putCount update it, and ItemViewHolder reads it
 * while binding. An item of view type -1 gets the header layout, and a type above 2 marks an
 * alert, both for the badge and for checkAlerted.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fensatra.pro.R;

import entry.ShowItemKeys;

import com.bumptech.glide.request.RequestOptions;

import app.util.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowItemAdapter extends RecyclerListAdapter<ShowItemKeys> {
    /**
     * Keyed by title name; bind converts a title's entry with AppUtils.toInt.
     */
    private final Map<String, String> counts = new HashMap<>();
    /**
     * Only checkAlerted recomputes this; changing the items does not.
     */
    private boolean alerted;
    /**
     * Map keys used by recordAlert: keys[0] names the alert-title field and keys[1] its count, so
     * setKeys must run before recordAlert.
     */
    private String[] keys;

    public ShowItemAdapter() {
    }

    public void putCount(String title, String number) {
        counts.put(title, number);
    }

    public boolean isAlerted() {
        return alerted;
    }

    /**
     * Stops at the first item whose type is above 2; an empty list leaves alerted false.
     */
    public void checkAlerted() {
        alerted = false;
        for (ShowItemKeys keys : getItems()) {
            if (keys.getType() > 2) {
                alerted = true;
                break;
            }
        }
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    /**
     * Checks the callback's values against the known alert names in order, and the first hit
     * writes the matching tile title into keys[0], changing the callback map in place. The count
     * then lands under the same title the tiles use.
     */
    public void recordAlert(Map<String, String> callback) {
        if (callback.containsValue("负库存预警"))
            callback.put(keys[0], "负库存报警");
        else if (callback.containsValue("进货订单"))
            callback.put(keys[0], "进货订单报警");
        else if (callback.containsValue("销售订单"))
            callback.put(keys[0], "销售订单报警");
        else if (callback.containsValue("商品保质期报警"))
            callback.put(keys[0], "保质期报警");
        else if (callback.containsValue("库存上限报警"))
            callback.put(keys[0], "上限报警");
        else if (callback.containsValue("库存下限报警"))
            callback.put(keys[0], "下限报警");
        else if (callback.containsValue("过生日会员报警"))
            callback.put(keys[0], "生日会员报警");
        // When nothing matched, the value keys[0] already held becomes the counts key.
        counts.put(callback.get(keys[0]), callback.get(keys[1]));
    }

    public void initCounts(List<ShowItemKeys> items) {
        // The items are replaced before seeding, so every title in the new list starts at "0".
        replaceItems(items);
        for (ShowItemKeys keys : items) {
            counts.put(keys.getTitleName(), "0");
        }
    }

    @Override
    public int getItemViewType(int position) {
        ShowItemKeys item = getItemAt(position);
        // The item's type is used directly as the view type, which is how createItemHolder's -1
        // check selects headers.
        return item.getType();
    }

    @NonNull
    @Override
    public ItemHolder<ShowItemKeys> createItemHolder(ViewGroup parent, int viewType) {
        if (viewType == -1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_layout, parent, false);
            return new HeaderViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // Title items take every span, so a section header fills its own row, and other items
            // take one span; this applies only when a GridLayoutManager is set at attach time.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    return getItemAt(i).isTitle() ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    private static class HeaderViewHolder extends ItemHolder<ShowItemKeys> {
        private final TextView headTitle;

        HeaderViewHolder(View view) {
            super(view);
            headTitle = view.findViewById(R.id.head_title);
        }

        @Override
        public void bind(RecyclerListAdapter<ShowItemKeys> adapter, int position, ShowItemKeys keys) {
            headTitle.setText(keys.getTitleName());
        }
    }

    private class ItemViewHolder extends ItemHolder<ShowItemKeys> {
        private final TextView countView;
        private final TextView titleView;
        private final ImageView imageView;

        ItemViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.item_title);
            imageView = view.findViewById(R.id.item_image);
            countView = view.findViewById(R.id.number);
        }

        @Override
        public void bind(RecyclerListAdapter<ShowItemKeys> adapter, int position, ShowItemKeys keys) {

            // Badges appear only on non-title tiles with a type above 2. A count of zero or less
            // hides the badge, and anything above 99 shows "99+", so 150 displays "99+".
            if (keys.getType() > 2 && !keys.isTitle()) {
                int num = AppUtils.toInt(counts.get(keys.getTitleName()));
                countView.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
                countView.setText(num > 99 ? "99+" : String.valueOf(num));
            } else
                countView.setVisibility(View.GONE);
            titleView.setText(keys.getTitleName());

            // The cast requires the image view's parent to be a ConstraintLayout.
            ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();

            int width = countView.getContext().getResources().getDisplayMetrics().widthPixels;
            int height = countView.getContext().getResources().getDisplayMetrics().heightPixels;
            // The icon side is 8% of the shorter screen edge, so 1080x2340 gives (int) 86.4 = 86
            // px, used for both the view and Glide's decode size.
            int minSize = (int) (Math.min(width, height) * 0.08);

            lp.width = minSize; lp.height = minSize;
            imageView.setLayoutParams(lp);
            int drawableId = keys.getDrawableId(countView.getContext());
            // A drawable id of zero or less loads nothing.
            if (drawableId > 0)
                Glide.with(imageView).load(drawableId).apply(RequestOptions.overrideOf(minSize, minSize)).into(imageView);
        }
    }
}
