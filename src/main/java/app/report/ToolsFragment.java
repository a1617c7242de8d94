/*
 * Fills the tools tab with report tiles: the saved key list for category ShowItemKeys.REPORT, or
 * the report_items resource when no usable list is saved, then extended or trimmed by branch
 * support and build flags. The items list, adapter, store, saveKey and refreshLayout used here are
 * inherited from HomeFragment, and one header tile is placed before one tile per key.
 */
package app.report;

import app.util.BuildFlags;
import app.util.ShowItemPrefs;
import app.util.StringUtils;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.ShowItemKeys;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tools tab of the main screen (工具): the report and information tiles, category 2 of
 * ShowItemKeys.CATEGORIES, laid out and saved like the bills tab (OrderItemFragment).
 */
public class ToolsFragment extends HomeFragment {

    @Override
    protected void restoreItems() {
        saveKey = "saveTools";
        refreshLayout.setEnableRefresh(false);
        store = new ShowItemPrefs(getActivity());
        Map<Integer, Collection<String>> savedItems = store.getShowItems(saveKey);
        Set<String> newItemsKeys = new LinkedHashSet<>(Arrays.asList(getResources().getStringArray(R.array.report_items)));
        Integer category = ShowItemKeys.REPORT;
        // A saved list whose size differs from report_items is replaced by the whole resource
        // list; for example, 20 saved keys against 21 resource keys restores all 21 in resource
        // order.
        if (StringUtils.isEmpty(savedItems) || savedItems.get(category) == null
                || savedItems.get(category).size() != newItemsKeys.size()) {
            savedItems = new LinkedHashMap<>();
            savedItems.put(category, newItemsKeys);
        }
        // The same filters as the home screen applies to category 2.
        Collection<String> keys = savedItems.get(category);
        if (BaseApplication.isBranchSupport()) {
            keys.addAll(Arrays.asList(getResources().getStringArray(R.array.jg_report_order)));
        } else {
            keys.removeAll(Arrays.asList(getResources().getStringArray(R.array.jg_report_order)));
        }
        if (BuildFlags.isStaging()) keys.remove("xsdzcx");
        if (BuildFlags.isBeta()) keys.removeAll(Arrays.asList("ddqd", "pzgl"));
        if (!BuildFlags.isLocal()) keys.remove("xlhztb");

        // The header tile carries -1 for both ids and the category's title.
        items.add(new ShowItemKeys(-1, -1, ShowItemKeys.CATEGORIES[category]));
        for (String key : keys)
            items.add(new ShowItemKeys(category, key));
        adapter.notifyDataSetChanged();
    }
}
